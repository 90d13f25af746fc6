package ai.garrovio.tools.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Decodes this JSON text with [json]; null when it is not valid JSON for [serializer]. */
fun <T> String.safeDecode(json: Json, serializer: KSerializer<T>): T? =
    try {
        json.decodeFromString(serializer, this)
    } catch (e: IllegalArgumentException) {
        null
    }
