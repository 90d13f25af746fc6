package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

/** A user's subscription; instants are epoch milliseconds. */
@Serializable
data class UserSubscription(
    val subIsActive: Boolean,
    val subPlan: SubscriptionPlan,
    val subCreation: Long,
    val subExpiry: Long,
    val subRefId: String,
) {
    val plan: SubscriptionPlan
        get() = subPlan

    /** Id of the FusionAuth user action that holds this subscription. */
    val subscriptionId: String
        get() = subRefId

    companion object {
        /** No subscription. */
        val empty = UserSubscription(false, SubscriptionPlan.NONE, -1L, -1L, "")
    }
}
