package ai.garrovio.gpt.domain

import kotlinx.serialization.Serializable

/** The model's answer: its message text or a tool call's arguments; null when it gave neither. */
@Serializable
data class AIAnswer(val text: String?)
