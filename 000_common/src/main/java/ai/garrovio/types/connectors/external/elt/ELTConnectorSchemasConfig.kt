package ai.garrovio.types.connectors.external.elt

import kotlinx.serialization.Serializable

/** Schemas of an ELT connector, keyed by their name in the source. */
@Serializable
data class ELTConnectorSchemasConfig(
    val schemas: Map<String, ELTConnectorSchemaConfig> = emptyMap(),
)

@Serializable
data class ELTConnectorSchemaConfig(
    val originalName: String,
    val nameInDestination: String,
    val enabled: Boolean,
    /** Keyed by table name. */
    val tables: Map<String, ELTTableConfig> = emptyMap(),
)

@Serializable
data class ELTTableConfig(
    val nameInDestination: String,
    val enabled: Boolean,
    /** Keyed by column name. */
    val columns: Map<String, ELTTableColumnConfig> = emptyMap(),
    val readOnly: Boolean = false,
)

@Serializable
data class ELTTableColumnConfig(
    val nameInDestination: String,
    val enabled: Boolean,
    val hashed: Boolean,
    val isPrimaryKey: Boolean = false,
    val readOnly: Boolean = false,
)
