/*
 * Serializable enum of four setup test outcomes, encoded by constant name.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SetupTestStatus {
    PASSED,
    SKIPPED,
    NOT_PASSED,
    FAILED,
}
