package ai.garrovio.core.api

import ai.garrovio.core.api.service.key.ApiKeyFetcherService

/** A service answering requests of type [R] with [A]. */
interface RoutedService<R, A> {
    suspend fun request(request: R): A
}

/**
 * Sends each request to [localService] when its API key has a value, else to [paygateService],
 * which pays for it with the product's own key.
 */
abstract class ServiceRouter<R, A, S : RoutedService<R, A>>(
    private val localService: S,
    private val paygateService: S,
    private val apiKeysFetcher: ApiKeyFetcherService,
) : RoutedService<R, A> {
    abstract fun getApiKeyId(request: R): Int

    override suspend fun request(request: R): A {
        val apiKey = apiKeysFetcher.getApiKey(getApiKeyId(request))
        return if (apiKey.isEmpty()) paygateService.request(request) else localService.request(request)
    }
}
