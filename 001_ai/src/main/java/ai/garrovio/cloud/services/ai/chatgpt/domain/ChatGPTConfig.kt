/*
 * Serializable settings holding a token, organization and rerun limit, with two string constants
 * kept alongside.
 */
package ai.garrovio.cloud.services.ai.chatgpt.domain

import kotlinx.serialization.Serializable

@Serializable
data class ChatGPTConfig(
    val token: String = "",
    val organization: String = "",
    val maxNumberOfAttemptedReruns: Int = 0,
) {
    /**
     * Only the token decides emptiness, so a blank token makes the config empty whatever else is
     * set.
     */
    fun isEmpty() = token.isBlank()

    companion object {
        fun empty() = ChatGPTConfig()
    }
}

const val TABULA_CHAT_GPT = "tabula-chat-gpt"

const val TOMAT_CHAT_GPT = "tomat-chat-gpt"
