package ai.garrovio.types.api.exceptions.gpt

/** A failed AI request, as the caller sees it. */
class AIException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        fun failToExecute(message: String) = AIException(message)

        fun failParseResponse(cause: Throwable) = AIException("Unrecognized AI response", cause)

        fun commonError() = AIException("AI service error")
    }
}
