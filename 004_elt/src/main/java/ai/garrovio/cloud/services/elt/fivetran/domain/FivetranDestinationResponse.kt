/*
 * Holds a destination record decoded with kotlinx.serialization, with its ids, service, region,
 * time zone offset, setup state, optional setup tests and config.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import ai.garrovio.types.connectors.SetupState
import kotlinx.serialization.Serializable

/**
 * Input without setupTests still decodes, because its default is null, while every other property
 * must be present.
 */
@Serializable
data class FivetranDestinationResponse(
    val id: String,
    val groupId: String,
    val service: String,
    val region: String,
    val timeZoneOffset: String,
    val setupStatus: SetupState,
    val setupTests: List<FivetranSetupTestItem>? = null,
    val config: FivetranDestinationResponseConfig,
)
