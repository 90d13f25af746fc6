package ai.garrovio.types.connectors.preview

import ai.garrovio.types.connectors.ConnectorType
import kotlinx.serialization.Serializable

/** Where a connector preview comes from. */
@Serializable
enum class MetaPreviewSourceType {
    FIVETRAN,
}

/** A kind of connector a user can set up, as a source lists it. */
@Serializable
data class ConnectorMetaPreview(
    val id: String,
    val name: String,
    val connectorType: ConnectorType,
    val type: MetaPreviewSourceType,
    val iconUrl: String? = null,
    val description: String? = null,
)
