/*
 * Builds, only when invoked, a log text carrying the given OAuth token unwrapping error.
 */
package ai.garrovio.cloud.services.auth.fusionauth.authentificator

class OAuthUnwrapErrorMessage(private val errorMessage: String) : () -> Any {
    override fun invoke() = "Error while OAuth token unwrapping: $errorMessage"
}
