package ai.garrovio.cloud.services.auth.fusionauth.management

/**
 * A single shared object whose invocation yields one fixed log text for undecodable FusionAuth
 * responses.
 */
object ResultDeserializeErrorMessage : () -> Any {
    override fun invoke() = "Error while deserializing FusionAuth Response"
}
