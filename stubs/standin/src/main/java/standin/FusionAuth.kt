// Stand-in for FusionAuth's sign-in and user API: the OAuth2 token and userinfo endpoints, the
// user API (get by id or email, create, patch) and the user-action API, for the calls 002_auth
// makes. Users, their roles and authorization codes, the API keys and the user-action definitions
// come from fusionauth.json; users are also added by registration. State is in memory. Seeded
// authorization codes stay valid after use, so a sign-in can be repeated against one instance.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.contentType
import io.ktor.server.request.receiveParameters
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.Json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

private class FusionAuthState(seed: JsonObject) {
    val apiKeys = seed.getValue("apiKeys").jsonArray.map { it.jsonPrimitive.content }.toSet()
    val tenantId = seed.str("tenantId")
    val clientId = seed.str("clientId")
    val redirectUris = seed.getValue("redirectUris").jsonArray.map { it.jsonPrimitive.content }.toSet()
    val actionNames = seed.getValue("userActions").jsonArray.associate { it.jsonObject.str("id") to it.jsonObject.str("name") }
    val users = LinkedHashMap<String, JsonObject>()
    val codes = HashMap<String, String>()
    val accessTokens = HashMap<String, String>()
    val refreshTokens = HashMap<String, String>()
    val actions = LinkedHashMap<String, JsonObject>()
    val cancelled = HashSet<String>()

    init {
        seed.getValue("users").jsonArray.map { it.jsonObject }.forEach { u ->
            val user = newUser(u.str("id"), u)
            users[user.str("id")] = user
            codes[u.str("code")] = user.str("id")
        }
    }

    fun newUser(id: String, u: JsonObject) = buildJsonObject {
        val email = u.str("email")
        val verified = (u["verified"] as? JsonPrimitive)?.content == "true"
        put("id", id)
        put("active", true)
        put("email", email)
        for (name in listOf("firstName", "lastName", "imageUrl")) u[name]?.let { put(name, it) }
        if (u["firstName"] != null) put("fullName", listOfNotNull(u["firstName"], u["lastName"]).joinToString(" ") { it.jsonPrimitive.content })
        put("tenantId", tenantId)
        put("verified", verified)
        put("data", u["data"] ?: JsonObject(emptyMap()))
        put("identities", JsonArray(listOf(buildJsonObject {
            put("primary", true); put("type", "email"); put("value", email); put("verified", verified)
        })))
        u["roles"]?.let { roles ->
            put("registrations", JsonArray(listOf(buildJsonObject { put("applicationId", clientId); put("roles", roles) })))
        }
        put("insertInstant", System.currentTimeMillis())
    }

    fun roles(user: JsonObject): JsonArray = user["registrations"]?.jsonArray
        ?.map { it.jsonObject }?.firstOrNull { it.str("applicationId") == clientId }?.get("roles")?.jsonArray
        ?: JsonArray(emptyList())

    fun byEmail(email: String) = users.values.firstOrNull { it.str("email").equals(email, ignoreCase = true) }

    /** The action log as FusionAuth returns it; ended once expired, inactive once cancelled too. */
    fun actionOut(log: JsonObject) = JsonObject(log + ("endEventSent" to JsonPrimitive(expired(log))))

    fun expired(log: JsonObject) = log["expiry"]?.jsonPrimitive?.longOrNull?.let { it <= System.currentTimeMillis() } ?: false

    fun active(log: JsonObject) = log.str("id") !in cancelled && !expired(log)
}

private fun JsonObject.str(name: String) = getValue(name).jsonPrimitive.content

/** RFC 7396 merge patch: objects merge, null removes, anything else replaces. */
private fun merge(target: JsonElement?, patch: JsonElement): JsonElement {
    if (patch !is JsonObject) return patch
    val result = (target as? JsonObject)?.toMutableMap() ?: mutableMapOf()
    for ((k, v) in patch) if (v is JsonNull) result.remove(k) else result[k] = merge(result[k], v)
    return JsonObject(result)
}

