package ai.garrovio.enrichment.domain.provider

import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaPath
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaQuery

/**
 * An enrichment provider's definition: the API at [baseUrl], how it takes its key and the meta
 * queries it answers.
 */
data class EnrichmentProvider(
    val id: String,
    val baseUrl: String,
    val apiKeyParameters: EnrichmentApiKeyParameters,
    val metaQueries: List<EnrichmentMetaQuery>,
) {
    /** The meta query for [parameterId] of [queryId], its path expression joined to [baseUrl]. */
    fun findEnrichmentMetaQuery(queryId: String, parameterId: String): EnrichmentMetaQuery? =
        metaQueries.firstOrNull { it.queryId == queryId && it.parameterId == parameterId }?.let {
            val expression = baseUrl.removeSuffix("/") + "/" + it.path.expression.removePrefix("/")
            it.copy(path = EnrichmentMetaPath(expression))
        }
}
