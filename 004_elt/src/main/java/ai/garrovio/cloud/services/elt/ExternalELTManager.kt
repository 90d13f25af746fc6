package ai.garrovio.cloud.services.elt

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview

/**
 * Every call is scoped by userId, and each user has one destination. Connectors are addressed by
 * the external service's id rather than by ConnectorMeta. startSync and pauseConnector return a
 * Boolean, but deleteConnector and modifyConnector return nothing. fetchConnectorSettings may
 * return null, so callers must handle an absent result.
 */
interface ExternalELTManager {
    /**
     * Sets destination in the cloud
     */
    suspend fun setUserDestination(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta

    /**
     * Delete destination in the cloud
     */
    suspend fun unsetUserDestination(userId: String):Boolean

    /**
     * get the current user destination
     */
    suspend fun getUserDestination(userId: String): ConnectorMeta?

    /**
     * this function is used to setup the elt by a preview
     *
     * schema and table are optional
     */
    suspend fun setupConnectorByPreview(
        userId: String,
        connectorMetaPreview: ConnectorMetaPreview,
        schema: String? = null,
        table: String? = null,
    ): CreateExternalConnectorPayload?

    /**
     * this function is used to start the sync of the ELT connector by its id
     */
    suspend fun startSync(userId: String, externalConnectorId: String): Boolean

    /**
     * this function is used to pause a connector
     */
    suspend fun pauseConnector(userId: String, externalConnectorId: String): Boolean

    /**
     * this function is used to get all the connectors
     */
    suspend fun getUserConnectors(userId: String, inAppDestination: ConnectorMeta? = null): List<ConnectorMeta>

    /**
     * this function is used to refresh the ConnectorMeta
     */
    suspend fun refreshConnectorMeta(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta?

    /**
     * this function is used to delete a connector
     */
    suspend fun deleteConnector(userId: String, externalConnectorId: String)

    /**
     * this function is used to modify a connector
     */
    suspend fun modifyConnector(userId: String, externalConnectorId: String, eltConnectorSettings: ELTConnectorSettings)

    /**
     * this function is used to fetch the connector settings
     */
    suspend fun fetchConnectorSettings(userId: String, externalConnectorId: String): ELTConnectorSettings?
}
