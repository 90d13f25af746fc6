/*
 * Serializable Postgres settings, password included, for creating a Fivetran destination as a
 * FivetranDestinationConfig.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranPostgresCreateConfig(
    override val host: String,
    override val port: Int,
    override val database: String,
    override val user: String,
    override val password: String,
) : FivetranDestinationConfig
