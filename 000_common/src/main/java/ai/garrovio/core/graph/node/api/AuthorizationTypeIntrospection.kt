package ai.garrovio.core.graph.node.api

/** How an [ExternalApiRequest] is authorized by itself; a provider key is applied apart from it. */
enum class AuthorizationTypeIntrospection {
    NONE;

    companion object {
        val defaultValue: AuthorizationTypeIntrospection = NONE
    }
}
