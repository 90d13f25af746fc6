/*
 * Wraps one AIRequest as a serializable case of the sealed PaygateAIRequest hierarchy.
 */
package ai.garrovio.cloud.services.ai.api

import ai.garrovio.gpt.domain.AIRequest
import kotlinx.serialization.Serializable

@Serializable
data class PaygateAICommonRequest(
    val request: AIRequest,
): PaygateAIRequest()
