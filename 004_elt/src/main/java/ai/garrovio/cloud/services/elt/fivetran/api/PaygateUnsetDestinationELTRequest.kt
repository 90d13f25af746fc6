/*
 * Serializable request carrying only a user ID, typed as a PaygateELTRequest.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateUnsetDestinationELTRequest(
    val userId: String,
) : PaygateELTRequest()
