/*
 * Maps column keys to their settings, and the map decodes as null when input omits it.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranTableColumnsConfig(
    val columns: Map<String, FivetranTableColumnConfig>? = null,
)
