/*
 * Enumerates three table sync modes, which kotlinx.serialization encodes by constant name.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Fivetran table sync modes.
 */
@Serializable
enum class FivetranTableSyncMode {
    HISTORY,
    SOFT_DELETE,
    LIVE,
}
