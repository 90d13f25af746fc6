/*
 * Follows one user through UserManager and UserSubscriptionManager taken from the same authDI
 * container. authorize stores the tokens and user in the MemoryStore and seeds a subscription that
 * cached reads then return. Only useCache = false goes to the server. After logout the store is
 * cleared, and a cached read no longer returns the seeded value.
 */
package auth

import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.cloud.services.auth.subscriptions.UserSubscriptionManager
import ai.garrovio.cloud.services.auth.usermanager.UserManager
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.auth.domain.UserSubscription
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.kodein.di.instance
import standin.startStandin
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UserManagerTest {
    companion object {
        private val standin = startStandin()

        @JvmStatic
        @AfterAll
        fun stop() = standin.stop()
    }

    @Test
    fun `authorize, cached and fresh subscription, getUser, logout`() = runBlocking {
        val store = MemoryStore()
        val di = authDI(standin, store)
        val authenticator by di.instance<GarrovioOAuth2Authenticator>()
        val userManager by di.instance<UserManager>()
        val subscriptions by di.instance<UserSubscriptionManager>()
        val token = authenticator.requestToken("code-alice")
        val user = authenticator.userInfo(token.accessToken)
        // A subscription the server does not hold, with a plan unlike the one created later, so
        // each read shows whether it came from the cache or the server.
        val seeded = UserSubscription(true, SubscriptionPlan.SOLO, 1L, inADay(), "seeded")

        userManager.authorize(token.accessToken, token.refreshToken, user, seeded)
        assertEquals(token.accessToken to token.refreshToken, store.tokens)
        assertEquals(user, userManager.getUser())
        // The server holds no subscription for Alice, so a seeded one can only come from the cache.
        assertEquals(seeded, subscriptions.getUserSubscription(Seed.ALICE))
        standin.createAction(Seed.ALICE, Seed.TEAM_OWNER)
        // Even after a team-owner action exists on the server, the cached read still returns the
        // seeded value.
        assertEquals(seeded, subscriptions.getUserSubscription(Seed.ALICE))
        assertEquals(SubscriptionPlan.TEAM_OWNER, subscriptions.getUserSubscription(Seed.ALICE, useCache = false)?.plan)

        // Authorizing again seeds the cache anew before logout, so the last read shows what logout
        // leaves behind.
        userManager.authorize(token.accessToken, token.refreshToken, user, seeded)
        userManager.logout(Seed.ALICE)
        assertNull(userManager.getUser())
        assertNull(store.tokens)
        assertEquals(SubscriptionPlan.TEAM_OWNER, subscriptions.getUserSubscription(Seed.ALICE)?.plan)
    }
}
