// Stands in for the vendored OpenAI client's Responses API request: POST {host}responses.
package ai.garrovio.ai.vendors.openai.domain.responses

import ai.garrovio.ai.vendors.openai.domain.core.Parameters
import ai.garrovio.ai.vendors.openai.domain.core.ResponseFormat
import ai.garrovio.ai.vendors.openai.domain.core.model.ModelId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class ResponseRequest(
    val model: ModelId,
    val input: ResponseInput,
    @SerialName("max_output_tokens") val maxOutputTokens: Int? = null,
    val temperature: Double? = null,
    @SerialName("top_p") val topP: Double? = null,
    val reasoning: ReasoningConfig? = null,
    val tools: List<ResponseTool>? = null,
    val text: ResponseTextConfig? = null,
    @SerialName("tool_choice") val toolChoice: ResponseToolChoiceConfig? = null,
)

class ResponseRequestBuilder {
    var model: ModelId? = null
    var input: ResponseInput? = null
    var maxOutputTokens: Int? = null
    var temperature: Double? = null
    var topP: Double? = null
    var reasoning: ReasoningConfig? = null
    var tools: List<ResponseTool>? = null
    var text: ResponseTextConfig? = null
    var toolChoice: ResponseToolChoiceConfig? = null

    fun build() = ResponseRequest(
        model = requireNotNull(model) { "model is required" },
        input = requireNotNull(input) { "input is required" },
        maxOutputTokens = maxOutputTokens,
        temperature = temperature,
        topP = topP,
        reasoning = reasoning,
        tools = tools,
        // The auto format is the API's default: it is sent as no format at all.
        text = text?.takeUnless { it.format == ResponseFormat.AutoResponseFormat },
        toolChoice = toolChoice,
    )
}

fun responseRequest(block: ResponseRequestBuilder.() -> Unit): ResponseRequest =
    ResponseRequestBuilder().apply(block).build()

/** The request's input: a list of messages. */
@Serializable
@JvmInline
value class ResponseInput(val messages: List<ResponseMessage>) {
    companion object {
        fun from(messages: List<ResponseMessage>) = ResponseInput(messages)
    }
}

/** A message's content part. */
@Serializable
sealed interface ResponseContent

@Serializable
@SerialName("input_text")
data class ResponseInputText(val text: String) : ResponseContent

@Serializable
@SerialName("output_text")
data class ResponseOutputText(val text: String) : ResponseContent

@Serializable
data class ReasoningConfig(val effort: ReasoningEffort)

/** "low", "medium" or "high". */
@Serializable
@JvmInline
value class ReasoningEffort(val value: String)

@Serializable
data class ResponseTextConfig(val format: ResponseFormat)

@Serializable
sealed interface ResponseTool {
    @Serializable
    @SerialName("function")
    data class ResponseFunctionTool(
        val name: String,
        val parameters: Parameters,
        val description: String? = null,
    ) : ResponseTool

    @Serializable
    @SerialName("web_search_preview")
    data class WebSearchPreview(
        @SerialName("search_context_size") val searchContextSize: WebSearchContextSize? = null,
    ) : ResponseTool

    /** "low", "medium" or "high". */
    @Serializable
    @JvmInline
    value class WebSearchContextSize(val value: String)
}

/** The `tool_choice` object: a built-in tool by its type, or a function by its name. */
@Serializable(with = ResponseToolChoiceSerializer::class)
sealed interface ResponseToolChoiceConfig {
    @Serializable
    data class Named(val type: String) : ResponseToolChoiceConfig

    @Serializable
    data class Function(val name: String, val type: String = "function") : ResponseToolChoiceConfig

    companion object {
        fun webSearch(): ResponseToolChoiceConfig = Named("web_search_preview")

        fun function(name: String): ResponseToolChoiceConfig = Function(name)
    }
}

// Both choices carry their own "type", so they are written without a class discriminator.
object ResponseToolChoiceSerializer :
    JsonContentPolymorphicSerializer<ResponseToolChoiceConfig>(ResponseToolChoiceConfig::class) {
    override fun selectDeserializer(element: JsonElement) =
        if (element.jsonObject["type"]?.jsonPrimitive?.content == "function") ResponseToolChoiceConfig.Function.serializer()
        else ResponseToolChoiceConfig.Named.serializer()
}
