/*
 * Defines a contract for suspendable sources that supply connector meta previews, each labelled
 * with a source type.
 */
package ai.garrovio.cloud.services.elt.preview

import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType

interface ConnectorMetaPreviewSourceProvider {
    val sourceType: MetaPreviewSourceType

    /**
     * The list is nullable, so callers must handle a null result separately from an empty list.
     */
    suspend fun connectorMetaPreview(): List<ConnectorMetaPreview>?
}
