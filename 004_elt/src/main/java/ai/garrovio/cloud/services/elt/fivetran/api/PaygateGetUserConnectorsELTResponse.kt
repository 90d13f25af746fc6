/*
 * Serializable PaygateELTResponse subtype wrapping a list of ConnectorMeta entries in its response
 * field.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.serialization.Serializable

@Serializable
data class PaygateGetUserConnectorsELTResponse(
    val response: List<ConnectorMeta>
) : PaygateELTResponse()
