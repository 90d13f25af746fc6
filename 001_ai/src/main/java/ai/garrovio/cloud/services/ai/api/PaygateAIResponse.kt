/*
 * Sealed serializable base for response variants, which kotlinx encodes with a type tag when
 * serialized through this base type.
 */
package ai.garrovio.cloud.services.ai.api

import kotlinx.serialization.Serializable

@Serializable
sealed class PaygateAIResponse
