package ai.garrovio.cloud.services.auth.fusionauth.authentificator

/**
 * A single shared object whose invocation yields one fixed unauthorized request log text.
 */
object UnauthorizedRequestMessage : () -> Any {
    override fun invoke() = "Something went and request not authorized"
}
