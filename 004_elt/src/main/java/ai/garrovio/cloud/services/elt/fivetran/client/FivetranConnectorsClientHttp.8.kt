package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * Each fetch returns null instead of throwing when Fivetran is unavailable or answers with a
 * non-success status, so callers must handle a missing result.
 */
class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient,
) : FivetranConnectorsClient {

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    override suspend fun fetchConnectorDetails(userId: String, fivetranConnectorId: String): FivetranConnectorResponse? {
        if (fivetranNotAvailable()) return null

        val response = httpClient.get("/v1/connections/$fivetranConnectorId")

        if (response.status.isSuccess()) {
            return response.body<FivetranResponse<FivetranConnectorResponse>>().data
        }

        // Failed responses are read as plain text, not as a FivetranResponse, so the raw error
        // body reaches the log.
        val bodyAsText = response.bodyAsText()
        logger.error {
            "Fivetran connector details $fivetranConnectorId was not fetched: ${response.status}: $bodyAsText"
        }
        return null
    }

    override suspend fun fetchSchemaSettings(userId: String, fivetranConnectorId: String): FivetranConnectorSchemaConfig? {
        if (fivetranNotAvailable()) return null

        val response = httpClient.get("/v1/connections/$fivetranConnectorId/schemas")

        // A 404 is checked before isSuccess and logged at info, not error, because a connector
        // without schema details is an expected case.
        if (response.status == HttpStatusCode.NotFound) {
            logger.info { "Fivetran schema details not found for $fivetranConnectorId"}
            return null
        }

        if (response.status.isSuccess()) {
            return response.body<FivetranResponse<FivetranConnectorSchemaConfig>>().data
        }

        val bodyAsText = response.bodyAsText()
        logger.error {
            "Fivetran schema details $fivetranConnectorId was not fetched: ${response.status}: $bodyAsText"
        }
        return null
    }

}
