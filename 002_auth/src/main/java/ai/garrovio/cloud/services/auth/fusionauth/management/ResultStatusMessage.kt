/*
 * Builds, only when invoked, a log text pairing a FusionAuth response's status with its request
 * method and URL, for management calls.
 */
package ai.garrovio.cloud.services.auth.fusionauth.management

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request

class ResultStatusMessage(private val response: HttpResponse) : () -> Any {
    override fun invoke() = "Status ${this.response.status} for FusionAuth Request: " +
        "${this.response.request.method}(${this.response.call.request.url})"
}
