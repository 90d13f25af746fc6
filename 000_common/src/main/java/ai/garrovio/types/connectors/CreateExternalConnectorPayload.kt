package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/** A connector just created in the ELT service; the user finishes its setup at [uri]. */
@Serializable
data class CreateExternalConnectorPayload(
    val externalConnectorId: String,
    val uri: String,
    val service: String,
    val connectorSchemaName: String,
    val connectorTableName: String,
    val iconUrl: String?,
    val externalConnectorStatus: ExternalConnectorStatus,
)
