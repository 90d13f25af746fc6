/*
 * Schema settings with tables keyed by name; absent fields decode as false and empty.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
internal data class FivetranModifySchema(
    val enabled: Boolean = false,
    val tables: Map<String, FivetranModifyTable> = emptyMap(),
)
