package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponseItems
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

class FivetranConnectorsClientHttp(
    private val httpClient: HttpClient,
    private val groupCache: Cache<String, FivetranGroup>,
) : FivetranConnectorsClient {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    override suspend fun getExistingConnectors(userId: String): List<FivetranConnectorResponse> {
        if (fivetranNotAvailable()) {
            return emptyList()
        }
        // The user's group is cached under its generated group name
        groupCache.get(FivetranTools.generateGroupName(userId)) { findOrCreateUserGroup(userId) }.let {
            val response = httpClient.get("/v1/groups/${it.id}/connections")
            if (response.status.isSuccess()) {
                val body = response.body<FivetranResponse<FivetranResponseItems<FivetranConnectorResponse>>>()
                return body.data?.items ?: emptyList()
            } else {
                throw IllegalStateException("Fivetran connectors was not found: ${response.status}: ${response.bodyAsText()}")
            }
        }
    }

    override suspend fun deleteConnector(userId: String, fivetranConnectorId: String) {
        if (fivetranNotAvailable()) {
            return
        }

        val response = httpClient.delete("/v1/connections/${fivetranConnectorId}")
        if (response.status.isSuccess()) {
            logger.info { "Fivetran connector for ${fivetranConnectorId} was deleted successfully" }
        } else {
            throw IllegalStateException("Fivetran connector was not deleted: ${response.status}: ${response.bodyAsText()}")
        }
    }

}
