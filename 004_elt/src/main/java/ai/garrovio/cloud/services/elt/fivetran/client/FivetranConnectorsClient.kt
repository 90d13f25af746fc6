/*
 * Declares the suspend operations for managing the user's remote ELT setup: a connector catalogue
 * preview, destination create, find and delete, and connector create, inspect, configure, sync,
 * pause and test. Every call except the catalogue preview is scoped by a userId, and
 * connector-level calls also take a fivetranConnectorId. Because all members are suspend
 * functions, callers need a coroutine context. Many lookups return nullable results, while
 * deleteConnector, modifyConnectorTablesSettings and blockSchemaForSetup return nothing to check.
 */
package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorMetaPreview
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestination
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyConnector
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchemaHolder
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponseItems
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranTableColumnsConfig

interface FivetranConnectorsClient {
    /**
     * This is the only call not tied to a userId, and limit falls back to 1024 when omitted.
     */
    suspend fun connectorsMetaPreview(
        limit: Int = 1024
    ): FivetranResponseItems<FivetranConnectorMetaPreview>?

    suspend fun createDestination(
        userId: String,
        destinationRequest: FivetranDestination<out FivetranDestinationConfig>
    ): FivetranDestinationResponse?
    suspend fun deleteDestination(userId: String): Boolean
    /**
     * Keyed by userId alone, like deleteDestination, so no destination id is passed in.
     */
    suspend fun findExistingDestination(userId: String): FivetranDestinationResponse?
    suspend fun createConnectCard(
        userId: String,
        service: String,
        schema: String,
        table: String? = null
    ): FivetranConnectorResponse?
    suspend fun getExistingConnectors(userId: String): List<FivetranConnectorResponse>
    /**
     * Returns Unit, so callers get no success flag here, unlike deleteDestination, which returns a
     * Boolean.
     */
    suspend fun deleteConnector(userId: String, fivetranConnectorId: String)
    suspend fun fetchConnectorDetails(userId: String, fivetranConnectorId: String): FivetranConnectorResponse?
    suspend fun fetchSchemaSettings(userId: String, fivetranConnectorId: String): FivetranConnectorSchemaConfig?
    suspend fun fetchTableColumnsSettings(
        userId: String,
        fivetranConnectorId: String,
        schema: String,
        table: String
    ): FivetranTableColumnsConfig?

    suspend fun modifyConnectorSettings(
        userId: String,
        fivetranConnectorId: String,
        fivetranModifyConnector: FivetranModifyConnector
    ): FivetranConnectorResponse?

    suspend fun modifyConnectorTablesSettings(
        userId: String,
        fivetranConnectorId: String,
        diffRequest: List<FivetranModifySchemaHolder>
    )

    /**
     * startSync reports a Boolean, while pauseConnector below returns the possibly null connector
     * response.
     */
    suspend fun startSync(userId: String, fivetranConnectorId: String): Boolean
    suspend fun pauseConnector(userId: String, fivetranConnectorId: String): FivetranConnectorResponse?
    suspend fun runConnectorSetupTest(userId: String, fivetranConnectorId: String): FivetranConnectorResponse?
    suspend fun blockSchemaForSetup(userId: String, fivetranConnectorId: String)
}
