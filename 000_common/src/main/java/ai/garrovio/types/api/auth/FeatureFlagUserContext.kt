package ai.garrovio.types.api.auth

import ai.garrovio.types.api.auth.domain.SubscriptionPlan

/** The signed-in user that feature flags are evaluated for. */
data class FeatureFlagUserContext(
    val userId: String,
    val email: String,
    val plan: SubscriptionPlan,
)
