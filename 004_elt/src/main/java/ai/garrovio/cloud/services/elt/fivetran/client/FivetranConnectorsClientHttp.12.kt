package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyTable
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient
) : FivetranConnectorsClient {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    // Patches a Fivetran connector's table settings and returns the updated schema config.
    private suspend fun fivetranConnectorTableChangeRequest(
        fivetranConnectorId: String,
        schemaName: String,
        tableName: String,
        table: FivetranModifyTable
    ): FivetranConnectorSchemaConfig {
        val request = httpClient.patch(
            validUrlPath("/v1/connections/$fivetranConnectorId/schemas/$schemaName/tables/$tableName")
        ) {
            // The table object becomes the PATCH body through the client's serialization, so only
            // its serialized fields are sent.
            setBody(table)
        }
        // A failed update is only logged; the body is still decoded below.
        if (!request.status.isSuccess()) {
            val responseText = request.bodyAsText()
            // Status and raw response text are logged together so a rejected change can be traced
            // without decoding the body.
            logger.error { "Fivetran connector table has not been updated: ${request.status}: $responseText" }
        }
        val response: FivetranResponse<FivetranConnectorSchemaConfig> = request.body()
        // Only the data payload of the response envelope is returned to the caller.
        return response.data
    }
}
