/*
 * Serializable response holding a single status string, typed as a PaygateELTResponse.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateStartSyncELTResponse(
    val status: String,
) : PaygateELTResponse()
