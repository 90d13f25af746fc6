/*
 * Exercises FusionAuthUserManagerImpl directly against the server from startStandin, shared by the
 * class and stopped after all tests. Each test registers its own users through newUser, so only
 * the seeded users are shared between tests. Results are read back through the manager or, for raw
 * user data, through the admin API. Lookups return a Result, unwrapped with getOrThrow or checked
 * with exceptionOrNull, while register, activate and set calls signal refusal with null or false.
 */
package auth

import ai.garrovio.cloud.services.auth.fusionauth.management.FusionAuthUserManagerImpl
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.auth.domain.TokenHolder
import ai.garrovio.types.api.auth.domain.UserSubscription
import io.ktor.client.plugins.ResponseException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import standin.startStandin
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class UserManagerImplTest {
    companion object {
        private val standin = startStandin()
        private val manager = FusionAuthUserManagerImpl(standin.url, Seed.managerConfig)

        @JvmStatic
        @AfterAll
        fun stop() = standin.stop()
    }

    /**
     * registerUser returns null when it does not register, and the !! makes the test fail at once
     * if setup did not register.
     */
    private fun newUser(name: String, teamId: String? = null) =
        runBlocking { manager.registerUser("$name@example.com", teamId)!! }

    private fun subscription(userId: String) = runBlocking { manager.userSubscription(userId).getOrThrow() }

    private fun data(userId: String) = standin.api("GET", "api/user/$userId")
        .getValue("user").jsonObject.getValue("data").jsonObject

    @Test
    fun `getUser and getUserByEmail`() = runBlocking<Unit> {
        assertEquals("alice@example.com", manager.getUser(Seed.ALICE).getOrThrow().email)
        // A mixed-case email still finds Seed.BOB, so email lookup ignores case.
        assertEquals(Seed.BOB, manager.getUserByEmail("Bob@Example.com").getOrThrow().userId)
        // A malformed id or a blank email fails with IllegalArgumentException, while a well-formed
        // but unknown id fails with the HTTP client's ResponseException.
        assertIs<IllegalArgumentException>(manager.getUser("alice").exceptionOrNull())
        assertIs<IllegalArgumentException>(manager.getUserByEmail(" ").exceptionOrNull())
        assertIs<ResponseException>(manager.getUser("00000000-0000-4000-8000-000000000000").exceptionOrNull())
    }

    @Test
    fun `registerUser with and without a team`() = runBlocking {
        val solo = newUser("dave")
        assertEquals(solo, manager.getUserByEmail("dave@example.com").getOrThrow())
        assertNull(solo.data.teamId)
        assertEquals("team-1", newUser("erin", "team-1").data.teamId)
        // Registering the same email a second time returns null.
        assertNull(manager.registerUser("dave@example.com"))
    }

    @Test
    fun `activateTeamMember new member, re-activation, then deactivateTeamMember`() = runBlocking {
        val userId = newUser("frank").userId
        val expiry = inADay()
        assertTrue(manager.activateTeamMember(userId, "team-2", expiry))
        val first = subscription(userId)
        assertEquals(SubscriptionPlan.TEAM_MEMBER, first.plan)
        // The stored expiry is expected to be one minute before the requested one: for expiry E,
        // subExpiry is E - 60000.
        assertEquals(expiry - 60_000, first.subExpiry)
        // useCache = false is passed so the team id is read fresh rather than from a cached user.
        assertEquals("team-2", manager.getUser(userId, useCache = false).getOrThrow().data.teamId)

        // Activating again for the same team with a later expiry succeeds and changes only
        // subExpiry, to expiry + 1000 - 60000.
        assertTrue(manager.activateTeamMember(userId, "team-2", expiry + 1000))
        assertEquals(first.copy(subExpiry = expiry + 1000 - 60_000), subscription(userId))

        assertTrue(manager.deactivateTeamMember(userId))
        assertEquals(UserSubscription.empty, subscription(userId))
        // Deactivating once the team-member subscription is gone returns false.
        assertFalse(manager.deactivateTeamMember(userId))
    }

    @Test
    fun `activateTeamMember refuses a team owner and ends a solo trial`() = runBlocking {
        val owner = newUser("grace").userId
        standin.createAction(owner, Seed.TEAM_OWNER)
        // A user with an active team-owner subscription is refused, and that subscription stays
        // their only active action.
        assertFalse(manager.activateTeamMember(owner, "team-3", inADay()))
        assertEquals(listOf("Team Owner Subscription"), standin.activeActionNames(owner))

        val trial = newUser("heidi").userId
        standin.createAction(trial, Seed.SOLO_TRIAL)
        assertEquals(SubscriptionPlan.SOLO_TRIAL, subscription(trial).plan)
        // A solo trial is ended on activation, leaving the team-member subscription as the only
        // active action.
        assertTrue(manager.activateTeamMember(trial, "team-3", inADay()))
        assertEquals(listOf("Team Member Subscription"), standin.activeActionNames(trial))
    }

    @Test
    fun `setUserTeamId and clearUserTeamId`() = runBlocking {
        val userId = newUser("ivan").userId
        assertTrue(manager.setUserTeamId("team-4", userId))
        assertEquals("team-4", manager.getUser(userId, useCache = false).getOrThrow().data.teamId)
        assertTrue(manager.clearUserTeamId("team-4", userId))
        assertNull(manager.getUser(userId, useCache = false).getOrThrow().data.teamId)
    }

    @Test
    fun `setLatestCommittedTokens writes only the first count`() = runBlocking {
        val userId = newUser("judy").userId
        // With chatGPT at -1, the stored JSON holds only fivetran's 5, and enrichment's 3 is not
        // written.
        assertTrue(manager.setLatestCommittedTokens(userId, TokenHolder(chatGPT = -1, fivetran = 5, enrichment = 3)))
        val written = data(userId)["tokenSubscription"]
        assertEquals("""{"latest":{"fivetran":5}}""", written.toString())
        // With every count at -1 the call returns false and the stored data stays as it was.
        assertFalse(manager.setLatestCommittedTokens(userId, TokenHolder(-1, -1, -1)))
        assertEquals(written, data(userId)["tokenSubscription"] as JsonObject)
    }
}
