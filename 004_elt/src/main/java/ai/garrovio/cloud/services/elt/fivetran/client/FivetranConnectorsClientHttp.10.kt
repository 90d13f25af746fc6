package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchema
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchemaHolder

class FivetranConnectorsClientHttp : FivetranConnectorsClient {

    override suspend fun modifyConnectorTablesSettings(
        userId: String,
        fivetranConnectorId: String,
        diffRequest: List<FivetranModifySchemaHolder>
    ) {
        // When this returns true, no request is sent.
        if (!fivetranNotAvailable()) {
            // Sorting gives a stable request order by schema name. A failed schema request is
            // caught per schema, so later schemas still run, but an exception from a fallback
            // request ends the loop.
            diffRequest
                .sortedBy { it.schemaName }
                .forEach { (schemaName, schemaTables, schema) ->
                    // try to update the whole schema
                    try {
                        // With duplicate table names, associate keeps the last entry.
                        fivetranConnectorSchemaChangeRequest(
                            fivetranConnectorId = fivetranConnectorId,
                            schemaName = schemaName,
                            fivetranModifySchema = FivetranModifySchema(
                                schema.enabled,
                                schemaTables.associate { it.tableName to it.table }
                            )
                        )
                    } catch (e: Exception) {
                        // else update each table, or its writable columns when the table is not explicitly writable
                        schemaTables
                            .flatMap { (tableName, table) ->
                                if (table.readOnly == false) {
                                    // Only an explicit readOnly of false sends the whole table;
                                    // null or true falls through to the per-column path.
                                    listOfNotNull(
                                        fivetranConnectorTableChangeRequest(
                                            fivetranConnectorId = fivetranConnectorId,
                                            schemaName = schemaName,
                                            tableName = tableName,
                                            table = table
                                        )
                                    )
                                } else {
                                    // Columns whose readOnly is null or false are sent one at a
                                    // time; a table with no such columns sends nothing.
                                    table.columns
                                        .filter { it.value.readOnly != true }
                                        .mapNotNull { (columnName, column) ->
                                            fivetranConnectorColumnChangeRequest(
                                                fivetranConnectorId = fivetranConnectorId,
                                                schemaName = schemaName,
                                                tableName = tableName,
                                                columnName = columnName,
                                                column = column
                                            )
                                        }
                                }
                            }
                    }
                }
        }
    }
}
