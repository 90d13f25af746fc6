/*
 * Serializable reply carrying a list of enrichment API keys.
 */
package ai.garrovio.cloud.services.enrichment.api

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import kotlinx.serialization.Serializable

/**
 * The kotlinx serializer writes the list under the name apiKeys.
 */
@Serializable
data class PaygateEnrichmentApiKeysResponse(
    val apiKeys: List<EnrichmentApiKey>
) : PaygateEnrichmentResponse()
