package ai.garrovio.cloud.services.auth.fusionauth.model

import ai.garrovio.types.api.auth.domain.UserSubscription
import kotlinx.serialization.Serializable

@Serializable
internal data class FusionAuthUserActions(
	val actions: List<FusionAuthUserAction>,
) {

	// Active subscription with the highest plan, or the empty subscription if there is none
	val userSubscription: UserSubscription
		get() {
			// Plan rank is enum declaration order, so reordering constants changes the winner;
			// ties keep the earliest action.
			return this.actions
				.filter { action -> action.isActiveSubscription() }
				.map { action -> action.toUserSubscription() }
				.maxByOrNull { subscription -> subscription.plan.ordinal }
				?: UserSubscription.empty
		}
}
