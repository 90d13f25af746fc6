/*
 * Holds a connector's named connection settings; get gives null for an absent name, and dbParam
 * builds one holding only the database.
 */
package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/** Named connection parameters of a connector. */
@Serializable
data class ConnectorMetaParams(val values: Map<String, String> = emptyMap()) {
    operator fun get(name: String): String? = values[name]

    companion object {
        const val DATABASE = "database"

        fun dbParam(database: String) = ConnectorMetaParams(mapOf(DATABASE to database))
    }
}
