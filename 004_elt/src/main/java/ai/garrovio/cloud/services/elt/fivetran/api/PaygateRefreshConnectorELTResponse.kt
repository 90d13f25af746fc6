/*
 * Serializable PaygateELTResponse subtype that may carry a ConnectorMeta.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.serialization.Serializable

@Serializable
data class PaygateRefreshConnectorELTResponse(
    val response: ConnectorMeta? = null,
) : PaygateELTResponse()
