package ai.garrovio.core.graph.introspection.kind.enums

import kotlinx.serialization.Serializable

/** How hard a step works, e.g. a model's reasoning effort. */
@Serializable
enum class IntensityMode { NONE, LOW, MEDIUM, HIGH }
