package ai.garrovio.cloud.services.ai

import ai.garrovio.cloud.services.ai.chatgpt.AIServiceRouter
import ai.garrovio.cloud.services.ai.chatgpt.AppChatGPTAIService
import ai.garrovio.gpt.api.AIService
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.singleton

/**
 * Tags keep these AIService bindings apart from the untagged default binding below.
 */
const val EXTERNAL_AI_SERVICE_TAG = "externalAIServiceTag"
const val PAYGATE_AI_SERVICE_TAG = "paygateAIServiceTag"

val aiModule = DI.Module("aiModule") {

    // external AI service backed by ChatGPT
    bind<AIService>(tag = EXTERNAL_AI_SERVICE_TAG) with singleton {
        AppChatGPTAIService(instance(), instance())
    }
    // default AI service: routes requests between the external and the paygate AI services
    bind<AIService>() with singleton {
        // Built once, on first retrieval; both tagged services must resolve then, or Kodein
        // throws.
        AIServiceRouter(
            instance(tag = EXTERNAL_AI_SERVICE_TAG),
            instance(tag = PAYGATE_AI_SERVICE_TAG),
            apiKeysFetcher = instance(),
        )
    }


}
