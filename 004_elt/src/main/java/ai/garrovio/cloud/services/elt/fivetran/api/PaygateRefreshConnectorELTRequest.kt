/*
 * Serializable PaygateELTRequest subtype that pairs a user id with a ConnectorMeta.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.serialization.Serializable

@Serializable
data class PaygateRefreshConnectorELTRequest(
    val userId: String,
    val connectorMeta: ConnectorMeta,
) : PaygateELTRequest()
