/*
 * Wraps one enrichment request as a serializable request type.
 */
package ai.garrovio.cloud.services.enrichment.api

import ai.garrovio.enrichment.domain.EnrichmentRequest
import kotlinx.serialization.Serializable

/**
 * The kotlinx serializer writes it under the field name request.
 */
@Serializable
data class PaygateEnrichmentCommonRequest(
    val request: EnrichmentRequest
) : PaygateEnrichmentRequest()
