@file:JvmName("ChatGPTConfigKt")

package ai.garrovio.cloud.services.ai.chatgpt.domain

const val TABULA_CHAT_GPT = "tabula-chat-gpt"

const val TOMAT_CHAT_GPT = "tomat-chat-gpt"
