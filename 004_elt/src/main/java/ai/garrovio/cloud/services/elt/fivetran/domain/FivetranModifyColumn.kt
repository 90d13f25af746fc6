/*
 * Serializable column settings defaulting to enabled, unhashed, with readOnly left null.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranModifyColumn(
    val enabled: Boolean = true,
    val hashed: Boolean = false,
    val readOnly: Boolean? = null
)
