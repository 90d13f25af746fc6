/*
 * Combines a local and a paygate AIService with an API key fetcher under ServiceRouter, and is
 * itself an AIService; the only logic here reads the key id from each request.
 */
package ai.garrovio.cloud.services.ai.chatgpt

import ai.garrovio.core.api.ServiceRouter
import ai.garrovio.core.api.service.key.ApiKeyFetcherService
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest

class AIServiceRouter(
    localService: AIService,
    paygateService: AIService,
    apiKeysFetcher: ApiKeyFetcherService,
) : ServiceRouter<AIRequest, AIAnswer, AIService>(
    localService,
    paygateService,
    apiKeysFetcher
), AIService
{
    // Gives the base router the numeric id held inside the request's apiKeyId.
    override fun getApiKeyId(request: AIRequest): Int {
        return request.apiKeyId.id
    }
}
