package ai.garrovio.cloud.services.elt.fivetran.client

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.java.JavaHttpConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

class FivetranConnectorsClientHttp : FivetranConnectorsClient {

    private fun HttpTimeoutConfig.configureTimeout() {
        // A whole request may run up to 600000 ms, while connecting alone is capped at 60000 ms.
        requestTimeoutMillis = 10.minutes.inWholeMilliseconds
        connectTimeoutMillis = 60.seconds.inWholeMilliseconds
    }

    private fun configureHttpClient(config: HttpClientConfig<JavaHttpConfig>) {
        config.engine { configureEngine(this) }

        // this@FivetranConnectorsClientHttp passes the client itself, because the plain this
        // inside the block is the DefaultRequest builder.
        config.install(DefaultRequest) { configureDefaultRequest(this@FivetranConnectorsClientHttp, this) }

        config.install(ContentNegotiation) { configureContentNegotiation(this) }

        config.install(HttpTimeout) { configureTimeout() }
    }
}
