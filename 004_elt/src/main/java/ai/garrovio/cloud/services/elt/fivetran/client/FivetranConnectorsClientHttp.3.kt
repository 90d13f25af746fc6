package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestination
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.types.connectors.SetupState
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient,
    private val groupCache: Cache<String, FivetranGroup>,
    private val destinationCache: Cache<String, FivetranDestinationResponse>
) : FivetranConnectorsClient {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    // Finds or creates the user's group, posts the new destination into it,
    // and removes the destination again when its setup tests fail.
    override suspend fun createDestination(
        userId: String,
        destinationRequest: FivetranDestination<out FivetranDestinationConfig>
    ): FivetranDestinationResponse? {
        if (fivetranNotAvailable()) {
            return null
        }

        val groupName = FivetranTools.generateGroupName(userId)

        // The group is looked up or created only when no group is cached under this name.
        val groupId = groupCache.get(groupName) {
            findOrCreateUserGroup(userId)
        }.id

        logger.info { "Create destination in group: $groupId" }
        // Every cached destination response is dropped before the request is sent, so a failed
        // create also leaves no stale entries behind.
        destinationCache.invalidateAll()

        val destinationWithGroupIdRequest = destinationRequest.copy(groupId = groupId)

        val httpResponse = httpClient.post("/v1/destinations") {
            setBody(destinationWithGroupIdRequest)
        }

        if (httpResponse.status.isSuccess()) {
            val response: FivetranResponse<FivetranDestinationResponse> = httpResponse.body()
            val result = response.data
                ?: run {
                    return null
                }
            if (result.setupStatus == SetupState.CONNECTED) {
                return result
            }

            logger.error { "Can't setup destination, setup tests are failed: ${result.setupTests}" }
            // The destination is deleted before the exception is thrown, so it is not left behind
            // even though the caller still gets the failure.
            deleteDestination(userId)
            error("Can't setup destination, setup tests are failed: ${result.setupTests}")
        } else {
            // Any non-success status throws IllegalStateException carrying the status and response
            // body.
            error("Fivetran destination was not created: ${httpResponse.status}: ${httpResponse.bodyAsText()}")
        }
    }

}
