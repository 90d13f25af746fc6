/*
 * Four serializable data-delay sensitivity levels: LOW, NORMAL, HIGH and CUSTOM.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
enum class DataDelaySensitivity {
    LOW,
    NORMAL,
    HIGH,
    CUSTOM
}
