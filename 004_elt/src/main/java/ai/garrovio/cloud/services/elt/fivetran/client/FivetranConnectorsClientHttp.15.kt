package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranPauseConnector
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSpecifySchemaStatusRequest
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

public class FivetranConnectorsClientHttp internal constructor(
  private val httpClient: HttpClient,
  private val blockedSchemaCache: Cache<String, String>
): FivetranConnectorsClient {
  // Clears the blocked-schema entry and sets the schema status to READY;
  // if that request fails, it tries to unpause the connector instead.
  private suspend fun makeSchemaReady(fivetranConnectorId: String) {
    logger.info { "Make schema status ready after setup for $fivetranConnectorId" }
    // The cache entry is dropped before the request, so it stays cleared even when both PATCH
    // calls fail.
    blockedSchemaCache.invalidate(fivetranConnectorId)
    val response = httpClient.patch("/v1/connections/$fivetranConnectorId") {
      // The status is sent lowercased, as "ready".
      setBody(
        FivetranSpecifySchemaStatusRequest(
          fivetranSchemaStatus = "READY".lowercase()
        )
      )
    }
    // The body is read once, before the status check, so either branch can log it.
    val body = response.bodyAsText()
    val status = response.status
    if (status.isSuccess()) {
      logger.info { "Make schema status ready result($fivetranConnectorId): $body" }
    } else {
      logger.info { "Make schema status ready was not set, because of error(status=$status): $body" }
      logger.info { "Try to unpause connector ${fivetranConnectorId}" }
      // A failed status is only logged, never raised, and the unpause reply is logged whatever its
      // status.
      val unpauseBody = httpClient.patch("/v1/connections/$fivetranConnectorId") {
        setBody(FivetranPauseConnector(paused = false))
      }.bodyAsText()
      logger.info { "Try to unpause connector result ($fivetranConnectorId): $unpauseBody" }
    }
  }

  private companion object {
    val logger = KotlinLogging.logger {}
  }
}
