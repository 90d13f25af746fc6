/*
 * Builds connector previews from Fivetran: fetches metadata through the injected client, keeps
 * generally available entries and maps each one to a ConnectorMetaPreview tagged FIVETRAN.
 */
package ai.garrovio.cloud.services.elt.fivetran.preview

import ai.garrovio.cloud.services.elt.ExternalELTConnectorSource
import ai.garrovio.cloud.services.elt.fivetran.client.FivetranConnectorsClient
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType

open class FivetranConnectorSourceImpl(
    private val fivetranConnectorsClient: FivetranConnectorsClient,
) : ExternalELTConnectorSource {
    override val sourceType: MetaPreviewSourceType
        get() = MetaPreviewSourceType.FIVETRAN


    override suspend fun connectorMetaPreview(): List<ConnectorMetaPreview> {
        return fivetranConnectorsClient.connectorsMetaPreview()
            ?.items
            ?.filter { it.serviceStatus == "general_availability" }
            ?.map {
                ConnectorMetaPreview(
                    id = it.id,
                    name = it.name,
                    connectorType = ConnectorType.Unknown,
                    type = sourceType,
                    iconUrl = it.iconUrl,
                    description = it.description,
                )
            }
            .orEmpty()
    }
}
