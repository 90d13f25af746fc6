/*
 * Serializable PaygateELTRequest carrying a user id, a connector preview, and nullable schema and
 * table names for setting up a connector.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import kotlinx.serialization.Serializable

@Serializable
data class PaygateSetupConnectorByPreviewELTRequest(
    val userId: String,
    val connectorMetaPreview: ConnectorMetaPreview,
    val schema: String?,
    val table: String?,
): PaygateELTRequest()
