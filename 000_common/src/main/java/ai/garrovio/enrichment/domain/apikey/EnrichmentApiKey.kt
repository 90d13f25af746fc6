package ai.garrovio.enrichment.domain.apikey

import kotlinx.serialization.Serializable

/** The API key [key] a user holds for the provider [enrichmentProviderId]. */
@Serializable
data class EnrichmentApiKey(
    val id: String,
    val enrichmentProviderId: String,
    val key: String,
)
