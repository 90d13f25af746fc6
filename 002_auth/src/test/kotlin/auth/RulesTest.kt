/*
 * Unit-tests rules that need no server. These are how a FusionAuthUserAction's name and times
 * become a UserSubscription, and how FusionAuthUserActions picks one subscription among several.
 * The tests also check which role lists userNotApproved accepts and what validateUUID accepts.
 * action builds an action that by default expires a day ahead, is not ended, and has insert
 * instant 3 and create instant 5, so each case varies one field.
 */
package auth

import ai.garrovio.cloud.services.auth.fusionauth.authentificator.FusionAuthAuthenticator
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionAuthUserAction
import ai.garrovio.cloud.services.auth.fusionauth.model.FusionAuthUserActions
import ai.garrovio.cloud.services.auth.tools.validateUUID
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.auth.domain.UserSubscription
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RulesTest {
    private fun action(name: String, expiry: Long = inADay(), ended: Boolean = false, created: Long = 5L) =
        FusionAuthUserAction(name, expiry, ended, "definition", "log-$name", insertInstant = 3L, createInstant = created)

    @Test
    fun `action names map to plans`() {
        // Case differs across the names yet each maps to its plan, and an unknown plan word gives
        // NONE.
        val plans = listOf(
            "Solo Trial Subscription", "solo subscription", "Team Owner Subscription", "TEAM MEMBER subscription", "Gold Subscription"
        ).map { action(it).toUserSubscription().plan }
        val expected = listOf(SubscriptionPlan.SOLO_TRIAL, SubscriptionPlan.SOLO, SubscriptionPlan.TEAM_OWNER, SubscriptionPlan.TEAM_MEMBER, SubscriptionPlan.NONE)
        assertEquals(expected, plans)
        // With createInstant -1, subCreation is expected to come from insertInstant, giving 3.
        assertEquals(3L, action("Solo Subscription", created = -1L).toUserSubscription().subCreation)
    }

    @Test
    fun `highest active subscription wins, other actions are ignored`() {
        // Team Member Badge is not a subscription and is skipped; of the two subscriptions, team
        // owner ranks above solo trial.
        val actions = listOf(action("Team Owner Subscription"), action("Team Member Badge"), action("Solo Trial Subscription"))
        assertEquals(SubscriptionPlan.TEAM_OWNER, FusionAuthUserActions(actions).userSubscription.plan)
        // Adding an ended team-member subscription leaves the result unchanged, since ended
        // actions are not active.
        val withMember = actions + action("Team Member Subscription", ended = true)
        assertEquals(SubscriptionPlan.TEAM_OWNER, FusionAuthUserActions(withMember).userSubscription.plan)
        // With no subscription action at all, the result equals UserSubscription.empty.
        assertEquals(UserSubscription.empty, FusionAuthUserActions(listOf(action("Team Member Badge"))).userSubscription)
    }

    @Test
    fun `an action is active until its expiry and while no end event was sent`() {
        assertTrue(action("Solo Subscription").isActiveSubscription())
        // An expiry one millisecond in the past already counts as inactive.
        assertFalse(action("Solo Subscription", expiry = System.currentTimeMillis() - 1).isActive())
        assertFalse(action("Solo Subscription", ended = true).isActive())
        assertFalse(action("Solo Subscription", expiry = System.currentTimeMillis() - 1).toUserSubscription().subIsActive)
    }

    @Test
    fun `only the exact Users role approves`() {
        // An AuthConfig with default values suffices, since userNotApproved needs no server.
        val authenticator = FusionAuthAuthenticator(AuthConfig())
        assertTrue(authenticator.userNotApproved(null))
        assertTrue(authenticator.userNotApproved(emptyList()))
        // Lowercase 'users' does not approve, unlike plan names where case is ignored, and the
        // role's position in the list does not matter.
        assertTrue(authenticator.userNotApproved(listOf("users", "Admins")))
        assertFalse(authenticator.userNotApproved(listOf("Admins", "Users")))
    }

    @Test
    fun `validateUUID accepts only UUIDs`() {
        assertTrue(validateUUID(Seed.ALICE))
        assertFalse(validateUUID("alice"))
        assertFalse(validateUUID(""))
    }
}
