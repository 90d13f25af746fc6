/*
 * Builds, only when invoked, a log text saying pinging the named service failed.
 */
package ai.garrovio.cloud.services.auth.fusionauth.authentificator

class PingFailedMessage(private val serviceName: String) : () -> Any {
    override fun invoke() = "Failed to ping $serviceName server"
}
