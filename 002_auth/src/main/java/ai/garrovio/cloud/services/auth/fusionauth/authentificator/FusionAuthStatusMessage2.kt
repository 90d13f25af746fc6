package ai.garrovio.cloud.services.auth.fusionauth.authentificator

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request

/**
 * Reads status, method and URL from the response only when invoked.
 */
class FusionAuthStatusMessage2(private val response: HttpResponse) : () -> Any {
    override fun invoke() = "Status ${this.response.status} for FusionAuth Request: " +
            "${this.response.request.method}(${this.response.call.request.url})"
}
