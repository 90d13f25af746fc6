package ai.garrovio.enrichment.domain.provider.meta

import kotlinx.serialization.Serializable

/** The provider's raw answer; empty when the provider refused the request. */
@Serializable
data class EnrichmentMetaResponse(
    val rawText: String,
)
