// Stands in for the vendored OpenAI client's exception: a failed call to the OpenAI API.
package ai.garrovio.ai.vendors.openai.domain.exception

/** The API answered with an error; [message] is the API's own error message. */
class OpenAIException(message: String?) : RuntimeException(message)
