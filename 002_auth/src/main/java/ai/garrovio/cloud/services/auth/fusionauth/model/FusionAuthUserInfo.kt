/*
 * Maps a serialized user record, whose optional fields fall back to empty values, into the shared
 * UserInfo type, deriving verification from linked identities.
 */
package ai.garrovio.cloud.services.auth.fusionauth.model

import ai.garrovio.types.api.auth.domain.UserInfo
import ai.garrovio.types.api.auth.domain.UserInfoData
import kotlinx.serialization.Serializable

@Serializable
data class FusionAuthUserInfo(
    val id: String,
    val active: Boolean,
    val email: String,
    val firstName: String = "",
    val lastName: String = "",
    val fullName: String = "",
    val imageUrl: String = "",
    val data: UserInfoData = UserInfoData(),
    val identities: List<FusionAuthUserIdentity> = emptyList(),
) {
    // True as soon as any linked identity is verified
    val verified = identities.any { it.verified }

    /**
     * Verification is passed on as the string "true" or "false", and is "false" when identities is
     * empty; the bare null fills UserInfo's eighth parameter by position.
     */
    fun toUserInfo() = UserInfo(
        id = id,
        email = email,
        isVerified = verified.toString(),
        lastName = lastName,
        firstName = firstName,
        fullName = fullName,
        imageUrl = imageUrl,
        null,
        data = data,
    )
}
