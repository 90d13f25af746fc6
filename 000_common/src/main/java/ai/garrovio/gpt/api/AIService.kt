package ai.garrovio.gpt.api

import ai.garrovio.core.api.RoutedService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest

/** Answers AI requests; the library routes between a local and a paygate implementation. */
interface AIService : RoutedService<AIRequest, AIAnswer> {
    override suspend fun request(request: AIRequest): AIAnswer
}
