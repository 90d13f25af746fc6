/*
 * Snowflake create settings; authType is written under the JSON key auth, which EltJobsTest
 * expects to read PASSWORD.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FivetranSnowflakeCreateConfig(
    override val host: String,
    override val port: Int,
    override val database: String,
    override val user: String,
    override val password: String,
    @SerialName("auth")
    val authType: String,
) : FivetranDestinationConfig
