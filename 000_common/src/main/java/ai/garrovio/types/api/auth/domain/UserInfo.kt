package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A signed-in user, as FusionAuth's /oauth2/userinfo describes it (OpenID Connect claims). */
@Serializable
data class UserInfo(
    @SerialName("sub") val id: String,
    val email: String = "",
    @SerialName("email_verified") val isVerified: String = "false",
    @SerialName("family_name") val lastName: String = "",
    @SerialName("given_name") val firstName: String = "",
    @SerialName("name") val fullName: String = "",
    @SerialName("picture") val imageUrl: String = "",
    val roles: List<String>? = null,
    val data: UserInfoData = UserInfoData(),
) {
    val userId: String
        get() = id
}

/** The user's custom data held by FusionAuth. */
@Serializable
data class UserInfoData(
    val teamId: String? = null,
)
