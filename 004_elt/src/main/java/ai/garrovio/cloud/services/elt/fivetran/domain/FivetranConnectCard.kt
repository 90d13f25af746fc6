/*
 * Serializable pair of a token and URI for a Fivetran connect card.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranConnectCard(
    val token: String,
    val uri: String
)
