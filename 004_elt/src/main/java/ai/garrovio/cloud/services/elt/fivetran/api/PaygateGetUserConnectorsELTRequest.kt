/*
 * Serializable PaygateELTRequest subtype carrying a user id and an optional ConnectorMeta that
 * defaults to null when omitted.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.ConnectorMeta
import kotlinx.serialization.Serializable

@Serializable
data class PaygateGetUserConnectorsELTRequest(
    val userId: String,
    val inAppDestination: ConnectorMeta? = null
) : PaygateELTRequest()
