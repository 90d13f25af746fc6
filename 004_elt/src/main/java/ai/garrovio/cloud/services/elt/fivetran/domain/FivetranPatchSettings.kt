package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Represents Fivetran PatchSettings object
 *
 * @property allowed Shows if the Schema/Table/Column can be patched
 * @property reasonCode Reason code
 * @property reason Reason message
 */
@Serializable
data class FivetranPatchSettings(
	val allowed: Boolean,
	val reasonCode: FivetranPatchSettingsReason? = null,
	val reason: String? = null
)
