/*
 * Serializable PaygateELTResponse holding an optional connector-creation payload, which defaults
 * to null when omitted.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import kotlinx.serialization.Serializable

@Serializable
data class PaygateSetupConnectorByPreviewELTResponse(
    val response: CreateExternalConnectorPayload? = null
): PaygateELTResponse()
