/*
 * Translates the vendor-neutral AIRequest into a Responses API ResponseRequest by filling the
 * responseRequest builder one field at a time. The entry point is toChatGPTRequest. It hands
 * messages, reasoning effort, tools and structured output to private helpers, and each helper
 * returns the matching request piece or null. The web search tool name is read once when the
 * file's top-level values initialize, and a requested tool choice name is compared against it.
 */
package ai.garrovio.cloud.services.ai.chatgpt.domain

import ai.garrovio.ai.vendors.openai.domain.core.JsonSchema
import ai.garrovio.ai.vendors.openai.domain.core.Parameters
import ai.garrovio.ai.vendors.openai.domain.core.ResponseFormat
import ai.garrovio.ai.vendors.openai.domain.core.Role
import ai.garrovio.ai.vendors.openai.domain.core.Schema
import ai.garrovio.ai.vendors.openai.domain.core.model.ModelId
import ai.garrovio.ai.vendors.openai.domain.responses.ReasoningConfig
import ai.garrovio.ai.vendors.openai.domain.responses.ReasoningEffort
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseContent
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseInput
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseInputText
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseMessage
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseOutputText
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseRequest
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseTextConfig
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseTool
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseToolChoiceConfig
import ai.garrovio.ai.vendors.openai.domain.responses.responseRequest
import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.gpt.domain.AIRequestTool
import ai.garrovio.gpt.domain.AIRequestToolType

/**
 * The cast throws ClassCastException during initialization if webSearch() returns a subtype other
 * than Named.
 */
private val webSearchName = ResponseToolChoiceConfig.webSearch().let { config ->
    (config as ResponseToolChoiceConfig.Named).type
}

/**
 * Converts the common request model into a ChatGPT Responses API request.
 *
 * @return the ChatGPT Responses API request.
 */
fun AIRequest.toChatGPTRequest(): ResponseRequest = responseRequest {
    model = ModelId(this@toChatGPTRequest.model)
    input = ResponseInput.from(buildRequestMessages(this@toChatGPTRequest.messages))
    maxOutputTokens = this@toChatGPTRequest.maxTokens
    temperature = this@toChatGPTRequest.temperature
    topP = this@toChatGPTRequest.topP
    // Reasoning is left null unless the effort maps to low, medium or high.
    reasoning = buildReasoningConfig(this@toChatGPTRequest.reasoningEffort)
    // A null tool list stays null rather than becoming an empty list.
    tools = buildAiTools(this@toChatGPTRequest.tools)
    // The format falls back to plain text when there is no structured output, or when a
    // JSON_SCHEMA output has no schema, so text is always set.
    text = ResponseTextConfig(format = this@toChatGPTRequest.structuredOutput?.toResponseFormat() ?: ResponseFormat.TextResponseFormat)
    // Only the web search name is matched case-insensitively. For example, "WEB_SEARCH_PREVIEW" in
    // any casing selects the built-in tool if it equals webSearchName ignoring case. Any other
    // name is passed through verbatim as a function choice, and a null name leaves toolChoice
    // unset.
    this@toChatGPTRequest.toolChoiceName?.let { toolChoiceName ->
        if (toolChoiceName.equals(webSearchName, ignoreCase = true)) {
            toolChoice = ResponseToolChoiceConfig.webSearch()
        } else {
            toolChoice = ResponseToolChoiceConfig.function(toolChoiceName)
        }
    }
}

private fun buildReasoningConfig(reasoningEffort: IntensityMode?): ReasoningConfig? {
    // Matches on the enum constant's name, lowercased. A constant named HIGH becomes "high" and is
    // kept, while any other name returns null, so the request carries no reasoning block.
    val requestReasoningEffort = reasoningEffort
        ?.name
        ?.lowercase()
        ?.takeIf { effort -> effort == "low" || effort == "medium" || effort == "high" }
        ?: return null
    return ReasoningConfig(effort = ReasoningEffort(requestReasoningEffort))
}

/**
 * Each message becomes its own ResponseMessage, in the conversation's order. For example, system,
 * user, assistant, user yields four messages.
 */
private fun buildRequestMessages(messages: List<AIRequestChatMessage>): List<ResponseMessage> {
    return messages
        .filter {
            // Messages with null content are dropped, so the result can be shorter than the input
            // and the requireNotNull below cannot fail.
            it.content != null
        }
        .map { message ->
            val text = requireNotNull(message.content)
            // Assistant turns are earlier model output, so they are sent as output text. Every
            // other role is sent as input text.
            val content: ResponseContent = if (message.role == AIRequestRole.ASSISTANT) {
                ResponseOutputText(text)
            } else {
                ResponseInputText(text)
            }
            ResponseMessage(
                role = message.role.toChatGPTRole().value,
                content = listOf(content),
            )
        }
}

/**
 * Tool order is preserved. Null input returns null, and an empty list yields an empty ArrayList.
 */
private fun buildAiTools(tools: List<AIRequestTool>?): ArrayList<ResponseTool>? {
    return tools?.mapTo(ArrayList()) {
        when (it.type) {
            AIRequestToolType.DEFAULT -> ResponseTool.ResponseFunctionTool(
                it.name,
                Parameters(it.parameters),
                it.description,
            )
            // Values other than low, medium or high, in any case, leave the size unset.
            AIRequestToolType.WEB_SEARCH -> ResponseTool.WebSearchPreview(
                searchContextSize = it.properties["search_context_size"]
                    ?.lowercase()
                    ?.takeIf { textSize -> textSize == "low" || textSize == "medium" || textSize == "high" }
                    ?.let { size -> ResponseTool.WebSearchContextSize(size) },
            )
        }
    }
}

private fun AIRequestStructuredOutput.toResponseFormat(): ResponseFormat {
    return when (outputType) {
        AIRequestStructuredOutputType.JSON_SCHEMA -> {
            // A JSON_SCHEMA request without a schema degrades to plain text instead of failing.
            val item = schema ?: return ResponseFormat.TextResponseFormat
            ResponseFormat.JsonSchemaResponseFormat(
                JsonSchema(
                    name = item.name,
                    description = item.description,
                    schema = Schema(item.schema.schema),
                    strict = item.strict,
                )
            )
        }
        AIRequestStructuredOutputType.JSON_OBJECT -> ResponseFormat.JsonObjectResponseFormat
        AIRequestStructuredOutputType.AUTO -> ResponseFormat.AutoResponseFormat
        AIRequestStructuredOutputType.TEXT -> ResponseFormat.TextResponseFormat
    }
}

/**
 * The when is exhaustive, so adding an AIRequestRole constant breaks compilation until it is
 * mapped here.
 */
private fun AIRequestRole.toChatGPTRole(): Role {
    return when (this) {
        AIRequestRole.SYSTEM -> Role.System
        AIRequestRole.USER -> Role.User
        AIRequestRole.ASSISTANT -> Role.Assistant
        AIRequestRole.FUNCTION -> Role.Function
        AIRequestRole.TOOL -> Role.Tool
    }
}
