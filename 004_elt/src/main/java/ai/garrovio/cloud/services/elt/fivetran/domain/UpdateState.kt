/*
 * Serializable enum of two update states, encoded by constant name.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
enum class UpdateState {
    ON_SCHEDULE,
    DELAYED,
}
