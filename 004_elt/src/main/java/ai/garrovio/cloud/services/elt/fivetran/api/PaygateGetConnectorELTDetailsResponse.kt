/*
 * Serializable PaygateELTResponse carrying one optional ConnectorMeta; a missing response field
 * decodes to null instead of failing.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.serialization.Serializable

@Serializable
data class PaygateGetConnectorELTDetailsResponse(
	val response: ConnectorMeta? = null
): PaygateELTResponse()
