package ai.garrovio.cloud.services.auth.fusionauth.authentificator

import kotlin.time.Duration

/**
 * Same text as PingTookMessage; the duration prints as, say, "1.5s".
 */
class PingTookMessage2(private val duration: Duration, private val serviceName: String) : () -> Any {
    override fun invoke() = "Ping $serviceName server took: $duration"
}
