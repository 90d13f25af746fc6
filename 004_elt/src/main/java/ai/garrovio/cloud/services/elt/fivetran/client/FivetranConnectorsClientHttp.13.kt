package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyColumn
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

public class FivetranConnectorsClientHttp(

    private val httpClient: HttpClient

) : FivetranConnectorsClient {

    public companion object {

        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * Returns the updated schema config, or null for any non-2xx status; the error body is only
     * logged, so callers must treat null as a failed update.
     */
    private suspend fun fivetranConnectorColumnChangeRequest(
        fivetranConnectorId: String,
        schemaName: String,
        tableName: String,
        columnName: String,
        column: FivetranModifyColumn
    ): FivetranConnectorSchemaConfig? {

        val response: HttpResponse = httpClient.patch(validUrlPath("/v1/connections/$fivetranConnectorId/schemas/$schemaName/tables/$tableName/columns/$columnName")) {

            setBody(
                column
            )
        }

        return when (response.status.isSuccess()) {

            true -> {

                // Success responses wrap the payload in a FivetranResponse envelope, and only its
                // data is returned.
                response.body<FivetranResponse<FivetranConnectorSchemaConfig>>().data
            }
            false -> {

                // Read as plain text so the error body can be logged even if it doesn't fit the
                // envelope.
                val bodyAsText: String = response.bodyAsText()
                logger.error { "Fivetran connector table column has not been updated: ${response.status}: $bodyAsText" }
                null
            }
        }
    }
}
