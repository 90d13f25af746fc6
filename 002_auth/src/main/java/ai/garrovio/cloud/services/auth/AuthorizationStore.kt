/*
 * Suspending store for the current user's info and tokens, saved together and cleared on logout.
 */
package ai.garrovio.cloud.services.auth

import ai.garrovio.types.api.auth.domain.UserInfo

interface AuthorizationStore {
    suspend fun getUser(): UserInfo?

    suspend fun logout()

    suspend fun insertOrUpdate(accessToken: String, refreshToken: String, userInfo: UserInfo)
}
