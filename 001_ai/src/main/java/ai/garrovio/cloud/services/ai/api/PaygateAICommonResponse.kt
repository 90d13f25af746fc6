/*
 * Wraps one AIAnswer as a serializable case of the sealed PaygateAIResponse hierarchy.
 */
package ai.garrovio.cloud.services.ai.api

import ai.garrovio.gpt.domain.AIAnswer
import kotlinx.serialization.Serializable

@Serializable
data class PaygateAICommonResponse(
    val response: AIAnswer
): PaygateAIResponse()
