/*
 * Serializable connector schema settings: a default-enable flag, schema configs keyed by string,
 * and a schema-change handling mode.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranConnectorSchemaConfig(
    val enableNewByDefault: Boolean,
    val schemas: Map<String, FivetranSchemaConfig>,
    val schemaChangeHandling: SchemaChangeHandling,
    ) {
}
