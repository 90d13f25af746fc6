/*
 * Holds the serializable request for creating a Fivetran connector in a group, pairing its
 * configuration with connect-card settings and optional scheduling options.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Unless the caller overrides them, the connector is created paused, skips setup tests and takes
 * its sync frequency from FivetranModifyConnector.DEFAULT_SYNC_INTERVAL.
 */
@Serializable
data class FivetranCreateConnectorRequest(
    val service: String,
    val groupId: String,
    val config: FivetranCreateConnectorConfig,
    val connectCardConfig: FivetranConnectCardConfig,
    val runSetupTests: Boolean = false,
    val paused: Boolean? = true,
    val pauseAfterTrial: Boolean? = true,
    val syncFrequency: Int? = FivetranModifyConnector.DEFAULT_SYNC_INTERVAL,
    val dailySyncTime: String? = null,
    val dataDelaySensitivity: DataDelaySensitivity? = null,
    val dataDelayThreshold: Int? = null,
    val scheduleType: String? = null,
)
