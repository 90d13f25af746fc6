/*
 * Token counts for one response, copied from a vendor usage record, where -1 marks a count that
 * was not supplied.
 */
package ai.garrovio.cloud.services.ai.chatgpt.domain

import ai.garrovio.ai.vendors.openai.domain.responses.ResponseUsage

data class ChatGPTUsage(
    val promptTokens: Int = -1,
    val completionTokens: Int = -1,
    val totalTokens: Int = -1,
) {
    /**
     * totalTokens is not checked here, so prompt and completion counts alone decide whether usage
     * was provided.
     */
    fun notProvided() =
        promptTokens == -1 || completionTokens == -1

    companion object {
        val empty = ChatGPTUsage()

        /**
         * A null usage maps to the shared empty instance, whose notProvided() returns true.
         */
        fun fromUsage(usage: ResponseUsage?): ChatGPTUsage =
            if (usage == null) empty
            else ChatGPTUsage(
                usage.inputTokens,
                usage.outputTokens,
                usage.totalTokens
            )
    }
}
