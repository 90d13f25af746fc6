/*
 * Wraps a single boolean result as a serializable PaygateELTResponse subtype.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateDeleteConnectorELTResponse(
    val response: Boolean
) : PaygateELTResponse()
