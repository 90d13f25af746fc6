/*
 * Registers one shared Ktor HTTP client under a tag, built once by the singleton binding, using
 * the JDK engine over HTTP/2, lenient JSON decoding, a request timeout and gzip support.
 */
package ai.garrovio.cloud.services.enrichment.external

import ai.garrovio.tools.coroutines.GarrovioExternalAPITimeouts
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.compression.ContentEncodingConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.singleton

/**
 * Injection sites must use this exact tag, because the client is bound only under it.
 */
const val APP_ENRICHMENT_HTTP_CLIENT_TAG = "appEnrichmentHttpClientTag"

/**
 * App enrichment service HTTP client module is a standalone module which defines the App
 * [HttpClient] instance.
 *
 * Ktor HTTP Client is an async (non-blocking) multi-platform client library.
 */
val appEnrichmentHttpClientModule = DI.Module("AppEnrichmentServiceModule") {

    bind<HttpClient>(tag = APP_ENRICHMENT_HTTP_CLIENT_TAG) with singleton {
        val json = Json {
            // Responses with unknown fields or differently cased enum values, such as "active" for
            // ACTIVE, still decode instead of failing.
            ignoreUnknownKeys = true
            isLenient = true
            decodeEnumsCaseInsensitive = true
        }
        HttpClient(Java) {
            this.engine {
                pipelining = true
                protocolVersion = java.net.http.HttpClient.Version.HTTP_2
            }
            this.install(ContentNegotiation) {
                json(json)
            }
            this.install(HttpTimeout) {
                requestTimeoutMillis = GarrovioExternalAPITimeouts.EXTERNAL_API_TIMEOUT.inWholeMilliseconds
            }
            this.install(ContentEncoding) {
                // Mode All turns on encoding handling for both requests and responses, and gzip is
                // the only encoder registered.
                this.mode = ContentEncodingConfig.Mode.All
                gzip()
            }
        }
    }
}
