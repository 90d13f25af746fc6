/*
 * Serializable PaygateELTResponse subtype whose only content is a status string.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygatePauseSyncELTResponse(
    val status: String,
) : PaygateELTResponse()
