package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchema
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient
) : FivetranConnectorsClient {
    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Sends the schema change as a PATCH for one schema of one connection and returns the schema
     * config taken from the response.
     */
    private suspend fun fivetranConnectorSchemaChangeRequest(
        fivetranConnectorId: String,
        schemaName: String,
        fivetranModifySchema: FivetranModifySchema
    ): FivetranConnectorSchemaConfig {
        val urlPath = "/v1/connections/$fivetranConnectorId/schemas/$schemaName"
        val url = validUrlPath(urlPath)
        val response: HttpResponse = httpClient.patch(url) {
            setBody(fivetranModifySchema)
        }

        // A failed update is only logged; the response body is still read below.
        val status = response.status
        if (!status.isSuccess()) {
            // The body is read as raw text so the log shows the server's message whatever its
            // format.
            val errorMessage = response.bodyAsText()
            logger.error { "Fivetran connector schema has not been updated: $status: $errorMessage" }
        }

        val fivetranConnectorSchemaResponse: FivetranResponse<FivetranConnectorSchemaConfig> = response.body()
        // Only the data part of the response envelope is returned to the caller.
        val fivetranConnector: FivetranConnectorSchemaConfig = fivetranConnectorSchemaResponse.data
        return fivetranConnector
    }
}
