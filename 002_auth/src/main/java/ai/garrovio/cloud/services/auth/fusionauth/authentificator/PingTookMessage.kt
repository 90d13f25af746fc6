/*
 * Builds, only when invoked, a log text of how long pinging the named service took, using
 * Duration's own text form such as 1.2s.
 */
package ai.garrovio.cloud.services.auth.fusionauth.authentificator

import kotlin.time.Duration

class PingTookMessage(private val duration: Duration, private val serviceName: String) : () -> Any {
    override fun invoke() = "Ping $serviceName server took: $duration"
}
