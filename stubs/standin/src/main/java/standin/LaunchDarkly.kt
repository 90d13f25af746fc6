// Stand-in for LaunchDarkly's SDK polling endpoint.
// Serves the flags of launchdarkly.json to the server SDKs whose keys that file lists. A flag given
// as an object holding "variations" is served in LaunchDarkly's flag form as written (targets,
// rules, fallthrough), for the SDK to evaluate itself; any other value becomes a flag that is on
// with that single variation, so every context gets the same value. The stand-in evaluates nothing.
package standin

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

fun Route.launchDarkly(data: StandinData) {
    val seed = Json.parseToJsonElement(data.text("launchdarkly.json")).jsonObject
    val sdkKeys = seed.getValue("sdkKeys").jsonArray.map { it.jsonPrimitive.content }.toSet()
    val flags = seed.getValue("flags").jsonObject

    // The server SDK's polling request: the whole data set, authorized by the bare SDK key.
    get("/sdk/latest-all") {
        if (call.request.headers[HttpHeaders.Authorization] !in sdkKeys) {
            call.respond(HttpStatusCode.Unauthorized)
            return@get
        }
        val body = buildJsonObject {
            put("flags", JsonObject(flags.mapValues { (key, value) -> flagJson(key, value) }))
            putJsonObject("segments") {}
        }
        call.json(body)
    }
}

/**
 * A flag in the SDK's data model: [value] as written when it is a flag holding `variations`, else on
 * and serving [value] to everyone. The key, version, salt and lists a flag leaves out are filled.
 */
private fun flagJson(key: String, value: JsonElement): JsonObject {
    val written = (value as? JsonObject)?.takeIf { "variations" in it }
    val flag = buildJsonObject {
        put("key", key)
        put("version", 1)
        put("salt", key)
        put("targets", buildJsonArray {})
        put("rules", buildJsonArray {})
        put("prerequisites", buildJsonArray {})
        if (written == null) {
            put("on", true)
            put("variations", buildJsonArray { add(value) })
            putJsonObject("fallthrough") { put("variation", 0) }
            put("offVariation", 0)
        }
    }
    return JsonObject(flag + written.orEmpty())
}
