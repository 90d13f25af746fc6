/*
 * Serializable settings pairing a redirect URI with an optional, nullable hideSetupGuide flag.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * hideSetupGuide defaults to null, so callers may leave it out.
 */
@Serializable
data class FivetranConnectCardConfig(val redirectUri: String, val hideSetupGuide: Boolean? = null)
