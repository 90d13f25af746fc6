/*
 * Serializable response whose only payload is a ConnectorMeta, typed as a PaygateELTResponse
 * subtype.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.serialization.Serializable

@Serializable
data class PaygateSetDestinationELTResponse(
    val response: ConnectorMeta
) : PaygateELTResponse()
