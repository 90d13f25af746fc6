package ai.garrovio.enrichment.domain

import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import kotlinx.serialization.Serializable

/** An enrichment request as sent through the paygate. */
@Serializable
data class EnrichmentRequest(
    val metaRequest: EnrichmentMetaRequest,
)
