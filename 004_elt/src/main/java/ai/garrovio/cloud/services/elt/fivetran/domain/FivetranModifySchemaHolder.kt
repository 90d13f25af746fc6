/*
 * Bundles a schema name, its table entries and its connector schema config; none has a default, so
 * decoding needs all three.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import ai.garrovio.types.connectors.external.elt.ELTConnectorSchemaConfig
import kotlinx.serialization.Serializable

@Serializable
data class FivetranModifySchemaHolder(
    val schemaName: String,
    val tables: List<FivetranModifyTableHolder>,
    val schema: ELTConnectorSchemaConfig,
)
