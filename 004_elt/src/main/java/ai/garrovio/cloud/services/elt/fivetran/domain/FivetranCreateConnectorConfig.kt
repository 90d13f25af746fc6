/*
 * Serializable connector-creation settings where schema is required, while table and schemaPrefix
 * default to null and may be omitted.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranCreateConnectorConfig(
    val schema: String,
    val table: String? = null,
    val schemaPrefix: String? = null,
    ) {
}
