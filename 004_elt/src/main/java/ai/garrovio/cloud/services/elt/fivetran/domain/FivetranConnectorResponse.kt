/*
 * Models one Fivetran connector record: identity, schedule, pause state, sync timestamps, delay
 * settings, status, and optional setup-test and connect-card details.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, decoding fails if any field without a default is missing from the
 * input, while absent defaulted fields become null.
 */
@Serializable
data class FivetranConnectorResponse(
    val id: String,
    val groupId: String,
    val service: String,
    val serviceVersion: Int,
    val schema: String,
    val connectedBy: String,
    val createdAt: String,
    val succeededAt: String? = null,
    val failedAt: String? = null,
    val paused: Boolean,
    val pauseAfterTrial: Boolean,
    val syncFrequency: Int,
    val dataDelayThreshold: Int,
    val dataDelaySensitivity: DataDelaySensitivity,
    val dailySyncTime: String? = null,
    val scheduleType: String,
    val status: FivetranCreateConnectorStatus,
    val setupTests: List<FivetranSetupTestItem>? = null,
    val connectCard: FivetranConnectCard? = null,
    val connectCardConfig: FivetranConnectCardConfig? = null
)
