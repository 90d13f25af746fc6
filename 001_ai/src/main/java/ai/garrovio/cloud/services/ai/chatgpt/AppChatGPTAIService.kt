package ai.garrovio.cloud.services.ai.chatgpt

import ai.garrovio.cloud.services.ai.chatgpt.domain.AIAnswerWithUsage
import ai.garrovio.cloud.services.ai.chatgpt.domain.ChatGPTConfig
import ai.garrovio.core.api.service.key.ApiKeyFetcherService
import ai.garrovio.core.api.service.key.ServiceApiKey
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.exceptions.gpt.AIException
import io.github.reactivecircus.cache4k.Cache
import io.github.reactivecircus.cache4k.CacheEvent
import kotlin.time.Duration.Companion.minutes

class AppChatGPTAIService(
    private val apiKeyFetcher: ApiKeyFetcherService,
    private val lifetime: Lifetime
) : AIService
{
    // Each resolved key gets its own ChatGPTAIService and client. At most 5 are kept, and one
    // unused for a minute is evicted and rebuilt on its next request; an evicted service's own
    // lifetime ends, closing its client.
    private val cache: Cache<ServiceApiKey, ChatGPTAIService> = Cache.Builder<ServiceApiKey, ChatGPTAIService>()
        .maximumCacheSize(5)
        .expireAfterAccess(1.minutes)
        .eventListener { event ->
            if (event is CacheEvent.Evicted) event.value.lifetime.terminate()
            if (event is CacheEvent.Expired) event.value.lifetime.terminate()
        }
        .build()

    init {
        // One listener ends the services still cached when the caller's lifetime ends.
        lifetime.onTerminationIfAlive { cache.asMap().values.forEach { it.lifetime.terminate() } }
    }

    override suspend fun request(request: AIRequest): AIAnswer {
        return requestWithUsage(request).answer
    }

    suspend fun requestWithUsage(request: AIRequest): AIAnswerWithUsage {
        val apiKeyId = request.apiKeyId.id
        val aiService = getChatGPTAIService(apiKeyId)
        return aiService.requestWithUsage(request)
    }

    private suspend fun getChatGPTAIService(apiKeyId: Int): ChatGPTAIService {
        // The id is looked up on every call; the fetched key is also the cache key.
        val apiKey = apiKeyFetcher.getApiKey(apiKeyId)
        // An empty key never reaches the cache and fails as AIException.
        if (!apiKey.isEmpty()) {
            return cache.get(apiKey) {
                val apiKeyValue = apiKey.key
                // Missing organization meta falls back to an empty string instead of failing.
                val organization = apiKey.meta["organization"] as String? ?: ""
                ChatGPTAIService(
                    ChatGPTConfig(
                        apiKeyValue,
                        organization
                    ),
                    Lifetime()
                )
            }
        } else {
            throw AIException.failToExecute("API key not found")
        }
    }
}
