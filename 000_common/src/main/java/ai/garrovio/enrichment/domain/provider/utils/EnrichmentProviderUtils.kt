package ai.garrovio.enrichment.domain.provider.utils

import ai.garrovio.enrichment.domain.provider.EnrichmentProvider

/** Looks up providers among the definitions it is given. */
class EnrichmentProviderUtils(
    private val providers: List<EnrichmentProvider>,
) {
    fun getEnrichmentProvider(id: String): EnrichmentProvider? =
        providers.firstOrNull { it.id == id }
}
