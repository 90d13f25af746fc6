// Stands in for the vendored OpenAI client's shared types: roles, JSON schemas, response formats.
package ai.garrovio.ai.vendors.openai.domain.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A message author's role, as the API names it. */
@JvmInline
value class Role(val value: String) {
    companion object {
        val System = Role("system")
        val User = Role("user")
        val Assistant = Role("assistant")
        val Function = Role("function")
        val Tool = Role("tool")
    }
}

/** A function tool's parameters, as a JSON schema. */
@Serializable
@JvmInline
value class Parameters(val schema: JsonElement)

/** A JSON schema, sent as is. */
@Serializable
@JvmInline
value class Schema(val schema: JsonElement)

/** A named JSON schema the answer must follow. */
data class JsonSchema(
    val name: String,
    val description: String? = null,
    val schema: Schema,
    val strict: Boolean? = null,
)

/** The `text.format` of a Responses request. */
@Serializable
sealed interface ResponseFormat {
    @Serializable
    @SerialName("text")
    data object TextResponseFormat : ResponseFormat

    @Serializable
    @SerialName("json_object")
    data object JsonObjectResponseFormat : ResponseFormat

    /** The API's default; the request builder sends no format for it. */
    @Serializable
    @SerialName("auto")
    data object AutoResponseFormat : ResponseFormat

    /** The Responses API takes the schema's fields beside the type. */
    @Serializable
    @SerialName("json_schema")
    data class JsonSchemaResponseFormat(
        val name: String,
        val description: String? = null,
        val schema: Schema,
        val strict: Boolean? = null,
    ) : ResponseFormat {
        constructor(jsonSchema: JsonSchema) : this(jsonSchema.name, jsonSchema.description, jsonSchema.schema, jsonSchema.strict)
    }
}
