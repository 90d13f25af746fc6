package ai.garrovio.enrichment.domain

import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaResponse
import kotlinx.serialization.Serializable

/** The answer to an [EnrichmentRequest]. */
@Serializable
data class EnrichmentResponse(
    val metaResponse: EnrichmentMetaResponse,
)
