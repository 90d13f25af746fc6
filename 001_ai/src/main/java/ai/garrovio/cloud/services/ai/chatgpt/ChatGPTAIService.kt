/*
 * Sends one AI request to OpenAI through a ChatGPTClient built from the given config and lifetime,
 * and returns the answer with its token usage. requestWithUsage converts the request, calls the
 * response API under the request id, then maps the reply and its usage. Every failure is turned
 * into an AIException.
 */
package ai.garrovio.cloud.services.ai.chatgpt

import ai.garrovio.ai.vendors.openai.domain.exception.OpenAIException
import ai.garrovio.cloud.services.ai.chatgpt.domain.AIAnswerWithUsage
import ai.garrovio.cloud.services.ai.chatgpt.domain.ChatGPTClient
import ai.garrovio.cloud.services.ai.chatgpt.domain.ChatGPTConfig
import ai.garrovio.cloud.services.ai.chatgpt.domain.ChatGPTUsage
import ai.garrovio.cloud.services.ai.chatgpt.domain.messageToAIAnswer
import ai.garrovio.cloud.services.ai.chatgpt.domain.toChatGPTRequest
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.exceptions.gpt.AIException
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.call.NoTransformationFoundException

class ChatGPTAIService(chatGPTConfig: ChatGPTConfig, internal val lifetime: Lifetime) : AIService {
    private val client = ChatGPTClient(chatGPTConfig, lifetime)

    override suspend fun request(request: AIRequest): AIAnswer {
        return requestWithUsage(request).answer
    }

    suspend fun requestWithUsage(request: AIRequest): AIAnswerWithUsage {
        return try {
            val chatGPTRequest = request.toChatGPTRequest()
            val response = client.callResponseAPI(request.requestId, chatGPTRequest)

            val answer = response.messageToAIAnswer()
            AIAnswerWithUsage(answer, ChatGPTUsage.fromUsage(response.usage))
        } catch (e: OpenAIException) {
            logger.warn { "Open AI error: ${e.message}" }
            throw AIException.failToExecute(e.message?: "OpenAI error")
        } catch (e: NoTransformationFoundException) {
            logger.error { "GPT error, unrecognized OpenAI response: ${e.message}" }
            throw AIException.failParseResponse(e)
        } catch (e: Exception) {
            logger.error(e) { "AI Service error: ${e.message}" }
            throw AIException.commonError()
        }
    }

    private companion object {
        private val logger = KotlinLogging.logger {  }
    }
}
