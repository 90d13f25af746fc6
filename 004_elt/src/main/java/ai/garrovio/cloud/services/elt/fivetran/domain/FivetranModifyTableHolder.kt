/*
 * Pairs a table name with its table settings in one serializable record.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranModifyTableHolder (
    val tableName: String,
    val table: FivetranModifyTable
)
