package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/** A Fivetran schema with its table configs. */
@Serializable
data class FivetranSchemaConfig(
    val nameInDestination: String,
    val enabled: Boolean,
    /** Keyed by table name. */
    val tables: Map<String, FivetranTableConfig>
)
