package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranPauseConnector
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranRunSetupTestRequest
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * Paths are relative ("/v1/connections/..."), so the injected HttpClient must already supply the
 * Fivetran host, authentication and body serialization.
 */
class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient,
) : FivetranConnectorsClient {

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Stops the connector from syncing until explicitly un-paused by calling un-pause.
     * */
    override suspend fun pauseConnector(
        userId: String,
        fivetranConnectorId: String
    ): FivetranConnectorResponse? {
        // Null here means no request was sent; callers get the same null when the PATCH fails.
        if (fivetranNotAvailable()) {
            return null
        }
        logger.info { "Pause connector sync: $fivetranConnectorId" }
        // PATCH /v1/connections/:connector_id
        val pauseResponse =
            httpClient.patch("/v1/connections/${fivetranConnectorId}") {
                setBody(FivetranPauseConnector(true))
            }
        if (pauseResponse.status.isSuccess()) {
            val response: FivetranResponse<FivetranConnectorResponse> = pauseResponse.body()
            return response.data
        } else {
            // The failure body is read as plain text only for the log, and null is returned
            // instead of throwing.
            val errorBody = pauseResponse.bodyAsText()
            logger.error { "Fivetran connector has not been paused: ${pauseResponse.status}: $errorBody" }
            return null
        }
    }

    /**
     * Run connector test
     */
    override suspend fun runConnectorSetupTest(
        userId: String,
        fivetranConnectorId: String
    ): FivetranConnectorResponse? {

        // skip when Fivetran is not available
        if (fivetranNotAvailable()) {
            // Callers must accept null both here and when the response body has no data.
            return null
        }

        val response =
            httpClient.post("/v1/connections/${fivetranConnectorId}/test") {
                setBody(
                    FivetranRunSetupTestRequest()
                )
            }
        logger.info { "Run connector setup test for: $fivetranConnectorId" }
        val connector = response.body<FivetranResponse<FivetranConnectorResponse>>()
        return connector.data
    }

    // Failures are only logged so that the setup can go on.
    override suspend fun blockSchemaForSetup(
        userId: String,
        fivetranConnectorId: String
    ) {
        // Skips the schema reload entirely, with nothing logged, when Fivetran is unavailable.
        if (fivetranNotAvailable()) {
            return
        }
        try {
            reloadSchemaChangesWithExcluded(fivetranConnectorId)
        } catch (e: Exception) {
            logger.error { "Fail to setup block schema changes for $fivetranConnectorId: ${e.message}" }
        }
    }

}
