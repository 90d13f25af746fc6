/*
 * Installs externalAppBearerAuthenticator in a Ktor test application and protects one route under
 * KTOR_EXTERNAL_OAUTH2_NAME. A token issued by the authenticator must reach the route with the
 * user id as principal name and trigger the callback with the token and email. An unknown token
 * must get 401. The server from startStandin is started and stopped within this one test.
 */
package auth

import ai.garrovio.cloud.services.auth.KTOR_EXTERNAL_OAUTH2_NAME
import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.cloud.services.auth.ktor.externalAppBearerAuthenticator
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.principal
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.kodein.di.instance
import standin.startStandin
import kotlin.test.assertEquals

class BearerAuthTest {
    @Test
    fun `valid bearer token reaches the route as the user, a bad one gets 401`() {
        val standin = startStandin()
        val authenticator by authDI(standin).instance<GarrovioOAuth2Authenticator>()
        val token = runBlocking { authenticator.requestToken("code-bob").accessToken }
        // Records each callback call, so the test can check it ran exactly once, for the valid
        // token.
        val authorized = mutableListOf<Pair<String, String>>()
        testApplication {
            install(Authentication) {
                externalAppBearerAuthenticator(authenticator) { credential, user -> authorized += credential to user.email }
            }
            routing {
                authenticate(KTOR_EXTERNAL_OAUTH2_NAME) {
                    get("/me") { call.respondText(call.principal<UserIdPrincipal>()!!.name) }
                }
            }
            // The principal's name is expected to be the user id, not the email.
            assertEquals(Seed.BOB, client.get("/me") { bearerAuth(token) }.bodyAsText())
            assertEquals(listOf(token to "bob@example.com"), authorized)
            // An unknown token is turned away before the route runs, so only the status is
            // checked.
            assertEquals(HttpStatusCode.Unauthorized, client.get("/me") { bearerAuth("forged") }.status)
        }
        standin.stop()
    }
}
