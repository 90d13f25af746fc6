package ai.garrovio.gpt.domain

import ai.garrovio.core.api.service.key.ServiceApiKeyId
import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** One request to an AI model, paid for with the API key [apiKeyId] names. */
@Serializable
data class AIRequest(
    val apiKeyId: ServiceApiKeyId,
    val requestId: String,
    val model: String,
    val messages: List<AIRequestChatMessage>,
    val maxTokens: Int? = null,
    val temperature: Double? = null,
    val topP: Double? = null,
    val reasoningEffort: IntensityMode? = null,
    val tools: List<AIRequestTool>? = null,
    val structuredOutput: AIRequestStructuredOutput? = null,
    /** Name of the tool the model must call, if any. */
    val toolChoiceName: String? = null,
)

@Serializable
data class AIRequestChatMessage(
    val role: AIRequestRole,
    val content: String?,
)

@Serializable
enum class AIRequestRole { SYSTEM, USER, ASSISTANT, FUNCTION, TOOL }

/** A tool the model may call: a function with JSON-schema [parameters], or web search tuned by [properties]. */
@Serializable
data class AIRequestTool(
    val name: String,
    val type: AIRequestToolType = AIRequestToolType.DEFAULT,
    val description: String? = null,
    val parameters: JsonObject = JsonObject(emptyMap()),
    val properties: Map<String, String> = emptyMap(),
)

@Serializable
enum class AIRequestToolType { DEFAULT, WEB_SEARCH }

/** The form of the answer; [schema] is read for [AIRequestStructuredOutputType.JSON_SCHEMA]. */
@Serializable
data class AIRequestStructuredOutput(
    val outputType: AIRequestStructuredOutputType,
    val schema: AIRequestStructuredOutputSchema? = null,
)

@Serializable
enum class AIRequestStructuredOutputType { JSON_SCHEMA, JSON_OBJECT, AUTO, TEXT }

@Serializable
data class AIRequestStructuredOutputSchema(
    val name: String,
    val schema: AIRequestJsonSchema,
    val description: String? = null,
    val strict: Boolean? = null,
)

@Serializable
data class AIRequestJsonSchema(val schema: JsonObject)
