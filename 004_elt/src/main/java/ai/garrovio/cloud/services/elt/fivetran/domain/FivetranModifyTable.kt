package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

// Single table data holder.
@Serializable
data class FivetranModifyTable (
    val enabled: Boolean = false,
    val columns: Map<String, FivetranModifyColumn> = mapOf(),
    val readOnly: Boolean? = null
)
