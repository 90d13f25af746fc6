/*
 * Turns a vendor response into an AIAnswer by picking one output item and taking its text. A
 * message anywhere in the output wins over a function call. A function call yields its raw
 * arguments, and a message yields the text of its first content part. When nothing matches, the
 * AIAnswer is built with null.
 */
package ai.garrovio.cloud.services.ai.chatgpt.domain

import ai.garrovio.ai.vendors.openai.domain.responses.FunctionToolCall
import ai.garrovio.ai.vendors.openai.domain.responses.Response
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseMessage
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseOutput
import ai.garrovio.ai.vendors.openai.domain.responses.ResponseOutputText
import ai.garrovio.gpt.domain.AIAnswer

fun Response.messageToAIAnswer() =
    AIAnswer(getFirstMessageText(output))

// Prefers the first message output, falling back to the first function call.
private fun getFirstMessageText(output: List<ResponseOutput>) =
    (output.firstOrNull { it is ResponseMessage }
        ?: output.firstOrNull { it is FunctionToolCall })?.let {
        // For output [FunctionToolCall, ResponseMessage], the message is picked. If its first
        // content part is not ResponseOutputText, the result is null and the function call is not
        // tried.
        when (it) {
            is FunctionToolCall ->
                it.arguments

            is ResponseMessage ->
                (it.content.firstOrNull() as? ResponseOutputText)?.text

            else ->
                null
        }
    }
