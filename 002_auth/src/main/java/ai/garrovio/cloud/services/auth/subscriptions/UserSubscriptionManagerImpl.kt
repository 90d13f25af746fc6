/*
 * Puts a bounded in-memory cache in front of the authenticator's per-user subscription lookup: at
 * most 256 entries, each expiring after write. authorize seeds the cache directly,
 * getUserSubscription reads through it, and invalidateUserSubscriptionCache drops one user's entry
 * so the next read fetches again.
 */
package ai.garrovio.cloud.services.auth.subscriptions

import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.types.api.auth.domain.UserSubscription
import ai.garrovio.types.cache.USER_INFO_EXPIRE_AFTER_WRITE

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache

class UserSubscriptionManagerImpl(private val garrovioOAuth2Authenticator: GarrovioOAuth2Authenticator) :
    UserSubscriptionManager {
    private val userSubscriptionCache = Cache.Builder<String, UserSubscription>()
        .expireAfterWrite(USER_INFO_EXPIRE_AFTER_WRITE)
        .maximumCacheSize(256)
        .build()

    override fun authorize(userId: String, userSubscription: UserSubscription) {
        userSubscriptionCache.put(userId, userSubscription)
    }

    // Falls back to the empty subscription when fetching fails
    override suspend fun getUserSubscription(userId: String, useCache: Boolean): UserSubscription {
        if (useCache) {
            userSubscriptionCache.get(userId)?.let { return it }
        }
        // With useCache false the cached entry is skipped, but a successful fetch still overwrites
        // it.
        return try {
            garrovioOAuth2Authenticator
                .userSubscription(userId)
                .also {
                    userSubscriptionCache.put(userId, it)
                }
        } catch (e: Exception) {
            logger.error { "UserSubscription fetching failed: ${e.message}" }
            // Errors are logged and not rethrown, and nothing is cached, so a later call tries the
            // fetch again.
            null
        } ?: UserSubscription.empty
    }

    override fun invalidateUserSubscriptionCache(userId: String) {
        userSubscriptionCache.invalidate(userId)
    }

    private companion object {
        val logger: KLogger by lazy { KotlinLogging.logger {} }
    }
}
