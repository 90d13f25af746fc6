/*
 * Contract for seeding, reading and dropping one cached subscription per user id.
 */
package ai.garrovio.cloud.services.auth.subscriptions

import ai.garrovio.types.api.auth.domain.UserSubscription

interface UserSubscriptionManager {
    fun authorize(userId: String, userSubscription: UserSubscription)
    suspend fun getUserSubscription(userId: String, useCache: Boolean = true): UserSubscription?
    fun invalidateUserSubscriptionCache(userId: String)
}
