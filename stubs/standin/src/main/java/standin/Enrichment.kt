// Stand-in for an enrichment provider's autocomplete API.
// GET /enrichment/autocomplete/{query} and POST /enrichment/autocomplete with {"query": ...}
// answer {"query": ..., "suggestions": [...]}: the known companies whose name holds the query
// (ignoring case). The key from enrichment.json must come in the X-Api-Key header or the
// api_key query parameter, else 401.
package standin

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun Route.enrichment(data: StandinData) {
    val seed = Json.parseToJsonElement(data.text("enrichment.json")).jsonObject
    val apiKey = seed.getValue("apiKey").jsonPrimitive.content
    val companies = seed.getValue("companies").jsonArray.map { it.jsonPrimitive.content }

    suspend fun RoutingCall.suggest(query: String?) {
        val key = request.headers["X-Api-Key"] ?: request.queryParameters["api_key"]
        when {
            key != apiKey -> respondError(HttpStatusCode.Unauthorized, "invalid api key")
            query == null -> respondError(HttpStatusCode.BadRequest, "query missing")
            else -> json(
                buildJsonObject {
                    put("query", JsonPrimitive(query))
                    put("suggestions", JsonArray(companies.filter { it.contains(query, ignoreCase = true) }.map(::JsonPrimitive)))
                },
            )
        }
    }

    route("/enrichment/autocomplete") {
        get("{query}") { call.suggest(call.parameters["query"]) }
        post {
            val body = runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()
            call.suggest((body?.get("query") as? JsonPrimitive)?.content)
        }
    }
}

private suspend fun RoutingCall.respondError(status: HttpStatusCode, message: String) =
    json(buildJsonObject { put("error", JsonPrimitive(message)) }, status)
