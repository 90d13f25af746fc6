/*
 * Drives GarrovioOAuth2Authenticator against the server from startStandin, started once for the
 * class and stopped after all tests. It uses the seeded authorization codes and user ids from
 * Seed. The authenticator is taken lazily from a fresh authDI container, so it is built on first
 * use within a test. Token calls that fail are expected to return an empty OAuth2Token, while
 * userInfo throws instead.
 */
package auth

import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.types.api.auth.OAuth2Token
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.auth.domain.UserSubscription
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.kodein.di.instance
import standin.startStandin
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class AuthenticatorTest {
    companion object {
        private val standin = startStandin()

        @JvmStatic
        @AfterAll
        fun stop() = standin.stop()
    }

    private val authenticator by authDI(standin).instance<GarrovioOAuth2Authenticator>()

    @Test
    fun `start-up ping reaches the server`() {
        val log = ByteArrayOutputStream()
        val err = System.err
        // stderr is redirected before the first read of authenticator, which builds it; the test
        // expects that build to report reachability. Autoflush keeps the buffer current for the
        // polling loop.
        System.setErr(PrintStream(log, true))
        try {
            authenticator
            // The message may arrive from another thread, so the log is polled every 50 ms for up
            // to 10 seconds. The original stderr is restored in finally even if waiting throws.
            val deadline = System.currentTimeMillis() + 10_000
            while ("FusionAuth is reachable" !in log.toString() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        } finally {
            System.setErr(err)
        }
        assertTrue("FusionAuth is reachable" in log.toString(), log.toString())
    }

    @Test
    fun `code gives tokens and user info, wrong code and bad token do not`() = runBlocking {
        val token = authenticator.requestToken("code-alice")
        val user = authenticator.userInfo(token.accessToken)
        assertEquals(Seed.ALICE, user.userId)
        assertEquals("alice@example.com", user.email)
        assertEquals("true", user.isVerified)
        assertEquals(listOf("Users"), user.roles)
        // An unknown code gives an empty token rather than an error, whereas userInfo with an
        // unissued token throws ResponseException.
        assertEquals(OAuth2Token(), authenticator.requestToken("code-mallory"))
        assertFailsWith<ResponseException> { authenticator.userInfo("not-issued") }
        // Unit makes the runBlocking block, and so the test method, return Unit as JUnit expects.
        Unit
    }

    @Test
    fun `refreshToken gives a new working access token`() = runBlocking {
        val token = authenticator.requestToken("code-bob")
        val refreshed = authenticator.refreshToken(token.accessToken, token.refreshToken)
        assertNotEquals(token.accessToken, refreshed.accessToken)
        assertEquals(Seed.BOB, authenticator.userInfo(refreshed.accessToken).userId)
        // An unknown refresh token also yields an empty token instead of throwing.
        assertEquals(OAuth2Token(), authenticator.refreshToken(token.accessToken, "not-issued"))
    }

    @Test
    fun `checkTokenOrRefresh keeps, refreshes or empties`() = runBlocking {
        val token = authenticator.requestToken("code-alice")
        assertEquals(token, authenticator.checkTokenOrRefresh(token))
        // A rejected access token paired with a valid refresh token is expected to come back
        // refreshed and working for the same user.
        val refreshed = authenticator.checkTokenOrRefresh(OAuth2Token("rejected", token.refreshToken))
        assertEquals(Seed.ALICE, authenticator.userInfo(refreshed.accessToken).userId)
        // Even a just-issued token for code-carol comes back empty, so checkTokenOrRefresh checks
        // more than whether the token itself is valid.
        assertEquals(OAuth2Token(), authenticator.checkTokenOrRefresh(authenticator.requestToken("code-carol")))
    }

    @Test
    fun `userSubscription gives the highest active plan, empty when disabled`() = runBlocking {
        // Team member is created first and solo trial second, yet team member must win. So the
        // plan is chosen by rank, not by which action is newest.
        standin.createAction(Seed.BOB, Seed.TEAM_MEMBER)
        standin.createAction(Seed.BOB, Seed.SOLO_TRIAL)
        val subscription = authenticator.userSubscription(Seed.BOB)
        assertEquals(SubscriptionPlan.TEAM_MEMBER, subscription.plan)
        assertTrue(subscription.subIsActive)
        // A second container built with subscriptions turned off returns UserSubscription.empty
        // for the same user, even though that user holds active actions.
        val disabled by authDI(standin, subscriptions = false).instance<GarrovioOAuth2Authenticator>()
        assertEquals(UserSubscription.empty, disabled.userSubscription(Seed.BOB))
    }
}
