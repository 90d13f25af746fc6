/*
 * Builds, only when invoked, a deserialization error log text; an exception without a message
 * prints as null.
 */
package ai.garrovio.cloud.services.auth.fusionauth.authentificator

class SerializationErrorMessage(private val e: Exception) : () -> Any {
    override fun invoke() = "Error while deserializing FusionAuth Response: ${e.message}"
}
