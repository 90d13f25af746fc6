package ai.garrovio.cloud.services.enrichment.api

import kotlinx.serialization.Serializable

/**
 * Top level enrichment request; the concrete request types are its sealed subclasses.
 */
@Serializable
sealed class PaygateEnrichmentRequest
