package ai.garrovio.enrichment.provider

import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey

/** Handed in by the library's caller: gives the enrichment API keys it holds. */
interface EnrichmentApiKeysFetcher {
    /** The key with id [keyId], or null when there is none. */
    suspend fun getApiKeyByKeyId(keyId: String): EnrichmentApiKey?
}
