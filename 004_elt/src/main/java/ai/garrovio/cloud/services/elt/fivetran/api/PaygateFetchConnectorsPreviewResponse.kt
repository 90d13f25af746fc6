/*
 * Serializable PaygateELTResponse wrapping a list of ConnectorMetaPreview; the list has no
 * default, so decoding fails when the field is absent.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import kotlinx.serialization.Serializable

@Serializable
data class PaygateFetchConnectorsPreviewResponse(
	val response: List<ConnectorMetaPreview>
): PaygateELTResponse()
