/*
 * Wraps one enrichment response as a serializable response type.
 */
package ai.garrovio.cloud.services.enrichment.api

import ai.garrovio.enrichment.domain.EnrichmentResponse
import kotlinx.serialization.Serializable

/**
 * The kotlinx serializer writes it under the field name response.
 */
@Serializable
data class PaygateEnrichmentCommonResponse(
    val response: EnrichmentResponse
) : PaygateEnrichmentResponse()
