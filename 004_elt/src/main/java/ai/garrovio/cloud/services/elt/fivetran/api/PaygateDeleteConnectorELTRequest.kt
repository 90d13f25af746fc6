/*
 * Carries a user ID and external connector ID as a serializable PaygateELTRequest subtype.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateDeleteConnectorELTRequest(
    val userId: String,
    val externalConnectorId: String,
) : PaygateELTRequest()
