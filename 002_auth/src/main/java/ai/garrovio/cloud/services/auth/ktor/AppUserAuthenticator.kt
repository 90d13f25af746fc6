/*
 * Registers a Ktor bearer provider under the external OAuth2 name that turns a bearer token into
 * user info, first from a process-wide cache and otherwise from the authenticator. On success the
 * callback runs and a principal carrying the user id is returned; a null lookup rejects the
 * request.
 */
package ai.garrovio.cloud.services.auth.ktor

import ai.garrovio.cloud.services.auth.KTOR_EXTERNAL_OAUTH2_NAME
import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.cache.TOKEN_EXPIRE_IN_SYNC_SERVER

import io.github.reactivecircus.cache4k.Cache
import io.ktor.server.auth.AuthenticationConfig
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.bearer

/**
 * Keyed by the raw token string, with entries dropped TOKEN_EXPIRE_IN_SYNC_SERVER after they are
 * written.
 */
private val tokensCache = Cache.Builder<String, UserInfo>()
    .expireAfterWrite(TOKEN_EXPIRE_IN_SYNC_SERVER)
    .build()

// A failed lookup yields null and is not cached
private suspend fun authorizeUser(token: String, authenticator: GarrovioOAuth2Authenticator): UserInfo? {
    tokensCache.get(token)?.let { return it }
    return try {
        authenticator.userInfo(token)
    } catch (e: Exception) {
        null
    }.also {
        if (it != null) tokensCache.put(token, it)
    }
}

fun AuthenticationConfig.externalAppBearerAuthenticator(
    authenticator: GarrovioOAuth2Authenticator,
    onAuthorized: suspend (tokenCredential: String, userInfo: UserInfo) -> Unit
) = bearer(KTOR_EXTERNAL_OAUTH2_NAME) {
    authenticate { tokenCredential ->
        val token = tokenCredential.token
        authorizeUser(token, authenticator)?.let { userInfo ->
            onAuthorized(token, userInfo)
            // This principal is the lambda's result, so onAuthorized runs before it is built and
            // an exception there means no principal.
            UserIdPrincipal(userInfo.userId)
        }
    }
}
