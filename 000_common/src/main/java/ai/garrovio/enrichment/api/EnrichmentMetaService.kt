package ai.garrovio.enrichment.api

import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaResponse

/** Asks an enrichment provider for meta data, such as suggestions for a query parameter. */
interface EnrichmentMetaService {
    suspend fun autocomplete(request: EnrichmentMetaRequest): EnrichmentMetaResponse
}
