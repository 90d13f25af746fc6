/*
 * Pairs an AI answer with its usage, which defaults to empty.
 */
package ai.garrovio.cloud.services.ai.chatgpt.domain

import ai.garrovio.gpt.domain.AIAnswer

public data class AIAnswerWithUsage(
  val answer: AIAnswer,
  val usage: ChatGPTUsage = ChatGPTUsage.empty,
)
