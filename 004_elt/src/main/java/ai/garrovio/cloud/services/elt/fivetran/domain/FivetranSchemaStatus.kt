package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Setup status of one Fivetran schema.
 */
@Serializable enum class FivetranSchemaStatus {
    /**
     * Values serialize by constant name, so renaming one changes the wire format.
     */
    BLOCKED_ON_CAPTURE,
    BLOCKED_ON_CUSTOMER,
    READY
}
