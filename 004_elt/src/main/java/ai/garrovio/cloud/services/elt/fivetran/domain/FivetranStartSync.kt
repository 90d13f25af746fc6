package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * If force is false, the sync for this connector will be attempted but could be rescheduled.
 * If force is true, then a sync will be started even if the connector is rescheduled, paused, or if a sync is currently running.
 */
@Serializable
internal data class FivetranStartSync(val force: Boolean = true)