private suspend fun ApplicationCall.fieldError(field: String, code: String) = json(buildJsonObject {
    put("fieldErrors", buildJsonObject {
        put(field, JsonArray(listOf(buildJsonObject { put("code", "[$code]$field"); put("message", "$field is $code") })))
    })
}, HttpStatusCode.BadRequest)

private suspend fun ApplicationCall.oauthError(error: String, status: HttpStatusCode = HttpStatusCode.BadRequest) =
    json(buildJsonObject { put("error", error); put("error_description", error.replace('_', ' ')) }, status)

private suspend fun ApplicationCall.receiveJson() = Json.parseToJsonElement(receiveText()).jsonObject

fun Route.fusionAuth(data: StandinData) {
    val fa = FusionAuthState(Json.parseToJsonElement(data.text("fusionauth.json")).jsonObject)
    val lock = Mutex()

    /** Runs [block] when the API key and any tenant header are right, else answers 401 / 400. */
    suspend fun RoutingContext.api(block: suspend FusionAuthState.() -> Unit) {
        val tenant = call.request.headers["X-FusionAuth-TenantId"]
        when {
            call.request.headers[HttpHeaders.Authorization] !in fa.apiKeys -> call.respond(HttpStatusCode.Unauthorized)
            tenant != null && tenant != fa.tenantId -> call.fieldError("tenantId", "invalid")
            else -> lock.withLock { fa.block() }
        }
    }

    get("/api/status") {
        call.json(buildJsonObject { put("status", "ok") })
    }

    post("/oauth2/token") {
        val form = if (call.request.contentType().match(ContentType.Application.FormUrlEncoded)) call.receiveParameters() else null
        val param = { name: String -> call.request.queryParameters[name] ?: form?.get(name) }
        if (param("client_id") != fa.clientId) return@post call.oauthError("invalid_client", HttpStatusCode.Unauthorized)
        val userId = lock.withLock {
            // Only checks that redirect_uri is one of the seeded URIs, whereas FusionAuth requires
            // it to match the one the code was issued for; no code_verifier is checked either, as
            // FusionAuth does when the code was requested with PKCE.
            when (param("grant_type")) {
                "authorization_code" -> fa.codes[param("code")]?.takeIf { param("redirect_uri") in fa.redirectUris }
                "refresh_token" -> fa.refreshTokens[param("refresh_token")]
                else -> null
            }
        } ?: return@post call.oauthError("invalid_grant")
        // An opaque random UUID here, where FusionAuth issues a signed JWT; it is kept in
        // accessTokens with no expiry, so userinfo keeps accepting it after the fixed expires_in
        // of 3600 seconds, while FusionAuth takes that lifetime from its JWT settings.
        val accessToken = UUID.randomUUID().toString()
        // A refresh token is issued on every grant here, whereas FusionAuth returns one only when
        // the offline_access scope was requested and refresh tokens are enabled; a refresh grant
        // gets back the very token it sent.
        val refreshToken = param("refresh_token") ?: UUID.randomUUID().toString()
        lock.withLock { fa.accessTokens[accessToken] = userId; fa.refreshTokens[refreshToken] = userId }
        call.json(buildJsonObject {
            put("access_token", accessToken)
            put("expires_in", 3600)
            put("refresh_token", refreshToken)
            param("scope")?.let { put("scope", it) }
            put("token_type", "Bearer")
            put("userId", userId)
        })
    }

    get("/oauth2/userinfo") {
        val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
        val user = lock.withLock { fa.accessTokens[token]?.let { fa.users[it] } }
            ?: return@get call.oauthError("invalid_token", HttpStatusCode.Unauthorized)
        call.json(buildJsonObject {
            put("applicationId", fa.clientId)
            put("sub", user.str("id"))
            put("email", user.str("email"))
            put("email_verified", user.getValue("verified"))
            user["firstName"]?.let { put("given_name", it) }
            user["lastName"]?.let { put("family_name", it) }
            user["fullName"]?.let { put("name", it) }
            user["imageUrl"]?.let { put("picture", it) }
            put("roles", fa.roles(user))
        })
    }

    get("/api/user/{id?}") {
        api {
            val id = call.parameters["id"]
            val email = call.request.queryParameters["email"]
            val user = if (id != null) users[id] else email?.let { byEmail(it) }
            if (user == null) call.respond(HttpStatusCode.NotFound)
            else call.json(buildJsonObject { put("user", user) })
        }
    }

    post("/api/user/{id?}") {
        val body = call.receiveJson()
        api {
            val user = body["user"] as? JsonObject ?: return@api call.fieldError("user", "missing")
            val email = (user["email"] as? JsonPrimitive)?.content ?: return@api call.fieldError("user.email", "blank")
            if (byEmail(email) != null) return@api call.fieldError("user.email", "duplicate")
            val id = call.parameters["id"] ?: UUID.randomUUID().toString()
            val created = newUser(id, JsonObject(user - "roles"))
            users[id] = created
            call.json(buildJsonObject { put("user", created) })
        }
    }

    patch("/api/user/{id}") {
        val body = call.receiveJson()
        api {
            val id = call.parameters["id"]!!
            val user = users[id] ?: return@api call.respond(HttpStatusCode.NotFound)
            val patch = body["user"] as? JsonObject ?: return@api call.fieldError("user", "missing")
            // Merged without the duplicate-email check that creation makes, so a patch can give
            // two users the same email, which FusionAuth rejects as a duplicate.
            val patched = JsonObject(merge(user, patch).jsonObject + ("id" to JsonPrimitive(id)))
            users[id] = patched
            call.json(buildJsonObject { put("user", patched) })
        }
    }

    get("/api/user/action") {
        api {
            val userId = call.request.queryParameters["userId"]
            val onlyActive = call.request.queryParameters["active"] == "true"
            val found = actions.values.filter { it.str("actioneeUserId") == userId && (!onlyActive || active(it)) }
            call.json(buildJsonObject { put("actions", JsonArray(found.map { actionOut(it) })) })
        }
    }

    post("/api/user/action") {
        val body = call.receiveJson()
        api {
            val action = body["action"] as? JsonObject ?: return@api call.fieldError("action", "missing")
            val name = action["userActionId"]?.jsonPrimitive?.content?.let { actionNames[it] }
                ?: return@api call.fieldError("action.userActionId", "invalid")
            for (who in listOf("actioneeUserId", "actionerUserId")) {
                if (action[who]?.jsonPrimitive?.content !in users) return@api call.fieldError("action.$who", "invalid")
            }
            val now = System.currentTimeMillis()
            val id = UUID.randomUUID().toString()
            val log = buildJsonObject {
                put("id", id)
                for (field in listOf("actioneeUserId", "actionerUserId", "userActionId", "comment", "expiry")) {
                    action[field]?.let { put(field, it) }
                }
                put("name", name)
                put("insertInstant", now)
                put("createInstant", now)
            }
            actions[id] = log
            call.json(buildJsonObject { put("action", actionOut(log)) })
        }
    }

    put("/api/user/action/{id}") {
        val body = call.receiveJson()
        api {
            val id = call.parameters["id"]!!
            val log = actions[id]?.takeIf { active(it) } ?: return@api call.respond(HttpStatusCode.NotFound)
            val change = body["action"] as? JsonObject ?: return@api call.fieldError("action", "missing")
            val updated = JsonObject(log + change.filterKeys { it == "expiry" || it == "comment" })
            actions[id] = updated
            call.json(buildJsonObject { put("action", actionOut(updated)) })
        }
    }

    delete("/api/user/action/{id}") {
        api {
            val id = call.parameters["id"]!!
            val log = actions[id]?.takeIf { active(it) } ?: return@api call.respond(HttpStatusCode.NotFound)
            cancelled += id
            call.json(buildJsonObject { put("action", actionOut(log)) })
        }
    }
}
