package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Represents Fivetran enum for PatchSettings
 *
 */
@Serializable
enum class FivetranPatchSettingsReason {
	/**
	 * Table is a system table
	 */
	SYSTEM_TABLE,

	/**
	 * Column is a system column
	 */
	SYSTEM_COLUMN,

	/**
	 * Table is deleted
	 */
	DELETED,

	/**
	 * Table is a child table that is not selectable
	 */
	NOT_SELECTABLE_CHILD_TABLE,

	/**
	 * Other reason
	 */
	OTHER
}
