package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/** Connection settings of a destination as Fivetran returns them, without the password. */
@Serializable
data class FivetranDestinationResponseConfig(
    val host: String,
    val port: Int,
    val database: String,
    val user: String,
)
