/*
 * Answers an autocomplete call by resolving the stored API key, then that key's provider, then the
 * provider's meta query. It fills the user's text into the query's path and body and sends the
 * request through the shared Ktor client. Each lookup depends on the one before it, and a missing
 * link ends the call with an exception. The request is logged before EnrichmentApiRequestFactory
 * combines it with the key and the provider's key parameters. The response is logged with its
 * status and wrapped as an EnrichmentMetaResponse.
 */
package ai.garrovio.cloud.services.enrichment.external.meta

import ai.garrovio.cloud.services.enrichment.external.EnrichmentApiRequestFactory
import ai.garrovio.core.graph.node.api.AuthorizationTypeIntrospection
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.api.EnrichmentMetaService
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaQuery
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaResponse
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

import kotlinx.coroutines.withContext

public class ExternalEnrichmentMetaService(
    private val enrichmentApiKeysFetcher: EnrichmentApiKeysFetcher,
    private val enrichmentProviderUtils: EnrichmentProviderUtils,
    private val enrichmentHttpClient: HttpClient,
) : EnrichmentMetaService {
    private companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }

    /**
     * withContext moves the lookups and the HTTP call onto APP_DISPATCHERS_DELAYED_RESULT_TASK,
     * and the caller suspends until the response text is read.
     */
    override suspend fun autocomplete(
        request: EnrichmentMetaRequest,
    ): EnrichmentMetaResponse =
        withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
            // An unknown key id is treated as bad input and throws IllegalArgumentException before
            // the provider lookup runs.
            val apiKey: EnrichmentApiKey =
                enrichmentApiKeysFetcher.getApiKeyByKeyId(request.enrichmentApiKeyId)
                    ?: throw IllegalArgumentException(
                        "EnrichmentApiKey ${request.enrichmentApiKeyId} not found",
                    )

            val provider: EnrichmentProvider =
                enrichmentProviderUtils.getEnrichmentProvider(apiKey.enrichmentProviderId)
                    ?: throw IllegalArgumentException(
                        "EnrichmentProvider ${apiKey.enrichmentProviderId} for api key not found",
                    )

            // The lookup uses both queryId and parameterId, but the message names only queryId,
            // and this case throws IllegalStateException rather than IllegalArgumentException.
            val metaQuery: EnrichmentMetaQuery =
                provider.findEnrichmentMetaQuery(request.queryId, request.parameterId)
                    ?: throw IllegalStateException(
                        "No enrichment meta query found for ${request.queryId}",
                    )

            // The query placeholder is URL-encoded in the path but inserted as is into the body.
            val path: String =
                metaQuery.path.expression.let { expression ->
                    if ("{query}" in expression) {
                        // Every occurrence of the placeholder is replaced; for example, the query
                        // "a b&c" becomes a%20b%26c in the path.
                        expression.replace("{query}", request.query.encodeURLParameter())
                    } else {
                        expression
                    }
                }

            val body: String =
                metaQuery.body.text.let { text ->
                    if ("{query}" in text) {
                        // The same query goes in unchanged, so "a b&c" stays a b&c, and nothing
                        // here escapes it for the body's content type.
                        text.replace("{query}", request.query)
                    } else {
                        text
                    }
                }

            // The method and headers come straight from the meta query, while the authorization
            // type is always the introspection default.
            val apiRequest: ExternalApiRequest =
                ExternalApiRequest(
                    method = metaQuery.method,
                    path = path,
                    body = body,
                    headers = metaQuery.headers,
                    authorizationType = AuthorizationTypeIntrospection.defaultValue,
                )

            // This runs before the factory call, so the log shows the request as built from the
            // meta query alone.
            logRequest(apiRequest)

            val requestWithApiKey: ExternalApiRequest =
                EnrichmentApiRequestFactory.buildEnrichmentApiRequest(
                    apiKey = apiKey,
                    externalApiRequest = apiRequest,
                    apiKeyParameters = provider.apiKeyParameters,
                    contentTypeHeaders = metaQuery.body.contentTypeHeader(),
                )

            val rawHttpRequest: HttpRequestBuilder = requestWithApiKey.buildHttpRequest()
            val response: HttpResponse = enrichmentHttpClient.request(rawHttpRequest)
            val status: HttpStatusCode = response.status
            // A non-success status leaves the body unread and yields empty text instead of an
            // exception, so the caller gets an EnrichmentMetaResponse either way.
            val rawText: String =
                if (status.isSuccess()) {
                    response.bodyAsText()
                } else {
                    ""
                }
            logResponse(status, rawText)
            EnrichmentMetaResponse(rawText)
        }

    private fun logRequest(apiRequest: ExternalApiRequest) {
        // The body is appended only when it is non-empty, which keeps GET-style requests to the
        // method and path.
        val body = if (apiRequest.body.length > 0) " - ${apiRequest.body}" else ""
        logger.info { "Enrichment meta request will be send [${apiRequest.method}]: ${apiRequest.path}$body" }
    }

    private fun logResponse(
        status: HttpStatusCode,
        rawText: String,
    ) {
        // The text is cut to its first 1024 characters so a large response doesn't flood the log.
        logger.info { "Enrichment meta response received [$status]: ${rawText.take(1024)}" }
    }
}
