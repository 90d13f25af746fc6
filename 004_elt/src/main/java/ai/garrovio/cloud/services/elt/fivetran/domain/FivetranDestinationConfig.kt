/*
 * Sealed set of destination connection settings, where every implementation exposes host, port,
 * database, user and password.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
sealed interface FivetranDestinationConfig {
    val host: String
    val port: Int
    val database: String
    val user: String
    val password: String
}
