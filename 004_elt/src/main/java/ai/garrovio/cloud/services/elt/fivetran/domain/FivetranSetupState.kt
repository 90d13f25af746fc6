/*
 * Serializable enum listing the three setup states a Fivetran setup can report.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable enum class FivetranSetupState {
    INCOMPLETE,
    CONNECTED,
    BROKEN,
}
