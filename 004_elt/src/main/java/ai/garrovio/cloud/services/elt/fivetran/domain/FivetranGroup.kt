package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/** A Fivetran group: the destination and connectors of one user. */
@Serializable
data class FivetranGroup(
    val id: String,
    val name: String,
)
