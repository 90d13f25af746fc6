package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient,
    private val groupCache: Cache<String, FivetranGroup>,
    private val destinationCache: Cache<String, FivetranDestinationResponse>,
) : FivetranConnectorsClient {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Looks up the destination of the user's group: finds the group, checks the destination
     * cache, fetches the destination over HTTP and caches a found result.
     */
    override suspend fun findExistingDestination(userId: String): FivetranDestinationResponse? {
        // Returns before touching either cache.
        if (fivetranNotAvailable()) {
            return null
        }

        // On a miss, findOrCreateUserGroup runs and its result is stored under the generated group
        // name, so later calls skip that lookup.
        val group = groupCache.get(FivetranTools.generateGroupName(userId)) { findOrCreateUserGroup(userId) }
        logger.info { "Try to find destination in group: ${group.id}" }

        // Keyed by group id, not user id; a hit skips the HTTP request entirely.
        destinationCache.get(group.id)?.let { return it }

        val response = httpClient.get("/v1/destinations/${group.id}")
        val body =
            if (response.status.isSuccess()) {
                response.body<FivetranResponse<FivetranDestinationResponse>>().data
            } else {
                val message = response.bodyAsText()
                logger.info { "Fivetran destination was not found: ${response.status}: $message" }
                // Any non-success status yields null, so the next call for this group repeats the
                // request.
                null
            }

        // Only found destinations are cached
        body?.let { destinationCache.put(group.id, it) }

        return body
    }
}
