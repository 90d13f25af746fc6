/*
 * Converts a serialized user-action record into a UserSubscription, taking the plan from keywords
 * in the action name and activity from the end-event flag and expiry against the current time.
 * toUserSubscription reuses isActive, and isActiveSubscription also requires "subscription" in the
 * name.
 */
package ai.garrovio.cloud.services.auth.fusionauth.model

import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import ai.garrovio.types.api.auth.domain.UserSubscription
import ai.garrovio.types.datetime.CurrentDateTime
import kotlinx.serialization.Serializable

@Serializable
data class FusionAuthUserAction(
  val name: String,
  val expiry: Long,
  val endEventSent: Boolean,
  val userActionId: String,
  val id: String,
  val insertInstant: Long = -1L,
  val createInstant: Long = -1L
) {

  fun toUserSubscription(): UserSubscription {
    val lowercasedName = name.lowercase()
    // "solo trial" must be tested before "solo", since any name containing the first also contains
    // the second; "Solo Trial Plan" yields SOLO_TRIAL, not SOLO.
    val plan = when {
      lowercasedName.contains("solo trial") -> SubscriptionPlan.SOLO_TRIAL
      lowercasedName.contains("solo") -> SubscriptionPlan.SOLO
      lowercasedName.contains("team owner") -> SubscriptionPlan.TEAM_OWNER
      lowercasedName.contains("team member") -> SubscriptionPlan.TEAM_MEMBER
      else -> SubscriptionPlan.NONE
    }

    // -1 marks a missing creation instant; fall back to the insert instant
    val subCreation = if (createInstant != -1L) createInstant else insertInstant
    return UserSubscription(
      subIsActive = isActive(),
      subPlan = plan,
      subCreation = subCreation,
      subExpiry = expiry,
      subRefId = id
    )
  }

  fun isActive(): Boolean {
    val currentTimestamp = CurrentDateTime.now().dateTimeAsLong
    // Strict comparison: a timestamp equal to expiry already counts as expired.
    val subscriptionNotExpired = currentTimestamp < expiry
    return (!endEventSent && subscriptionNotExpired)
  }

  /**
   * Matches ignoring case, so "Team Subscription" qualifies.
   */
  private fun isSubscription() = name.contains("subscription", true)

  fun isActiveSubscription() = isSubscription() && isActive()
}
