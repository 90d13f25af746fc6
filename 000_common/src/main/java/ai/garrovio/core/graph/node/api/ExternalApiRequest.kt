package ai.garrovio.core.graph.node.api

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.HttpMethod

/**
 * A request to an outside API: [path] is the full URL, [body] the request text (empty for none).
 */
data class ExternalApiRequest(
    val method: HttpMethod,
    val path: String,
    val body: String,
    val headers: List<ApiHeaderPair>,
    val authorizationType: AuthorizationTypeIntrospection,
) {
    /** A copy with [extraHeaders] added after the headers it already has. */
    fun addHeaders(extraHeaders: List<ApiHeaderPair>): ExternalApiRequest =
        copy(headers = headers + extraHeaders)

    fun buildHttpRequest(): HttpRequestBuilder {
        val request = this
        return HttpRequestBuilder().apply {
            method = request.method
            url(request.path)
            request.headers.forEach { header(it.name, it.value) }
            if (request.body.isNotEmpty()) setBody(request.body)
        }
    }
}
