package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranCreateGroupRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponseItems
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient,
    private val groupCache: Cache<String, FivetranGroup>,
) : FivetranConnectorsClient {

    companion object {
        private val logger = KotlinLogging.logger { }
    }

    /**
     * Finds or creates a user-specific group in the Fivetran account.
     * If the group does not exist, a new group is created using the Fivetran API.
     *
     * @param userId The unique identifier of the user for whom the group is being created.
     * @return The [FivetranGroup] object containing details about the user's group.
     * @throws IllegalStateException if required configuration is missing or the group creation request fails.
     * @throws IllegalArgumentException if the group creation response holds no group.
     * @see groupCache
     */
    suspend fun findOrCreateUserGroup(userId: String): FivetranGroup {
        if (fivetranNotAvailable()) {
            throw IllegalStateException("Fivetran Client config is empty")
        }
        // The name derived from userId is the key both for the cache and for matching listed
        // groups, so a user is always looked up under the same name.
        val groupName = FivetranTools.generateGroupName(userId)

        // check cache
        val group = groupCache.get(groupName)
        // A cache hit returns without any HTTP call.
        if (group != null) {
            logger.info { "Fivetran group was found in cache for user $userId: $group" }
            return group
        }

        // search among existing groups
        val listRequest = httpClient.prepareGet("/v1/groups") {
        }
        val listResponse: FivetranResponse<FivetranResponseItems<FivetranGroup>> = listRequest.execute().body()
        // Only an exact name match counts, and if several groups share the name the first listed
        // one is returned. Missing data or items counts as no match, so a group is created next.
        val foundGroup = listResponse.data?.items?.firstOrNull { it.name == groupName }
        if (foundGroup != null) {
            logger.info { "Fivetran group was found for user $userId: $foundGroup" }
            return foundGroup
        }

        // create a group
        logger.info { "Fivetran group was not found for user $groupName, create" }
        // Creation runs only after the listing found no match, so a group already holding this
        // name is reused rather than made again.
        val createResponse = httpClient.preparePost("/v1/groups") {
            setBody(FivetranCreateGroupRequest(groupName))
        }.execute()
        // A success status with no group in the body throws IllegalArgumentException. Any other
        // status throws IllegalStateException below. Both messages carry the status and body text.
        if (createResponse.status.isSuccess()) {
            val createGroupResponse: FivetranResponse<FivetranGroup> = createResponse.body()
            val group = createGroupResponse.data
            return group
                ?: throw IllegalArgumentException("Fivetran Group was not created: ${createResponse.status}: ${createResponse.bodyAsText()}")
        }
        throw IllegalStateException("Fivetran group was not created: ${createResponse.status}: ${createResponse.bodyAsText()}")
    }
}
