/*
 * Checks the two conversions between the app's AI types and the OpenAI Responses types.
 * toChatGPTRequest turns an aiRequest into a request, and messageToAIAnswer reads the answer text
 * out of a Response. Each test converts once and compares whole lists or config objects by
 * equality. So a change in how any field is mapped shows up as a mismatch in the expected objects.
 */
package ai.garrovio.cloud.services.ai

import ai.garrovio.ai.vendors.openai.domain.core.JsonSchema
import ai.garrovio.ai.vendors.openai.domain.core.Parameters
import ai.garrovio.ai.vendors.openai.domain.core.ResponseFormat
import ai.garrovio.ai.vendors.openai.domain.core.Schema
import ai.garrovio.ai.vendors.openai.domain.responses.FunctionToolCall
import ai.garrovio.ai.vendors.openai.domain.responses.OtherResponseOutput
import ai.garrovio.ai.vendors.openai.domain.responses.ReasoningConfig
import ai.garrovio.ai.vendors.openai.domain.responses.ReasoningEffort
import ai.garrovio.ai.vendors.openai.domain.responses.Response
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseInputText
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseMessage
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseOutputText
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseTool
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseToolChoiceConfig
import ai.garrovio.cloud.services.ai.chatgpt.domain.messageToAIAnswer
import ai.garrovio.cloud.services.ai.chatgpt.domain.toChatGPTRequest
import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import ai.garrovio.gpt.domain.AIRequestJsonSchema
import ai.garrovio.gpt.domain.AIRequestRole.ASSISTANT
import ai.garrovio.gpt.domain.AIRequestRole.SYSTEM
import ai.garrovio.gpt.domain.AIRequestRole.USER
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputSchema
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.gpt.domain.AIRequestTool
import ai.garrovio.gpt.domain.AIRequestToolType.WEB_SEARCH
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ChatGPTConversionTest {
    /**
     * A one-turn request shared by the tests; they derive variants with copy, so this value itself
     * is never changed.
     */
    private val hi = aiRequest(1, USER to "Hi")

    @Test
    fun `messages keep the conversation's turns in order, assistant text as output text`() {
        // Five turns go in and four messages are expected out: the USER to null turn is dropped.
        // The assistant turn becomes ResponseOutputText, while the system and user turns become
        // ResponseInputText.
        val request = aiRequest(1, SYSTEM to "S", USER to "U1", ASSISTANT to "A", USER to null, USER to "U2").toChatGPTRequest()
        assertEquals(
            listOf(
                ResponseMessage("system", listOf(ResponseInputText("S"))),
                ResponseMessage("user", listOf(ResponseInputText("U1"))),
                ResponseMessage("assistant", listOf(ResponseOutputText("A"))),
                ResponseMessage("user", listOf(ResponseInputText("U2"))),
            ),
            request.input.messages,
        )
    }

    @Test
    fun `tools, tool choice and reasoning effort`() {
        val parameters = buildJsonObject { put("type", JsonPrimitive("object")) }
        // The first is a function tool that keeps its parameters and description. The two
        // web-search tools differ only in search_context_size: 'HIGH' is expected as lowercase
        // 'high', while the unrecognised 'huge' yields a null context size instead of failing.
        val tools = listOf(
            AIRequestTool("lookup", parameters = parameters, description = "Finds"),
            AIRequestTool("web", WEB_SEARCH, properties = mapOf("search_context_size" to "HIGH")),
            AIRequestTool("web", WEB_SEARCH, properties = mapOf("search_context_size" to "huge")),
        )
        // toolChoiceName is given in mixed case as Web_Search_Preview and is still expected to
        // select the web-search choice, so the name match ignores case.
        val request = hi.copy(tools = tools, toolChoiceName = "Web_Search_Preview", reasoningEffort = IntensityMode.HIGH)
            .toChatGPTRequest()
        assertEquals(
            listOf(
                ResponseTool.ResponseFunctionTool("lookup", Parameters(parameters), "Finds"),
                ResponseTool.WebSearchPreview(ResponseTool.WebSearchContextSize("high")),
                ResponseTool.WebSearchPreview(null),
            ),
            request.tools,
        )
        assertEquals(ResponseToolChoiceConfig.webSearch(), request.toolChoice)
        // IntensityMode.HIGH is expected as the lowercase effort string 'high'.
        assertEquals(ReasoningConfig(ReasoningEffort("high")), request.reasoning)

        // A tool-choice name other than the web-search one becomes a function choice by that name.
        // IntensityMode.NONE leaves reasoning out, and with no tools the tools field is null
        // rather than an empty list.
        val plain = hi.copy(toolChoiceName = "lookup", reasoningEffort = IntensityMode.NONE).toChatGPTRequest()
        assertEquals(ResponseToolChoiceConfig.function("lookup"), plain.toolChoice)
        assertNull(plain.reasoning)
        assertNull(plain.tools)
        // Without any toolChoiceName, no tool choice is sent at all.
        assertNull(hi.toChatGPTRequest().toolChoice)
    }

    @Test
    fun `structured output picks the response format, text when none or no schema is given`() {
        val schema = buildJsonObject { put("type", JsonPrimitive("object")) }
        // Builds a request whose structured output has the given type and schema item, or none
        // when type is null. It returns the format from the request's text config, which is null
        // when either the text config or its format is unset.
        fun format(type: AIRequestStructuredOutputType?, item: AIRequestStructuredOutputSchema? = null) =
            hi.copy(structuredOutput = type?.let { AIRequestStructuredOutput(it, item) }).toChatGPTRequest().text?.format

        val item = AIRequestStructuredOutputSchema("answer", AIRequestJsonSchema(schema), "An answer", true)
        // Only JSON_SCHEMA with a schema item yields a JSON-schema format. The item's name,
        // schema, description and flag land in JsonSchema's name, description, schema and flag
        // slots.
        assertEquals(
            ResponseFormat.JsonSchemaResponseFormat(JsonSchema("answer", "An answer", Schema(schema), true)),
            format(AIRequestStructuredOutputType.JSON_SCHEMA, item),
        )
        // JSON_SCHEMA without a schema item falls back to plain text, as TEXT and a missing
        // structured output do below.
        assertEquals(ResponseFormat.TextResponseFormat, format(AIRequestStructuredOutputType.JSON_SCHEMA))
        assertEquals(ResponseFormat.JsonObjectResponseFormat, format(AIRequestStructuredOutputType.JSON_OBJECT))
        assertEquals(ResponseFormat.TextResponseFormat, format(AIRequestStructuredOutputType.TEXT))
        assertEquals(ResponseFormat.TextResponseFormat, format(null))
        // AUTO is the only type here that leaves the format unset.
        assertNull(format(AIRequestStructuredOutputType.AUTO))
    }

    @Test
    fun `the answer is the first message's output text, else the first function call's arguments`() {
        val message = ResponseMessage("assistant", listOf(ResponseOutputText("Hello")))
        // An unrelated item and a function call come before the message, yet the message's output
        // text wins. So messages are looked for before function calls, not simply in list order.
        assertEquals("Hello", Response(listOf(OtherResponseOutput, FunctionToolCall("{}"), message)).messageToAIAnswer().text)
        // With no message present, the first function call's arguments string, here '{}', becomes
        // the answer.
        assertEquals("{}", Response(listOf(OtherResponseOutput, FunctionToolCall("{}"))).messageToAIAnswer().text)
        // A message whose content is input text rather than output text gives no answer.
        assertNull(Response(listOf(ResponseMessage("assistant", listOf(ResponseInputText("x"))))).messageToAIAnswer().text)
        // An empty output list gives a null text instead of an exception.
        assertNull(Response(emptyList()).messageToAIAnswer().text)
    }
}
