/*
 * Serializable connector settings that by default are unpaused, pause after trial and use 00:00 as
 * the daily sync time.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

private const val DEFAULT_SYNC_TIME: String = "00:00"

@Serializable
data class FivetranModifyConnector(
    val syncFrequency: Int = DEFAULT_SYNC_INTERVAL,
    val dailySyncTime: String? = DEFAULT_SYNC_TIME,
    val paused: Boolean = false,
    val pauseAfterTrial: Boolean = true
) {
    companion object {
        /**
         * Shared by the syncFrequency default and any caller reading
         * FivetranModifyConnector.DEFAULT_SYNC_INTERVAL.
         */
        const val DEFAULT_SYNC_INTERVAL: Int = 1440
    }
}
