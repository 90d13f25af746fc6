/*
 * Builds, only when invoked, a log text announcing a ping to the named service.
 */
package ai.garrovio.cloud.services.auth.fusionauth.authentificator

class PingStartedMessage(private val serviceName: String) : () -> Any {
    override fun invoke() = "Ping $serviceName server"
}
