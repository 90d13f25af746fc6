package ai.garrovio.types.api.auth

import kotlinx.serialization.Serializable

/**
 * Sign-in settings: the FusionAuth server, the OAuth2 client, and the API key sent when
 * subscriptions are checked.
 */
@Serializable
data class AuthConfig(
    val authServer: String = "",
    val clientId: String = "",
    val redirectUri: String = "",
    val subscriptionsEnabled: Boolean = false,
    val subscriptionCheckApiKey: String = "",
)
