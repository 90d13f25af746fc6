package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranSnowflakeCreateConfig(
    override val host: String,
    override val port: Int,
    override val database: String,
    override val user: String,
    override val password: String,
    val authType: String,
) : FivetranDestinationConfig
