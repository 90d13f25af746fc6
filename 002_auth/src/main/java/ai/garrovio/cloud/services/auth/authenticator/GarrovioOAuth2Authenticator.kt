/*
 * Declares OAuth2 client steps: trading a code for a token, fetching user info, refreshing tokens,
 * judging approval from roles and reading subscriptions.
 */
package ai.garrovio.cloud.services.auth.authenticator

import ai.garrovio.types.api.auth.OAuth2Token
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription

interface GarrovioOAuth2Authenticator {
    suspend fun requestToken(code: String): OAuth2Token
    suspend fun userInfo(token: String): UserInfo
    /**
     * Roles may be null, and this check does not suspend.
     */
    fun userNotApproved(roles: List<String>?): Boolean
    suspend fun refreshToken(accessToken: String, refreshToken: String): OAuth2Token
    suspend fun checkTokenOrRefresh(oAuth2Token: OAuth2Token): OAuth2Token
    suspend fun userSubscription(userId: String): UserSubscription
}
