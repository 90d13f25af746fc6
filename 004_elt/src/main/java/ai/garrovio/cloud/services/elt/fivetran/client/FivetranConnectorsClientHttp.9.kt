package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyConnector
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranTableColumnsConfig
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * Non-success responses are logged with status and body and returned as null, so callers see the
 * same null as when Fivetran is unavailable.
 */
class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient,
) : FivetranConnectorsClient {
    override suspend fun fetchTableColumnsSettings(
        userId: String,
        fivetranConnectorId: String,
        schema: String,
        table: String,
    ): FivetranTableColumnsConfig? {
        // Returns null before any request is sent.
        if (fivetranNotAvailable()) return null

        val url = validUrlPath("/v1/connections/$fivetranConnectorId/schemas/$schema/tables/$table/columns")
        val response: HttpResponse = httpClient.get(url)

        return when {
            // Only the data field of the response envelope is returned.
            response.status.isSuccess() -> response.body<FivetranResponse<FivetranTableColumnsConfig>>().data
            else -> {
                val message =
                    "Fivetran table columns details $fivetranConnectorId was not fetched: ${response.status}: ${response.bodyAsText()}"
                logger.error { message }
                null
            }
        }
    }

    override suspend fun modifyConnectorSettings(
        userId: String,
        fivetranConnectorId: String,
        fivetranModifyConnector: FivetranModifyConnector,
    ): FivetranConnectorResponse? {
        if (fivetranNotAvailable()) return null

        val url = "/v1/connections/$fivetranConnectorId"

        val result =
            httpClient.patch(url) {
                setBody(fivetranModifyConnector)
            }

        val status = result.status
        return when {
            status.isSuccess() -> result.body<FivetranResponse<FivetranConnectorResponse>>().data
            else -> {
                // Read outside the logger lambda because bodyAsText suspends.
                val bodyAsText = result.bodyAsText()
                logger.error { "Fivetran connector has not been updated: $status: $bodyAsText" }
                null
            }
        }
    }

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }
}
