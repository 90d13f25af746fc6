/*
 * Serializable PaygateELTResponse subtype whose only payload is one Boolean field named response.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateUnsetDestinationELTResponse(
    val response: Boolean
) : PaygateELTResponse()
