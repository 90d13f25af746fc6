/*
 * Ties user authorization to two collaborators, the authorization store and the subscription
 * manager. authorize first records the user's subscription and then saves the tokens and user info
 * in the store. getUser reads the stored user back from the store. logout invalidates that user's
 * subscription cache and then clears the store.
 */
package ai.garrovio.cloud.services.auth.usermanager

import ai.garrovio.cloud.services.auth.AuthorizationStore
import ai.garrovio.cloud.services.auth.subscriptions.UserSubscriptionManager
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription
import io.github.oshai.kotlinlogging.KotlinLogging

const val AGENT_USER_ID = "Agent"
const val TEAM_MANAGER_USER_ID = "TeamManager"

class UserManager(
  private val authorizationStore: AuthorizationStore,
  private val userSubscriptionManager: UserSubscriptionManager,
) {
  companion object {
    private val logger = KotlinLogging.logger {}
  }

  suspend fun authorize(accessToken: String, refreshToken: String, userInfo: UserInfo, userSubscription: UserSubscription) {
    logger.info { "Authorize new user: ${userInfo.userId}" }
    userSubscriptionManager.authorize(userInfo.userId, userSubscription)
    authorizationStore.insertOrUpdate(accessToken, refreshToken, userInfo)
  }

  suspend fun getUser(): UserInfo? {
    return authorizationStore.getUser()
  }

  suspend fun logout(userId: String) {
    userSubscriptionManager.invalidateUserSubscriptionCache(userId)
    // The store's logout takes no user id, so here the id only picks which subscription cache
    // entry is invalidated.
    return authorizationStore.logout()
  }
}
