/*
 * Wraps one OpenAI client, built from the config and closed when the lifetime terminates, and
 * sends Responses API requests through it. callResponseAPI logs the request, runs it through
 * runWithRetries on the delayed-result dispatcher, logs the response and times the whole exchange.
 * The client is the only state shared between calls.
 */
package ai.garrovio.cloud.services.ai.chatgpt.domain

import ai.garrovio.ai.vendors.openai.domain.responses.Response
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseRequest
import ai.garrovio.ai.vendors.openai.service.LoggingConfig
import ai.garrovio.ai.vendors.openai.service.OpenAI
import ai.garrovio.ai.vendors.openai.service.OpenAIConfig
import ai.garrovio.ai.vendors.openai.service.internal.logging.LogLevel
import ai.garrovio.ai.vendors.openai.service.internal.logging.Logger
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.lifetime.Lifetime
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.engine.java.Java
import java.net.http.HttpClient
import kotlin.time.Duration.Companion.seconds
import kotlin.time.measureTimedValue
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

public class ChatGPTClient(
  private val chatGPTConfig: ChatGPTConfig,
  lifetime: Lifetime,
) {
  /**
   * Created once per instance and reused by every request.
   */
  internal val client: OpenAI = createOpenAiClient(
    chatGPTConfig = chatGPTConfig
  )

  init {
    // The client is released when the lifetime ends, not when this object stops being referenced.
    lifetime.onTerminationIfAlive {
      client.close()
    }
  }

  public suspend fun callResponseAPI(
    requestId: String,
    request: ResponseRequest,
  ): Response {
    logger.info { "Start GPT request: $requestId" }
    // The measured duration covers every attempt plus logging, so retries count toward the
    // slow-request warning.
    val (response, duration) = measureTimedValue {
      logger.debug { "GPT request: ${openAIJson.encodeToString(request)}" }
      // With maxNumberOfAttemptedReruns = 2, the call is tried up to three times.
      runWithRetries(
        reruns = chatGPTConfig.maxNumberOfAttemptedReruns
      ) {
        withContext(APP_DISPATCHERS_DELAYED_RESULT_TASK) {
          client.createResponse(request = request)
        }
      }.also { response ->
        logger.debug { "GPT response: ${openAIJson.encodeToString(response)}" }
        logger.info { "GPT request is completed: $requestId" }
      }
    }
    // Only requests slower than the threshold are reported
    if (duration > 1.seconds) {
      logger.warn { "GPT Request took: $duration" }
    }
    return response
  }

  // Retries the action on any failure while reruns remain; the last attempt propagates its error
  private suspend fun <T> runWithRetries(
    reruns: Int,
    action: suspend () -> T,
  ): T {
    // Example: with reruns = 1, a failed first call is logged and retried once with reruns = 0,
    // and that attempt's failure is thrown. Zero or negative reruns give a single attempt.
    return if (reruns > 0) {
      try {
        action()
      } catch (e: Throwable) {
        logger.catching(e)
        runWithRetries(
          reruns = reruns - 1,
          action = action,
        )
      }
    } else {
      action()
    }
  }

  private companion object {
    private val logger = KotlinLogging.logger { }

    /**
     * Used only to encode requests and responses for debug logs; encodeDefaults keeps fields that
     * hold default values visible.
     */
    private val openAIJson: Json = Json {
      encodeDefaults = true
      isLenient = true
      allowSpecialFloatingPointValues = true
      allowStructuredMapKeys = true
      prettyPrint = false
      useArrayPolymorphism = false
    }

    private fun createOpenAiClient(
      chatGPTConfig: ChatGPTConfig,
    ): OpenAI = OpenAI(
      OpenAIConfig(
        token = chatGPTConfig.token,
        logging = LoggingConfig(
          logLevel = LogLevel.All,
          logger = Logger.Default,
        ),
        organization = chatGPTConfig.organization.ifBlank { null },
        engine = Java.create {
          pipelining = true
          protocolVersion = HttpClient.Version.HTTP_2
        }
      )
    )
  }
}
