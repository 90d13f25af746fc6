package ai.garrovio.types.connectors

import kotlinx.serialization.Serializable

/** Where a connector's data comes from. */
@Serializable
enum class ConnectorSourceType {
    /** Loaded by an external ELT service into the user's destination. */
    ExternalElt,
}
