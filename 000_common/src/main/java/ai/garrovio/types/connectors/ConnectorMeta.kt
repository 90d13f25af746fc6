package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/**
 * A database connection: a destination, or, with [externalElt] set, a connector that an external
 * ELT service loads into that destination.
 */
@Serializable
data class ConnectorMeta(
    val title: String,
    val connectorType: ConnectorType,
    val user: String,
    val password: String,
    val host: String,
    val port: Int,
    val params: ConnectorMetaParams = ConnectorMetaParams(),
    val sourceType: ConnectorSourceType,
    val externalElt: ExternalEltConnector? = null,
) {
    val type: ConnectorType get() = connectorType
    val username: String get() = user
    val databaseName: String get() = params[ConnectorMetaParams.DATABASE].orEmpty()

    val externalEltDelegate: ExternalEltDelegate get() = ExternalEltDelegate(this)
}

/** The external ELT connector a [ConnectorMeta] stands for. */
@Serializable
data class ExternalEltConnector(
    val connectorId: String,
    val service: String,
    val connectCardUri: String? = null,
    val logo: String? = null,
    val userId: String,
    val setupReady: Boolean = false,
    val activated: Boolean = false,
    val paused: Boolean = false,
)

/** Reads and sets the external ELT part of [meta]. */
class ExternalEltDelegate(private val meta: ConnectorMeta) {
    /** Fails for a meta that is no external ELT connector. */
    private val externalElt: ExternalEltConnector
        get() = requireNotNull(meta.externalElt) { "${meta.title} is not an external ELT connector" }

    val externalEltConnectorId: String
        get() = externalElt.connectorId

    /** A connector named [connectorName] loading into [meta], taken as the destination. */
    fun createExternalElt(
        connectorId: String,
        connectorName: String,
        connectorService: String,
        connectCardUri: String?,
        connectorLogo: String?,
        userId: String,
        connectorSetupReady: Boolean,
        connectorActivated: Boolean,
    ): ConnectorMeta = meta.copy(
        title = connectorName,
        sourceType = ConnectorSourceType.ExternalElt,
        externalElt = ExternalEltConnector(
            connectorId = connectorId,
            service = connectorService,
            connectCardUri = connectCardUri,
            logo = connectorLogo,
            userId = userId,
            setupReady = connectorSetupReady,
            activated = connectorActivated,
        ),
    )

    fun setupELTStatus(connectorActivated: Boolean, connectorReady: Boolean, connectorIsPaused: Boolean): ConnectorMeta =
        meta.copy(
            externalElt = externalElt.copy(activated = connectorActivated, setupReady = connectorReady, paused = connectorIsPaused),
        )
}
