package ai.garrovio.core.api.service.key

import kotlinx.serialization.Serializable

/** Looks up the user's API keys by id; the caller provides it. */
interface ApiKeyFetcherService {
    /** The key stored under [id], or an empty key when there is none. */
    suspend fun getApiKey(id: Int): ServiceApiKey
}

/** An API key with its [meta] data (e.g. "organization"). */
data class ServiceApiKey(
    val key: String,
    val meta: Map<String, Any> = emptyMap(),
) {
    fun isEmpty() = key.isBlank()
}

@Serializable
data class ServiceApiKeyId(val id: Int)
