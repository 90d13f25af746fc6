/*
 * Serializable request carrying a user ID and connector metadata, typed as a PaygateELTRequest
 * subtype; both fields are required because neither has a default.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.serialization.Serializable

@Serializable
data class PaygateSetDestinationELTRequest(
    val userId: String,
    val connectorMeta: ConnectorMeta
) : PaygateELTRequest()
