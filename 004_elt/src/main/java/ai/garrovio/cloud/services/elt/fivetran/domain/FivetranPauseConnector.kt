package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Represents Fivetran pause connector command object
 *
 * @property paused Defines if connector is paused. Default = false
 */
@Serializable
data class FivetranPauseConnector(
	val paused: Boolean = false
)
