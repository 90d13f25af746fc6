package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Table-level Fivetran configuration.
 */
@Serializable
data class FivetranTableConfig(
    val nameInDestination: String,
    val enabled: Boolean,
    val enabledPatchSettings: FivetranPatchSettings,
    val supportsColumnsConfig: Boolean,
)
