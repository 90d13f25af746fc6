/*
 * Serializable PaygateELTRequest subtype whose only field is a user id.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateGetDestinationELTRequest(
    val userId: String
) : PaygateELTRequest()
