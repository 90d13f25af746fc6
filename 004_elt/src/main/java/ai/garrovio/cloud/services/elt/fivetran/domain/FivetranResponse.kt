package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Fivetran's response envelope. data is required, so decoding an error reply, which carries only
 * code and message, fails.
 */
@Serializable
data class FivetranResponse<T>(
    val code: String,
    val message: String? = null,
    val data: T,
)
