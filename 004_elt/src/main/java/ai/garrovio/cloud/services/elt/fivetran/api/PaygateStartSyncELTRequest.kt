/*
 * Serializable request carrying a user ID and an external connector ID as a PaygateELTRequest.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateStartSyncELTRequest(
    val userId: String,
    val externalConnectorId: String,
) : PaygateELTRequest()
