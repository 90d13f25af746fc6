package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

/** Subscription plans, ranked from lowest to highest by declaration order. */
@Serializable
enum class SubscriptionPlan {
    NONE,
    SOLO_TRIAL,
    SOLO,
    TEAM_OWNER,
    TEAM_MEMBER,
}
