package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSchemaChangeHandlingRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranStartSync
import ai.garrovio.cloud.services.elt.fivetran.domain.SchemaChangeHandling
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText

class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient
) : FivetranConnectorsClient {

    private companion object {
        private val logger = KotlinLogging.logger {}
    }

    // Sets the connector's schema change handling, makes its schema ready,
    // then starts a sync for it.
    override suspend fun startSync(userId: String, fivetranConnectorId: String): Boolean {
        // When Fivetran is unavailable nothing is sent, and false tells the caller no sync was
        // started.
        if(fivetranNotAvailable()) {
            return false
        }
        logger.info { "Block All schema change handling for $fivetranConnectorId"  }
        // The path is relative, so the client needs a base URL configured.
        val blockSchemaChangesResponse = httpClient.patch("/v1/connections/$fivetranConnectorId/schemas"){
            setBody(
                FivetranSchemaChangeHandlingRequest(
                    SchemaChangeHandling.ALLOW_COLUMNS
                )
            )
        }.bodyAsText()
        logger.info { "Block ALL schema changes handling result($fivetranConnectorId): $blockSchemaChangesResponse"  }
        // Runs between the schema change handling update and the sync request, so the sync starts
        // on the prepared schema.
        makeSchemaReady(fivetranConnectorId)
        logger.info { "Start to sync: $fivetranConnectorId"  }
        val syncRequest = httpClient.post("/v1/connections/$fivetranConnectorId/sync"){
            setBody(
                FivetranStartSync()
            )
        }
        val syncResponse = syncRequest.bodyAsText()
        logger.info { "Start sync for $fivetranConnectorId: $syncResponse"   }
        // True only means both requests returned; their status and body are logged, never checked.
        return true
    }
}
