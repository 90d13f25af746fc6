/*
 * Serializable request body that carries only the name of a group to create.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranCreateGroupRequest(
    val name: String
)
