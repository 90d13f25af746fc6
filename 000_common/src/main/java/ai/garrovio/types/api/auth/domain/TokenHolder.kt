package ai.garrovio.types.api.auth.domain

import kotlinx.serialization.Serializable

/** Token counts per service; -1 means no count. */
@Serializable
data class TokenHolder(
    val chatGPT: Long = -1L,
    val fivetran: Long = -1L,
    val enrichment: Long = -1L,
)
