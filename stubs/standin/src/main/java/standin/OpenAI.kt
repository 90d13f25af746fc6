// Stand-in for OpenAI's Responses API (POST /v1/responses). No model can be had here: the answer
// is computed from the request. A message lists the input texts per message ("role: texts"); when
// tool_choice names a function, a function_call whose JSON arguments fill the function's parameter
// schema from the last user text; a json_schema or json_object format gets JSON text the same way.
// Usage counts words. The organizations it knows come from openai.json.
package standin

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.atomic.AtomicInteger

fun Route.openAI(data: StandinData) {
    val organizations = Json.parseToJsonElement(data.text("openai.json")).jsonObject["organizations"]!!
        .jsonArray.map { it.jsonPrimitive.content }.toSet()
    val ids = AtomicInteger()
    post("/v1/responses") {
        val token = call.request.headers[HttpHeaders.Authorization]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        // Any non-blank bearer token is accepted, while OpenAI answers a key it does not know with
        // 401.
        if (token.isNullOrBlank()) {
            return@post call.openAIError(HttpStatusCode.Unauthorized, "You didn't provide an API key.")
        }
        val organization = call.request.headers["OpenAI-Organization"]
        if (organization != null && organization !in organizations) {
            return@post call.openAIError(HttpStatusCode.Unauthorized, "No such organization: $organization.")
        }
        val request = Json.parseToJsonElement(call.receiveText()).jsonObject
        // Any model name is accepted and echoed back, while OpenAI answers an unknown model with
        // an error.
        val model = request["model"]?.jsonPrimitive?.content
            ?: return@post call.openAIError(HttpStatusCode.BadRequest, "Missing required parameter: 'model'.")
        // (role, texts) per input message; a plain string input is one user message.
        val messages = when (val input = request["input"]) {
            is JsonPrimitive -> listOf("user" to listOf(input.content))
            is JsonArray -> input.map { item ->
                val content = item.jsonObject["content"]
                // Each input item needs a role and text content here, so items the Responses API
                // accepts without them, such as function_call_output, fail with an exception
                // instead of getting a response.
                item.jsonObject["role"]!!.jsonPrimitive.content to
                    if (content is JsonArray) content.map { it.jsonObject["text"]!!.jsonPrimitive.content }
                    else listOf(content!!.jsonPrimitive.content)
            }
            else -> return@post call.openAIError(HttpStatusCode.BadRequest, "Missing required parameter: 'input'.")
        }
        val userText = messages.lastOrNull { it.first == "user" }?.second?.joinToString(" ") ?: ""
        val id = ids.incrementAndGet()
        val output = mutableListOf<JsonElement>()
        if (request["reasoning"] is JsonObject) {
            output += buildJsonObject { put("type", "reasoning"); put("id", "rs_$id"); put("summary", JsonArray(emptyList())) }
        }
        val choice = (request["tool_choice"] as? JsonObject)?.takeIf { it["type"]?.jsonPrimitive?.content == "function" }
        val answer: String
        if (choice != null) {
            val name = choice["name"]!!.jsonPrimitive.content
            val tool = request["tools"]?.jsonArray?.map { it.jsonObject }
                ?.firstOrNull { it["type"]?.jsonPrimitive?.content == "function" && it["name"]?.jsonPrimitive?.content == name }
                ?: return@post call.openAIError(HttpStatusCode.BadRequest, "Tool choice 'function' not found in 'tools' parameter.")
            answer = valueFor(tool["parameters"] as? JsonObject, userText).toString()
            output += buildJsonObject {
                put("type", "function_call"); put("id", "fc_$id"); put("call_id", "call_$id")
                put("name", name); put("arguments", answer); put("status", "completed")
            }
        } else {
            val format = (request["text"] as? JsonObject)?.get("format") as? JsonObject
            answer = when (format?.get("type")?.jsonPrimitive?.content) {
                "json_schema" -> valueFor(format["schema"] as? JsonObject, userText).toString()
                "json_object" -> buildJsonObject { put("text", userText) }.toString()
                else -> messages.joinToString("\n") { (role, texts) -> "$role: ${texts.joinToString(" ")}" }
            }
            output += buildJsonObject {
                put("type", "message"); put("id", "msg_$id"); put("status", "completed"); put("role", "assistant")
                put("content", JsonArray(listOf(buildJsonObject {
                    put("type", "output_text"); put("text", answer); put("annotations", JsonArray(emptyList()))
                })))
            }
        }
        val inputTokens = messages.sumOf { (_, texts) -> texts.sumOf { words(it) } }
        val outputTokens = words(answer)
        call.json(buildJsonObject {
            put("id", "resp_$id"); put("object", "response"); put("created_at", System.currentTimeMillis() / 1000)
            put("status", "completed"); put("model", model); put("output", JsonArray(output))
            put("usage", buildJsonObject {
                put("input_tokens", inputTokens); put("output_tokens", outputTokens); put("total_tokens", inputTokens + outputTokens)
            })
        })
    }
}

private suspend fun ApplicationCall.openAIError(status: HttpStatusCode, message: String) =
    json(buildJsonObject {
        put("error", buildJsonObject {
            put("message", message); put("type", "invalid_request_error"); put("param", JsonNull); put("code", JsonNull)
        })
    }, status)

private fun words(text: String) = text.split(Regex("\\s+")).count { it.isNotEmpty() }

/** A value of JSON [schema]'s type built from [text]: strings are the text, numbers its word count. */
private fun valueFor(schema: JsonObject?, text: String): JsonElement =
    when (schema?.get("type")?.jsonPrimitive?.content) {
        "object" -> JsonObject((schema["properties"] as? JsonObject).orEmpty().mapValues { valueFor(it.value as? JsonObject, text) })
        "array" -> JsonArray(listOf(valueFor(schema["items"] as? JsonObject, text)))
        "integer", "number" -> JsonPrimitive(words(text))
        "boolean" -> JsonPrimitive(text.isNotBlank())
        else -> JsonPrimitive(text)
    }
