package ai.garrovio.core.graph.node.api

/** One HTTP header of an [ExternalApiRequest]. */
data class ApiHeaderPair(
    val name: String,
    val value: String,
)
