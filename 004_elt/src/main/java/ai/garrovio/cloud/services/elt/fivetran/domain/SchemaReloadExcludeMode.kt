/*
 * Serializable enum of three schema reload modes, encoded by constant name.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SchemaReloadExcludeMode {
    EXCLUDE,
    INCLUDE,
    PRESERVE,
}
