package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * This is the request to update the schemas of a [Connector].
 *
 * @property schemaStatus a string to set the schema status. One of "SCHEMA_PROPAGATION_DISABLED", "SCHEMA_CHANGE_HANDLING_ALLOW_ALL", "SCHEMA_CHANGE_HANDLING_ALLOW_COLUMNS", "BLOCK_ALL"
 * @property paused a boolean indicating whether to pause the Connector.
 */
@Suppress("unused")
@Serializable
internal data class FivetranSpecifySchemaStatusRequest(
    val schemaStatus: String,
    val paused: Boolean = false,
)
