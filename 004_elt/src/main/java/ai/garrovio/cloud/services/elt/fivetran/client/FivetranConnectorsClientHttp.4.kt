package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.statement.HttpResponse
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

    override suspend fun deleteDestination(userId: String): Boolean {
        // False only means fivetranNotAvailable() was true.
        if (fivetranNotAvailable()) {
            return false
        }
        // On a cache miss findOrCreateUserGroup supplies the group, which is cached under the
        // generated group name.
        val groupId = groupCache.get(FivetranTools.generateGroupName(userId)) {
            findOrCreateUserGroup(userId)
        }.id
        logger.info { "Delete destination in group: $groupId" }

        // Both caches are emptied for every user, not just this one, and before the request, so
        // they stay empty even when the delete fails.
        destinationCache.invalidateAll()
        groupCache.invalidateAll()

        // The destination is addressed by its group id.
        val request: HttpResponse = httpClient.delete("/v1/destinations/$groupId")
        return if (request.status.isSuccess()) {
            logger.info { "Fivetran destination for $groupId was deleted successfully" }
            true
        } else {
            // A failed delete throws rather than returning false.
            throw IllegalStateException("Fivetran destination was not deleted: ${request.status}: ${request.bodyAsText()}")
        }
    }

}
