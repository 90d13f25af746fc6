package ai.garrovio.enrichment.domain.provider.meta

import kotlinx.serialization.Serializable

/** Asks for suggestions for [query], typed in [parameterId] of [queryId], with the user's key. */
@Serializable
data class EnrichmentMetaRequest(
    val enrichmentApiKeyId: String,
    val queryId: String,
    val parameterId: String,
    val query: String,
)
