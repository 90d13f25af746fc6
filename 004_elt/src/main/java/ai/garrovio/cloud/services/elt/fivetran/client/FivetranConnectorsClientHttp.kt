package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorMetaPreview
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponseItems
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.headers
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.serialization.gson.gson
import io.ktor.util.encodeBase64
import kotlin.time.Duration.Companion.minutes

class FivetranConnectorsClientHttp(
    private val fivetranClientConfig: FivetranClientConfig,
) : FivetranConnectorsClient {

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    private fun configureHttpClient(config: HttpClientConfig<*>) = config.apply {
        // Non-2xx responses do not throw here, so each call must check the status itself, as
        // connectorsMetaPreview does before reading the body.
        expectSuccess = false

        defaultRequest {
            url(fivetranClientConfig.host)

            // auth
            headers {
                append(
                    HttpHeaders.Authorization,
                    "Basic ${"${fivetranClientConfig.apiKey}:${fivetranClientConfig.apiSecret}".encodeBase64()}"
                )
            }
        }

        install(ContentNegotiation) {
            gson { disableHtmlEscaping() }
        }

        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    // Ktor request logs go out only at debug level.
                    FivetranConnectorsClientHttp.logger.debug { message }
                }
            }
            level = LogLevel.INFO
        }

        install(HttpRequestRetry) {
            retryOnException(
                maxRetries = 2,
                retryOnTimeout = true
            )
            // Any 5xx and also 400 responses are retried, so a request rejected with 400 is sent
            // again before the caller sees it.
            retryIf { _, response ->
                response.status.value.let { it >= 500 || it == 400 }
            }
            // The wait grows linearly with the attempt number: 1 s before the first retry, 2 s
            // before the second.
            delayMillis { retry -> retry * 1000L }
            // retryCount starts at zero, so 1 is added to log the attempt number.
            modifyRequest { request ->
                logger.trace { ">>> Retry[${retryCount + 1}]: $request" }
            }
        }
    }

    private val httpClient = HttpClient(Java) {
        configureHttpClient(this)
    }

    // Short caches
    private val groupCache = Cache.Builder<String, FivetranGroup>()
        .expireAfterWrite(5.minutes)
        .maximumCacheSize(16)
        .build()
    private val destinationCache = Cache.Builder<String, FivetranDestinationResponse>()
        .expireAfterWrite(5.minutes)
        .maximumCacheSize(16)
        .build()

    // Permanent populated cache
    private val blockedSchemaCache = Cache.Builder<String, String>()
        .maximumCacheSize(128)
        .build()

    private val connectorsPreview = Cache.Builder<Int, FivetranResponseItems<FivetranConnectorMetaPreview>>()
        .maximumCacheSize(5)
        .build()
    override suspend fun connectorsMetaPreview(limit: Int): FivetranResponseItems<FivetranConnectorMetaPreview>? {
        if (fivetranNotAvailable()) return null

        // Results are keyed by limit, never expire and hold at most 5 limits. Failed calls and
        // null data are not cached, so they hit the API again next time.
        connectorsPreview.get(limit)?.let { return it }

        val urlString = "/v1/metadata/connector-types?limit=$limit"
        val response = httpClient.prepareGet(urlString).execute()

        return if (response.status.isSuccess()) {
            response.body<FivetranResponse<FivetranResponseItems<FivetranConnectorMetaPreview>>>()
                .data?.also {
                    connectorsPreview.put(limit, it)
                }
        } else {
            // Throws IllegalStateException carrying the status and response body, while an
            // unavailable client returns null instead.
            error("Fivetran connectors meta can't be fetched: ${response.status}: ${response.bodyAsText()}")
        }
    }

}
