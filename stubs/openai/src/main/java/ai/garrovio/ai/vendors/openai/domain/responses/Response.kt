// Stands in for the vendored OpenAI client's Responses API answer.
package ai.garrovio.ai.vendors.openai.domain.responses

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Response(
    val output: List<ResponseOutput> = emptyList(),
    val usage: ResponseUsage? = null,
)

/** An item of a response's output, told apart by its "type". */
@Serializable
sealed interface ResponseOutput

/** A message: an output item, and also an input item of a request. */
@Serializable
@SerialName("message")
data class ResponseMessage(
    val role: String,
    val content: List<ResponseContent>,
) : ResponseOutput

@Serializable
@SerialName("function_call")
data class FunctionToolCall(
    /** The call's arguments as JSON text. */
    val arguments: String,
) : ResponseOutput

/** Any other output item (reasoning, a web search call, ...). */
@Serializable
data object OtherResponseOutput : ResponseOutput

@Serializable
data class ResponseUsage(
    @SerialName("input_tokens") val inputTokens: Int,
    @SerialName("output_tokens") val outputTokens: Int,
    @SerialName("total_tokens") val totalTokens: Int,
)
