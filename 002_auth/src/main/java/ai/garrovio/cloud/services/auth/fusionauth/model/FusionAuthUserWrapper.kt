package ai.garrovio.cloud.services.auth.fusionauth.model

import ai.garrovio.types.api.auth.domain.UserInfo
import kotlinx.serialization.Serializable

/**
 * Wrapper holding a FusionAuth user under a "user" property.
 * The wrapped user is converted with toUserInfo() of FusionAuthUserInfo.
 */
@Serializable
data class FusionAuthUserWrapper(
    val user: FusionAuthUserInfo
) {

    /**
     * Lets callers get a UserInfo without unwrapping; the wrapper adds no fields of its own.
     */
    fun toUserInfo(): UserInfo {
        return user.toUserInfo()
    }
}
