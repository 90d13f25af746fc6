// Stands in for the vendored OpenAI client: the Responses API call over Ktor's HTTP client.
package ai.garrovio.ai.vendors.openai.service

import ai.garrovio.ai.vendors.openai.domain.exception.OpenAIException
import ai.garrovio.ai.vendors.openai.domain.responses.OtherResponseOutput
import ai.garrovio.ai.vendors.openai.domain.responses.Response
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseOutput
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseRequest
import ai.garrovio.ai.vendors.openai.service.internal.logging.LogLevel
import ai.garrovio.ai.vendors.openai.service.internal.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/** The real API's base URL. */
private const val OPENAI_DEFAULT_HOST = "https://api.openai.com/v1/"

data class LoggingConfig(
    val logLevel: LogLevel,
    val logger: Logger,
)

/**
 * [host] ends with '/'; it is the "openai.host" system property or the OPENAI_HOST environment
 * variable when set, else the real API.
 */
data class OpenAIConfig(
    val token: String,
    val logging: LoggingConfig,
    val organization: String?,
    val engine: HttpClientEngine,
    val host: String = System.getProperty("openai.host") ?: System.getenv("OPENAI_HOST") ?: OPENAI_DEFAULT_HOST,
)

class OpenAI(private val config: OpenAIConfig) : AutoCloseable {
    private val http = HttpClient(config.engine) {
        install(ContentNegotiation) { json(json) }
        install(Logging) {
            level = config.logging.logLevel.ktor
            logger = config.logging.logger.ktor
            sanitizeHeader { it == HttpHeaders.Authorization }
        }
        defaultRequest {
            url(config.host)
            bearerAuth(config.token)
            config.organization?.let { header("OpenAI-Organization", it) }
        }
    }

    /** Creates a model response; an error answer throws [OpenAIException] with the API's message. */
    suspend fun createResponse(request: ResponseRequest): Response {
        val response = http.post("responses") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (!response.status.isSuccess()) {
            val text = response.bodyAsText()
            val message = runCatching {
                json.parseToJsonElement(text).jsonObject["error"]!!.jsonObject["message"]!!.jsonPrimitive.content
            }.getOrNull()
            throw OpenAIException(message ?: "${response.status}: $text")
        }
        return response.body()
    }

    override fun close() {
        http.close()
        config.engine.close()
    }

    private companion object {
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
            serializersModule = SerializersModule {
                polymorphic(ResponseOutput::class) { defaultDeserializer { OtherResponseOutput.serializer() } }
            }
        }
    }
}
