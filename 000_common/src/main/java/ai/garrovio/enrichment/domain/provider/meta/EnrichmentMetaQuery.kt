package ai.garrovio.enrichment.domain.provider.meta

import ai.garrovio.core.graph.node.api.ApiHeaderPair
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod

/**
 * How a provider is asked for the suggestions of [parameterId] in its query [queryId]; `{query}`
 * in the path expression and the body text stands for what the user typed.
 */
data class EnrichmentMetaQuery(
    val queryId: String,
    val parameterId: String,
    val method: HttpMethod,
    val path: EnrichmentMetaPath,
    val body: EnrichmentMetaBody = EnrichmentMetaBody(),
    val headers: List<ApiHeaderPair> = emptyList(),
)

/** A path expression, relative to the provider's base URL. */
data class EnrichmentMetaPath(
    val expression: String,
)

/** A request body template, empty for none, sent as [contentType]. */
data class EnrichmentMetaBody(
    val text: String = "",
    val contentType: String = "application/json",
) {
    /** The content-type header for a non-empty body. */
    fun contentTypeHeader(): List<ApiHeaderPair> =
        if (text.isEmpty()) emptyList() else listOf(ApiHeaderPair(HttpHeaders.ContentType, contentType))
}
