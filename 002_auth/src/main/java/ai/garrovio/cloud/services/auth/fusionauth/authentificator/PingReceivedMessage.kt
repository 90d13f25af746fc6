/*
 * Builds, only when invoked, a log text confirming a ping reply from the named service.
 */
package ai.garrovio.cloud.services.auth.fusionauth.authentificator

class PingReceivedMessage(private val serviceName: String) : () -> Any {
    override fun invoke() = "Ping $serviceName server received successfully"
}
