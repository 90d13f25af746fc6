package ai.garrovio.types.api.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Tokens from FusionAuth's token endpoint; the empty token means no sign-in. */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String = "",
)
