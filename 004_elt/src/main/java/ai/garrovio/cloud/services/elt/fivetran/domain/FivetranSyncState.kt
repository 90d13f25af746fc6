package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * When a sync is manually kicked off, it could be in one of two states:
 * SCHEDULED: The sync has been added to the sync queue, but sync_trigger hasn't been sent to the agent just yet.
 * RESCHEDULED: A sync has already started, so the sync_trigger has been sent to the agent, but the sync already running is a scheduled one. We have re-scheduled a sync for your connector, but it may not actually start immediately.
 */
@Suppress("unused")
@Serializable
enum class FivetranSyncState {
    /**
     * kotlinx.serialization matches these constants by name, so renaming one breaks decoding of
     * that exact string.
     */
    SCHEDULED, SYNCING, PAUSED, RESCHEDULED
}
