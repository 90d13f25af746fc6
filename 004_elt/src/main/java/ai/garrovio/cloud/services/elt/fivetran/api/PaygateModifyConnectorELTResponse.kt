/*
 * Serializable PaygateELTResponse subtype that wraps a single Boolean result.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateModifyConnectorELTResponse(
    val response: Boolean,
) : PaygateELTResponse()
