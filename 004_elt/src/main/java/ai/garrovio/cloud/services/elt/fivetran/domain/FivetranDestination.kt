package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * General Fivetran Destination representation
 */
@Serializable
data class FivetranDestination<T>(
    val groupId: String,
    val service: String,
    val region: String,
    val timeZoneOffset: String,
    val config: T
)
