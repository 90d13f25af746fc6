/*
 * Builds a provider-ready enrichment request by adding the content-type headers first, then
 * handing the result to the provider's key parameters to attach the API key.
 */
package ai.garrovio.cloud.services.enrichment.external

import ai.garrovio.core.graph.node.api.ApiHeaderPair
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.provider.EnrichmentApiKeyParameters

object EnrichmentApiRequestFactory {

    /**
     * The key step runs last, so it acts on the request that already carries the headers.
     */
    fun buildEnrichmentApiRequest(
        apiKey: EnrichmentApiKey,
        externalApiRequest: ExternalApiRequest,
        apiKeyParameters: EnrichmentApiKeyParameters,
        contentTypeHeaders: List<ApiHeaderPair>
    ): ExternalApiRequest {
        // Build headers.
        val externalApiRequestWithHeaders = externalApiRequest.addHeaders(contentTypeHeaders)
        // Apply provider specific key to message.
        return apiKeyParameters.addKeyToRequest(externalApiRequestWithHeaders, apiKey)
    }
}
