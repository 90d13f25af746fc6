/*
 * Shared fixtures for the auth tests. Seed holds the ids and keys the server from startStandin is
 * seeded with, and authDI builds the container a caller would. MemoryStore keeps the stored tokens
 * and user in fields tests can read. The Standin extensions call the server's admin API directly
 * over java.net.http, to create or list user actions outside the library under test.
 */
package auth

import ai.garrovio.cloud.services.auth.AuthorizationStore
import ai.garrovio.cloud.services.auth.authenticator.userManagerModule
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionManagerAuthConfig
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.domain.UserInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.kodein.di.DI
import org.kodein.di.bindInstance
import standin.Standin
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.time.Duration.Companion.days

/** Values of the stand-in's seed (stubs/standin/.../fusionauth.json). */
object Seed {
    const val MANAGER_KEY = "fa-manager-key-3f9c2a"
    const val SUBSCRIPTION_KEY = "fa-subscription-key-81d0e7"
    const val TENANT = "6a0e2c3d-58f1-4d4b-9d0e-0c1f2a3b4c5d"
    const val CLIENT = "2b7f1e90-3c4d-4e5f-8a6b-7c8d9e0f1a2b"
    const val REDIRECT = "http://localhost:3000/oauth-redirect"
    const val ALICE = "a1b2c3d4-0001-4000-8000-000000000001"
    const val BOB = "a1b2c3d4-0002-4000-8000-000000000002"
    const val ACCOUNTS = "a1b2c3d4-0004-4000-8000-000000000004"
    const val SOLO_TRIAL = "11111111-aaaa-4aaa-8aaa-000000000001"
    const val TEAM_OWNER = "11111111-aaaa-4aaa-8aaa-000000000003"
    const val TEAM_MEMBER = "11111111-aaaa-4aaa-8aaa-000000000004"

    /**
     * Used by tests that build FusionAuthUserManagerImpl directly instead of going through authDI.
     */
    val managerConfig = FusionManagerAuthConfig(MANAGER_KEY, TENANT, ACCOUNTS, TEAM_MEMBER, CLIENT)
}

/**
 * Holds only the latest tokens and user: insertOrUpdate overwrites both and logout clears both, so
 * a test sees exactly the last call's effect.
 */
class MemoryStore : AuthorizationStore {
    var tokens: Pair<String, String>? = null
    var user: UserInfo? = null
    override suspend fun getUser() = user
    override suspend fun logout() { tokens = null; user = null }
    override suspend fun insertOrUpdate(accessToken: String, refreshToken: String, userInfo: UserInfo) {
        tokens = accessToken to refreshToken
        user = userInfo
    }
}

/** The container a caller builds: the library's module plus the caller's config and store. */
fun authDI(standin: Standin, store: AuthorizationStore = MemoryStore(), subscriptions: Boolean = true) = DI {
    import(userManagerModule)
    // The config comes from the arguments; the subscriptions flag lets a test build a second
    // container whose subscription lookups are turned off.
    bindInstance { AuthConfig(standin.url, Seed.CLIENT, Seed.REDIRECT, subscriptions, Seed.SUBSCRIPTION_KEY) }
    // The store is bound as the given instance, so the test holding that MemoryStore sees every
    // write made through the container.
    bindInstance { store }
}

/**
 * Epoch milliseconds 24 hours from now, the default expiry for actions the tests create.
 */
fun inADay() = System.currentTimeMillis() + 1.days.inWholeMilliseconds

/** A FusionAuth API call of the test's own, as an administrator would make it. */
fun Standin.api(method: String, path: String, body: String? = null): JsonObject {
    // The manager key is sent as the whole Authorization header value. A null body sends no body,
    // which is how the GET calls here are made.
    val request = HttpRequest.newBuilder(URI(url + path))
        .header("Authorization", Seed.MANAGER_KEY).header("Content-Type", "application/json")
        .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
        .build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    // Any status other than 200 fails setup with the status, method and path, instead of parsing
    // an error body.
    check(response.statusCode() == 200) { "${response.statusCode()} for $method $path" }
    return Json.parseToJsonElement(response.body()).jsonObject
}

/**
 * Creates a user action with Seed.ACCOUNTS as actioner; expiry is epoch milliseconds and defaults
 * to a day ahead. The ids are placed into the JSON text as they are.
 */
fun Standin.createAction(userId: String, userActionId: String, expiry: Long = inADay()) = api(
    "POST", "api/user/action",
    """{"action": {"actioneeUserId": "$userId", "actionerUserId": "${Seed.ACCOUNTS}", "userActionId": "$userActionId", "expiry": $expiry}}"""
)

/**
 * Returns the names of a user's active actions, in the order the server lists them.
 */
fun Standin.activeActionNames(userId: String) = api("GET", "api/user/action?userId=$userId&active=true")
    .getValue("actions").jsonArray.map { it.jsonObject.getValue("name").jsonPrimitive.content }
