/*
 * Holds one column's serializable settings, including whether it is enabled and whether it is
 * hashed.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * When decoded input omits isPrimaryKey, the default of false is used.
 */
@Serializable
data class FivetranTableColumnConfig(
    val nameInDestination: String,
    val enabled: Boolean,
    val enabledPatchSettings: FivetranPatchSettings,
    val hashed: Boolean,
    val isPrimaryKey: Boolean = false,
)
