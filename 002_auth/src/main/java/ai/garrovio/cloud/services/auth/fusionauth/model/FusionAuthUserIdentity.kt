/*
 * Serializable record of one user identity: its type, value, and primary and verified flags.
 */
package ai.garrovio.cloud.services.auth.fusionauth.model

import kotlinx.serialization.Serializable

@Serializable
data class FusionAuthUserIdentity(
	val primary: Boolean,
	val type: String,
	val value: String,
	val verified: Boolean,
)
