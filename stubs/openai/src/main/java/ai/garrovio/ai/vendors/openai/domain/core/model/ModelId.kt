// Stands in for the vendored OpenAI client's model id.
package ai.garrovio.ai.vendors.openai.domain.core.model

import kotlinx.serialization.Serializable

/** A model's name, e.g. "gpt-4o". */
@Serializable
@JvmInline
value class ModelId(val id: String)
