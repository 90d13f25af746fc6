package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Fivetran schema change handling strategies.
 */
@Serializable
enum class SchemaChangeHandling {
    /**
     * Constant names are the serialized strings; renaming breaks encoding and decoding.
     */
    ALLOW_ALL,
    ALLOW_COLUMNS,
    BLOCK_ALL,
}
