package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Request to reload Fivetran schemas with the given exclude mode.
 */
@Serializable data class FivetranSchemasReloadRequest(
    val excludeMode: SchemaReloadExcludeMode
)
