package ai.garrovio.types.connectors.external.elt

import kotlinx.serialization.Serializable

/**
 * Sync settings and schemas of an ELT connector. [setupOriginal] records the state as fetched
 * inside the object, so the record travels with copies and encodings and the changes made since
 * can be told apart; without a record everything counts as changed.
 */
@Serializable
data class ELTConnectorSettings(
    val dailySyncTime: String,
    val syncIntervalMinutes: Int = 1440,
    val paused: Boolean = false,
    val eltConnectorSchemasConfig: ELTConnectorSchemasConfig = ELTConnectorSchemasConfig(),
    private var original: ELTConnectorSettings? = null,
) {
    fun setupOriginal() {
        original = copy(original = null)
    }

    /** True when the schedule or the paused flag differ from the record. */
    fun connectorChanged(): Boolean = original.let {
        it == null || it.dailySyncTime != dailySyncTime || it.syncIntervalMinutes != syncIntervalMinutes || it.paused != paused
    }

    fun schemaChanged(): Boolean = schemasDiff().eltConnectorSchemasConfig.schemas.isNotEmpty()

    fun settingsChanged(): Boolean = connectorChanged() || schemaChanged()

    /** These settings keeping only the schemas, tables and columns that differ from the record. */
    fun schemasDiff(): ELTConnectorSettings {
        val before = original?.eltConnectorSchemasConfig?.schemas.orEmpty()
        val schemas = eltConnectorSchemasConfig.schemas.mapNotNull { (name, schema) ->
            schema.diff(before[name])?.let { name to it }
        }
        return copy(eltConnectorSchemasConfig = ELTConnectorSchemasConfig(schemas.toMap()))
    }
}

private fun ELTConnectorSchemaConfig.diff(before: ELTConnectorSchemaConfig?): ELTConnectorSchemaConfig? =
    if (this == before) null else copy(tables = tables.mapNotNull { (name, table) ->
        table.diff(before?.tables?.get(name))?.let { name to it }
    }.toMap())

private fun ELTTableConfig.diff(before: ELTTableConfig?): ELTTableConfig? =
    if (this == before) null else copy(columns = columns.filter { (name, column) -> column != before?.columns?.get(name) })
