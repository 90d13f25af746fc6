/*
 * Declares suspending operations against an external user directory: looking users up by request
 * or email, reading subscriptions, managing team membership and team ids, registering users and
 * storing token holders.
 */
package ai.garrovio.cloud.services.auth

import ai.garrovio.types.api.auth.domain.TokenHolder
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserSubscription

interface ExternalAuthUserManager {
    /**
     * useCache defaults to true, so callers must pass false to skip any cached result.
     */
    suspend fun getUser(request: String, useCache: Boolean = true): Result<UserInfo>

    suspend fun getUserByEmail(email: String): Result<UserInfo>

    suspend fun userSubscription(userId: String): Result<UserSubscription?>

    suspend fun deactivateTeamMember(userId: String): Boolean

    suspend fun activateTeamMember(userId: String, teamId: String, expiration: Long): Boolean

    suspend fun setUserTeamId(teamId: String, userId: String): Boolean

    suspend fun clearUserTeamId(teamId: String, userId: String): Boolean

    /**
     * Returns a nullable user rather than a Result, and teamId is optional.
     */
    suspend fun registerUser(email: String, teamId: String? = null): UserInfo?

    suspend fun setLatestCommittedTokens(userId: String, userTokenSubscription: TokenHolder): Boolean
}
