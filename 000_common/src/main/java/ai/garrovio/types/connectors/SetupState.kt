package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/** Setup state of an external connector or destination; names match the ELT service's states. */
@Serializable
enum class SetupState {
    INCOMPLETE,
    CONNECTED,
    BROKEN,
}

/** Sync state of an external connector; names match the ELT service's states. */
@Serializable
enum class SyncState {
    SCHEDULED,
    SYNCING,
    PAUSED,
    RESCHEDULED,
}

@Serializable
data class ExternalConnectorStatus(
    val setupState: SetupState,
    val syncState: SyncState,
)
