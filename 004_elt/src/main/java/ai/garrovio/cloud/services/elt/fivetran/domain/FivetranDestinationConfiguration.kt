/*
 * Turns a connector's metadata into a destination create request and picks the service from the
 * connector type. generateRequest sends Postgres and Snowflake types to one private builder each.
 * Each builder copies host, port, database name, username and password into a type-specific
 * config, then wraps it with the shared fixed region and timezone offset. Any other connector type
 * is rejected with IllegalArgumentException.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorType

object FivetranDestinationConfiguration {
    private const val POSTGRES_SERVICE = "postgres_warehouse"
    private const val SNOWFLAKE_SERVICE = "snowflake"
    private const val DEFAULT_FIVETRAN_SERVICE_REGION = "GCP_US_EAST4"
    private const val DEFAULT_FIVETRAN_TIMEZONE_OFFSET = "-8"
    /**
     * Used as groupId when the caller passes none, so the request then carries this literal text
     * instead of a real group id.
     */
    private const val GROUP_PLACEHOLDER = "REPLACE_GROUP_WITH_ID"

    /**
     * The out projection lets each builder's concretely typed destination be returned through this
     * one signature.
     */
    fun generateRequest(
        connectorMeta: ConnectorMeta,
        groupId: String = GROUP_PLACEHOLDER
    ): FivetranDestination<out FivetranDestinationConfig> {
        return when (connectorMeta.type) {
            ConnectorType.Postgres -> createFivetranPostgresCreateConfig(
                groupId,
                connectorMeta
            )

            ConnectorType.Snowflake -> createFivetranSnowflakeCreateConfig(
                groupId,
                connectorMeta
            )

            else -> throw IllegalArgumentException("Not supported type for Fivetran destination: ${connectorMeta.type}")
        }
    }

    private fun createFivetranPostgresCreateConfig(
        groupId: String,
        connectorMeta: ConnectorMeta
    ): FivetranDestination<FivetranPostgresCreateConfig> {
        val config = FivetranPostgresCreateConfig(
            host = connectorMeta.host,
            port = connectorMeta.port,
            database = connectorMeta.databaseName,
            user = connectorMeta.username,
            password = connectorMeta.password
        )
        return FivetranDestination(
            groupId,
            POSTGRES_SERVICE,
            DEFAULT_FIVETRAN_SERVICE_REGION,
            DEFAULT_FIVETRAN_TIMEZONE_OFFSET,
            config
        )
    }

    private fun createFivetranSnowflakeCreateConfig(
        groupId: String,
        connectorMeta: ConnectorMeta
    ): FivetranDestination<FivetranSnowflakeCreateConfig> {
        // Unlike the Postgres builder, this one also sets authType to the fixed value PASSWORD
        // alongside the copied credentials.
        val config = FivetranSnowflakeCreateConfig(
            host = connectorMeta.host,
            port = connectorMeta.port,
            database = connectorMeta.databaseName,
            user = connectorMeta.username,
            password = connectorMeta.password,
            authType = "PASSWORD"
        )
        return FivetranDestination(
            groupId,
            SNOWFLAKE_SERVICE,
            DEFAULT_FIVETRAN_SERVICE_REGION,
            DEFAULT_FIVETRAN_TIMEZONE_OFFSET,
            config
        )
    }
}
