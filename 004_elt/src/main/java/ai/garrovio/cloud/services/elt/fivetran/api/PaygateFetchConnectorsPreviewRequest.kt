/*
 * Serializable PaygateELTRequest holding one limit, which becomes 512 when omitted.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateFetchConnectorsPreviewRequest(
	val limit: Int = 512
): PaygateELTRequest()
