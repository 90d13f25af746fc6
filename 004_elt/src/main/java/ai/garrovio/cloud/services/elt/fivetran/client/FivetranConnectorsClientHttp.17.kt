package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSchemasReloadRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSpecifySchemaStatusRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.SchemaReloadExcludeMode
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.java.Java
import io.ktor.client.engine.java.JavaHttpConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.request.basicAuth
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPath
import io.ktor.serialization.kotlinx.json.json
import java.net.http.HttpClient.Version
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNamingStrategy

class FivetranConnectorsClientHttp(
    private val fivetranClientConfig: FivetranClientConfig,
    private val blockedSchemaCache: Cache<String, String>
) : FivetranConnectorsClient {

    private val httpClient: HttpClient = HttpClient(Java) {
        engine { configureEngine(this) }
        // The companion helper needs the instance to read baseUrl and credentials from the config.
        install(DefaultRequest) { configureDefaultRequest(this@FivetranConnectorsClientHttp, this) }
        install(ContentNegotiation) { configureContentNegotiation(this) }
    }

    /**
     * Sets the connector's schema status to blocked on capture; the response is cached per connector,
     * so the request is sent only once for each connector.
     */
    private suspend fun waitSchemaFetching(fivetranConnectorId: String) {
        // The loader runs only for a connector id not yet in the cache, and the response text is
        // what gets stored.
        this.blockedSchemaCache.get(fivetranConnectorId) {
            logger.info { "Block schema changes while setup for: $fivetranConnectorId" }

            val blockSchemaResponse: String = this.httpClient.patch(urlString = "/v1/connections/$fivetranConnectorId") {
                // The status is sent as "blocked_on_capture".
                setBody(
                    body = FivetranSpecifySchemaStatusRequest("BLOCKED_ON_CAPTURE".lowercase())
                )
            }.bodyAsText()

            logger.info { "Block schema result($fivetranConnectorId):$blockSchemaResponse" }

            // Explicitly return the fetched value
            blockSchemaResponse
        }
    }

    private suspend fun reloadSchemaChangesWithExcluded(fivetranConnectorId: String) {
        logger.info { "Run reload schema changes with excluded for $fivetranConnectorId" }

        val reloadSchemasResponse: FivetranResponse<FivetranConnectorSchemaConfig> = this.httpClient.post(
            urlString = "/v1/connections/$fivetranConnectorId/schemas/reload"
        ) {
            setBody(
                body = FivetranSchemasReloadRequest(excludeMode = SchemaReloadExcludeMode.PRESERVE)
            )
        }.body()

        logger.info { "Run reload schema changes result($fivetranConnectorId): code=${reloadSchemasResponse.code}, message=${reloadSchemasResponse.message}" }
    }

    private fun fivetranNotAvailable(): Boolean {
        // An empty config means no usable base URL or credentials, so calls are treated as
        // unavailable.
        if (this.fivetranClientConfig.isEmpty()) {
            logger.error { "Fivetran Client config is empty" }
            return true
        }

        return false
    }

    private fun validUrlPath(path: String): String {
        return path.encodeURLPath()
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        private fun configureEngine(config: JavaHttpConfig) {
            // Pipelining with HTTP/2 lets concurrent calls share one connection.
            config.pipelining = true
            config.protocolVersion = Version.HTTP_2
        }

        private fun configureDefaultRequest(
            client: FivetranConnectorsClientHttp,
            install: DefaultRequest.DefaultRequestBuilder
        ) {
            // Request paths here start with "/", so Ktor resolves them against the host of baseUrl
            // and drops any path it carries.
            install.url(client.fivetranClientConfig.baseUrl)
            install.basicAuth(
                client.fivetranClientConfig.username,
                client.fivetranClientConfig.password
            )
            // ContentNegotiation picks its serializer by this content type, so request objects
            // passed to setBody are encoded as JSON.
            install.contentType(ContentType.Application.Json)
        }

        private fun configureJson(json: JsonBuilder) {
            json.ignoreUnknownKeys = true
            json.isLenient = true
            // Kotlin property names map to snake_case keys, e.g. excludeMode becomes exclude_mode.
            json.namingStrategy = JsonNamingStrategy.SnakeCase
            // A null or unknown enum value for a non-null property with a default decodes to that
            // default instead of failing.
            json.coerceInputValues = true
            json.decodeEnumsCaseInsensitive = true
            // Defaults are still written, so request fields that keep their default values are
            // sent.
            json.encodeDefaults = true
        }

        private fun configureContentNegotiation(config: ContentNegotiationConfig) {
            val json = kotlinx.serialization.json.Json {
                configureJson(this)
            }
            config.json(json)
        }
    }
}
