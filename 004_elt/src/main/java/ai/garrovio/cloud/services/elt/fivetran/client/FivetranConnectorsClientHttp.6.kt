package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectCardConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranCreateConnectorConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranCreateConnectorRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class FivetranConnectorsClientHttp(
    private val fivetranClientConfig: FivetranClientConfig,
    private val httpClient: HttpClient,
    private val groupCache: Cache<String, FivetranGroup>,
) : FivetranConnectorsClient {

    companion object {
        const val CONNECTORS_ENDPOINT = "/v1/connections"
    }

    /** Build a connect card for the given service.
     * Finds or creates the user's group through the cache and then
     * posts a new connector to Fivetran. */
    override suspend fun createConnectCard(
        userId: String,
        service: String,
        schema: String,
        table: String?,
    ): FivetranConnectorResponse? {
        // Null means no connector request was made.
        if (fivetranNotAvailable())
            return null

        // Keyed by the generated group name rather than the raw user id, so the loader runs only
        // on a cache miss and later calls reuse the group without another lookup.
        val groupId = groupCache
            .get(FivetranTools.generateGroupName(userId)) {
                findOrCreateUserGroup(userId)
            }
            .id
        val response = httpClient.post(
            CONNECTORS_ENDPOINT
        ) {
            setBody(
                FivetranCreateConnectorRequest(
                    service = service,
                    group_id = groupId,
                    config = FivetranCreateConnectorConfig(
                        sheet_name = schema,
                        named_range = table,
                        schema = schema,
                    ),
                    connector_card_config = FivetranConnectCardConfig(
                        redirect_uri = fivetranClientConfig.connectorCardRedirectURI
                    )
                )
            )
        }

        val status = response.status
        if (status.isSuccess())
            // The connector sits inside the response envelope's data field.
            return response.body<FivetranResponse<FivetranConnectorResponse>>().data

        // The body is read as text only on failure, so the error response ends up in the exception
        // message.
        val error = response.bodyAsText()
        throw IllegalStateException("Fivetran connector was not created: $status: $error")
    }

}
