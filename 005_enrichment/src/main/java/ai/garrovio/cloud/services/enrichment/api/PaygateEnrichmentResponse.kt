package ai.garrovio.cloud.services.enrichment.api

import kotlinx.serialization.Serializable

/**
 * Types which implement PaygateEnrichmentResponse are top-level enrichment response types.
 */
@Serializable
sealed class PaygateEnrichmentResponse
