package ai.garrovio.enrichment.domain.provider

import ai.garrovio.core.graph.node.api.ApiHeaderPair
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import io.ktor.http.encodeURLParameter

/** How a provider takes its API key. */
sealed class EnrichmentApiKeyParameters {
    abstract fun addKeyToRequest(request: ExternalApiRequest, apiKey: EnrichmentApiKey): ExternalApiRequest

    /** The key is sent in the header [name]. */
    data class Header(val name: String) : EnrichmentApiKeyParameters() {
        override fun addKeyToRequest(request: ExternalApiRequest, apiKey: EnrichmentApiKey): ExternalApiRequest =
            request.addHeaders(listOf(ApiHeaderPair(name, apiKey.key)))
    }

    /** The key is sent in the URL query parameter [name]. */
    data class QueryParameter(val name: String) : EnrichmentApiKeyParameters() {
        override fun addKeyToRequest(request: ExternalApiRequest, apiKey: EnrichmentApiKey): ExternalApiRequest {
            val separator = if ('?' in request.path) "&" else "?"
            val parameter = "${name.encodeURLParameter()}=${apiKey.key.encodeURLParameter()}"
            return request.copy(path = request.path + separator + parameter)
        }
    }
}
