/*
 * Runs ExternalEnrichmentMetaService.autocomplete against a local standin server. It uses two
 * providers: one takes the API key as a query parameter and the query in the path, the other takes
 * the key as a header and the query in a JSON body. The key list holds a working key for each
 * provider, a key the server refuses and a key whose provider doesn't exist. The DI graph imports
 * the app's enrichment HTTP client module and binds an in-memory key fetcher and the provider
 * list. It also checks the header order of EnrichmentApiRequestFactory and JSON round trips of the
 * paygate enrichment types.
 */
package ai.garrovio.cloud.services.enrichment

import ai.garrovio.cloud.services.enrichment.api.PaygateEnrichmentApiKeysResponse
import ai.garrovio.cloud.services.enrichment.api.PaygateEnrichmentCommonRequest
import ai.garrovio.cloud.services.enrichment.api.PaygateEnrichmentCommonResponse
import ai.garrovio.cloud.services.enrichment.api.PaygateEnrichmentRequest
import ai.garrovio.cloud.services.enrichment.api.PaygateEnrichmentResponse
import ai.garrovio.cloud.services.enrichment.external.APP_ENRICHMENT_HTTP_CLIENT_TAG
import ai.garrovio.cloud.services.enrichment.external.EnrichmentApiRequestFactory
import ai.garrovio.cloud.services.enrichment.external.appEnrichmentHttpClientModule
import ai.garrovio.cloud.services.enrichment.external.meta.ExternalEnrichmentMetaService
import ai.garrovio.core.graph.node.api.ApiHeaderPair
import ai.garrovio.core.graph.node.api.AuthorizationTypeIntrospection
import ai.garrovio.core.graph.node.api.ExternalApiRequest
import ai.garrovio.enrichment.domain.EnrichmentRequest
import ai.garrovio.enrichment.domain.EnrichmentResponse
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.provider.EnrichmentApiKeyParameters
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaBody
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaPath
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaQuery
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaResponse
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import org.kodein.di.singleton
import standin.startStandin
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EnrichmentTest {
    private val standin = startStandin()
    /**
     * The value the server accepts; wrong-key carries a different value and is refused.
     */
    private val standinKey = "enrichment-standin-key"

    /**
     * Each key is matched to its provider by the second argument, so orphan-key points at a
     * provider that doesn't exist.
     */
    private val keys = listOf(
        EnrichmentApiKey("get-key", "by-path", standinKey),
        EnrichmentApiKey("post-key", "by-body", standinKey),
        EnrichmentApiKey("wrong-key", "by-path", "not-the-key"),
        EnrichmentApiKey("orphan-key", "no-such-provider", standinKey),
    )

    /**
     * by-path's base URL has no trailing slash and its path no leading one, while by-body has
     * both, so URL joining must handle either form.
     */
    private val providers = listOf(
        EnrichmentProvider(
            id = "by-path",
            baseUrl = standin.url + "enrichment",
            apiKeyParameters = EnrichmentApiKeyParameters.QueryParameter("api_key"),
            metaQueries = listOf(
                EnrichmentMetaQuery("company", "name", HttpMethod.Get, EnrichmentMetaPath("autocomplete/{query}")),
            ),
        ),
        EnrichmentProvider(
            id = "by-body",
            baseUrl = standin.url + "enrichment/",
            apiKeyParameters = EnrichmentApiKeyParameters.Header("X-Api-Key"),
            metaQueries = listOf(
                EnrichmentMetaQuery(
                    "company", "name", HttpMethod.Post, EnrichmentMetaPath("/autocomplete"),
                    EnrichmentMetaBody("""{"query": "{query}"}"""),
                ),
            ),
        ),
    )

    private val di = DI {
        import(appEnrichmentHttpClientModule)
        bind<EnrichmentApiKeysFetcher>() with singleton {
            object : EnrichmentApiKeysFetcher {
                /**
                 * Unknown key ids yield null, which the service turns into an
                 * IllegalArgumentException.
                 */
                override suspend fun getApiKeyByKeyId(keyId: String) = keys.firstOrNull { it.id == keyId }
            }
        }
        bind<EnrichmentProviderUtils>() with singleton { EnrichmentProviderUtils(providers) }
        bind<ExternalEnrichmentMetaService>() with singleton {
            // The HTTP client is taken by tag from appEnrichmentHttpClientModule; the fetcher and
            // provider utils resolve by type from the bindings above.
            ExternalEnrichmentMetaService(instance(), instance(), instance(tag = APP_ENRICHMENT_HTTP_CLIENT_TAG))
        }
    }
    /**
     * direct.instance resolves the service eagerly, while the instance is built.
     */
    private val service: ExternalEnrichmentMetaService = di.direct.instance()

    @AfterAll
    fun stop() {
        standin.stop()
    }

    /**
     * Always asks for field name; runBlocking bridges the suspend call into JUnit.
     */
    private fun autocomplete(keyId: String, query: String, queryId: String = "company") =
        runBlocking { service.autocomplete(EnrichmentMetaRequest(keyId, queryId, "name", query)).rawText }

    @Test
    fun `autocomplete sends the key and the query by path and by body and gives the raw answer`() {
        // The server echoes the query it received, so the slash and ampersand must survive
        // insertion into the path.
        assertEquals(
            """{"query":"AC/DC & Co","suggestions":["AC/DC & Co Records"]}""",
            autocomplete("get-key", "AC/DC & Co"),
        )
        // Here the query is placed into the JSON body template instead of the path.
        assertEquals(
            """{"query":"es & No","suggestions":["Barnes & Noble"]}""",
            autocomplete("post-key", "es & No"),
        )
    }

    @Test
    fun `a refused request gives an empty text`() {
        // A refused key yields an empty text rather than an exception.
        assertEquals("", autocomplete("wrong-key", "acme"))
    }

    @Test
    fun `an unknown key, provider or query throws`() {
        // An unknown key id and a key whose provider is missing both throw
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { autocomplete("no-such-key", "acme") }
        assertFailsWith<IllegalArgumentException> { autocomplete("orphan-key", "acme") }
        // A query id the provider doesn't define throws IllegalStateException.
        assertFailsWith<IllegalStateException> { autocomplete("get-key", "acme", queryId = "person") }
    }

    @Test
    fun `the content-type headers come before the provider key`() {
        val request = ExternalApiRequest(
            HttpMethod.Post, "http://localhost/x", "{}", listOf(ApiHeaderPair("Accept", "*/*")),
            AuthorizationTypeIntrospection.defaultValue,
        )
        // keys[1] is post-key, so the header must carry the accepted key value.
        val built = EnrichmentApiRequestFactory.buildEnrichmentApiRequest(
            apiKey = keys[1],
            externalApiRequest = request,
            apiKeyParameters = EnrichmentApiKeyParameters.Header("X-Api-Key"),
            contentTypeHeaders = listOf(ApiHeaderPair("Content-Type", "application/json")),
        )
        // The request's own headers come first, then the content type, then the key header.
        assertEquals(
            listOf("Accept" to "*/*", "Content-Type" to "application/json", "X-Api-Key" to standinKey),
            built.headers.map { it.name to it.value },
        )
    }

    @Test
    fun `paygate enrichment classes encode and decode as their sealed parents`() {
        val request: PaygateEnrichmentRequest =
            PaygateEnrichmentCommonRequest(EnrichmentRequest(EnrichmentMetaRequest("k", "q", "p", "acme")))
        val responses: List<PaygateEnrichmentResponse> = listOf(
            PaygateEnrichmentCommonResponse(EnrichmentResponse(EnrichmentMetaResponse("[]"))),
            PaygateEnrichmentApiKeysResponse(keys),
        )
        // Encoded and decoded as the parent type, so the subclass must be recovered from the JSON.
        assertEquals(request, Json.decodeFromString<PaygateEnrichmentRequest>(Json.encodeToString(request)))
        responses.forEach {
            assertEquals(it, Json.decodeFromString<PaygateEnrichmentResponse>(Json.encodeToString(it)))
        }
    }
}
