/*
 * Holds a connector's setup, sync and schema state as a serializable value. Readiness flags are
 * computed from those enums when the value is built. It can convert its setup and sync states to
 * the shared external status by matching enum names.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import ai.garrovio.types.connectors.ExternalConnectorStatus
import ai.garrovio.types.connectors.SetupState
import ai.garrovio.types.connectors.SyncState

import kotlinx.serialization.Serializable

/**
 * With only isHistoricalSync given, the defaults describe a BROKEN, PAUSED connector, so every
 * public flag except notComplete is false.
 */
@Serializable
data class FivetranCreateConnectorStatus(
    val isHistoricalSync: Boolean,
    val updateState: UpdateState = UpdateState.ON_SCHEDULE,
    val schemaStatus: FivetranSchemaStatus = FivetranSchemaStatus.READY,
    val syncState: FivetranSyncState = FivetranSyncState.PAUSED,
    val setupState: FivetranSetupState = FivetranSetupState.BROKEN,
) {
    // Derived flags are stored properties so they are serialized along with the state.
    private val nowChanging: Boolean = syncState == FivetranSyncState.SYNCING

    private val onSchedule: Boolean = syncState != FivetranSyncState.PAUSED

    val connectorActivated: Boolean = setupState == FivetranSetupState.CONNECTED &&
            schemaStatus == FivetranSchemaStatus.READY

    /**
     * True only when setup is CONNECTED, the schema is READY, the sync state is neither PAUSED nor
     * SYNCING, and no historical sync is running.
     */
    val connectorReady: Boolean = (connectorActivated
            && !nowChanging && onSchedule && !isHistoricalSync)

    val blockedOnSystemOrUser: Boolean = schemaStatus == FivetranSchemaStatus.BLOCKED_ON_CAPTURE ||
            schemaStatus == FivetranSchemaStatus.BLOCKED_ON_CUSTOMER

    val notComplete: Boolean = setupState != FivetranSetupState.CONNECTED

    fun toExternalConnectorStatus(): ExternalConnectorStatus {
        // valueOf throws IllegalArgumentException if either name has no matching constant in
        // SetupState or SyncState.
        return ExternalConnectorStatus(SetupState.valueOf(setupState.name), SyncState.valueOf(syncState.name))
    }
}
