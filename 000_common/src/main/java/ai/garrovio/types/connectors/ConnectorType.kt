package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/** Kind of database a connector reaches; Unknown for a not yet known kind, Empty for none. */
@Serializable
enum class ConnectorType {
    Unknown,
    Empty,
    Postgres,
    Snowflake,
}
