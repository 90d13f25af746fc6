package example

import ai.garrovio.cloud.services.ai.PAYGATE_AI_SERVICE_TAG
import ai.garrovio.cloud.services.ai.aiModule
import ai.garrovio.cloud.services.auth.AuthorizationStore
import ai.garrovio.cloud.services.auth.authenticator.GarrovioOAuth2Authenticator
import ai.garrovio.cloud.services.auth.authenticator.userManagerModule
import ai.garrovio.cloud.services.config.AppLaunchDarklyClient
import ai.garrovio.cloud.services.config.RemoteFeatureFlagConfig
import ai.garrovio.cloud.services.elt.ExternalELTConnectorSource
import ai.garrovio.cloud.services.elt.eltModule
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.cloud.services.enrichment.external.APP_ENRICHMENT_HTTP_CLIENT_TAG
import ai.garrovio.cloud.services.enrichment.external.appEnrichmentHttpClientModule
import ai.garrovio.cloud.services.enrichment.external.meta.ExternalEnrichmentMetaService
import ai.garrovio.core.api.service.key.ApiKeyFetcherService
import ai.garrovio.core.api.service.key.ServiceApiKey
import ai.garrovio.core.api.service.key.ServiceApiKeyId
import ai.garrovio.enrichment.domain.apikey.EnrichmentApiKey
import ai.garrovio.enrichment.domain.provider.EnrichmentApiKeyParameters
import ai.garrovio.enrichment.domain.provider.EnrichmentProvider
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaPath
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaQuery
import ai.garrovio.enrichment.domain.provider.meta.EnrichmentMetaRequest
import ai.garrovio.enrichment.domain.provider.utils.EnrichmentProviderUtils
import ai.garrovio.enrichment.provider.EnrichmentApiKeysFetcher
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.tools.config.AppChannel
import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.config.AppVariants
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.auth.AuthConfig
import ai.garrovio.types.api.auth.domain.UserInfo
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import kotlin.system.exitProcess

/** The caller's own store of the signed-in user, in memory. */
class MemoryAuthorizationStore : AuthorizationStore {
    private var user: UserInfo? = null
    override suspend fun getUser() = user
    override suspend fun logout() { user = null }
    /**
     * The two tokens are dropped and only the user info is kept, so getUser returns whatever the
     * last insertOrUpdate stored, or null before any sign-in and after logout.
     */
    override suspend fun insertOrUpdate(accessToken: String, refreshToken: String, userInfo: UserInfo) { user = userInfo }
}

/**
 * Runs one call of each part against the stand-in whose URL is the only argument, e.g.
 * `http://localhost:8090/`, and prints what came back.
 */
fun main(args: Array<String>) {
    val url = (args.firstOrNull() ?: error("usage: example STANDIN_URL")).trimEnd('/') + "/"
    System.setProperty("openai.host", "${url}v1/")
    // One Lifetime is bound into the container and also given to the feature-flag client, and it
    // is terminated once after all calls.
    val lifetime = Lifetime()
    // The same key object backs the fetcher binding below and the autocomplete request, which
    // names it by its id, so the fetcher finds it.
    val enrichmentKey = EnrichmentApiKey("company-key", "companies", "enrichment-standin-key")
    val di = DI {
        import(aiModule)
        import(userManagerModule)
        import(eltModule)
        import(appEnrichmentHttpClientModule)
        bind<Lifetime>() with instance(lifetime)
        bind<AuthConfig>() with instance(
            AuthConfig(url, "2b7f1e90-3c4d-4e5f-8a6b-7c8d9e0f1a2b", "http://localhost:3000/oauth-redirect")
        )
        bind<AuthorizationStore>() with instance(MemoryAuthorizationStore())
        bind<FivetranClientConfig>() with instance(FivetranClientConfig("standin-fivetran-key", "standin-fivetran-secret", url))
        // The id is ignored, so every key id, including the ServiceApiKeyId(1) of the AI request,
        // gets the fixed key sk-example.
        bind<ApiKeyFetcherService>() with instance(object : ApiKeyFetcherService {
            override suspend fun getApiKey(id: Int) = ServiceApiKey("sk-example")
        })
        // Bound under PAYGATE_AI_SERVICE_TAG, so the untagged AIService lookup below does not
        // return it; it answers fixed text without any network call.
        bind<AIService>(tag = PAYGATE_AI_SERVICE_TAG) with instance(object : AIService {
            override suspend fun request(request: AIRequest) = AIAnswer("paygate answer")
        })
        bind<EnrichmentApiKeysFetcher>() with instance(object : EnrichmentApiKeysFetcher {
            // takeIf returns the key only for its own id, "company-key"; any other id gives null.
            override suspend fun getApiKeyByKeyId(keyId: String) = enrichmentKey.takeIf { it.id == keyId }
        })
    }
    // The suspend calls run one after another on this thread; an exception from any of them leaves
    // main before the later calls and before lifetime.terminate.
    runBlocking {
        val ai = di.direct.instance<AIService>()
        val question = AIRequestChatMessage(AIRequestRole.USER, "Hello from the example")
        println("AI answer: " + ai.request(AIRequest(ServiceApiKeyId(1), "example-1", "gpt-4o", listOf(question))).text)

        val authenticator = di.direct.instance<GarrovioOAuth2Authenticator>()
        // The authorization code is passed straight to requestToken, so no browser redirect takes
        // place; the access token it returns is then used for the user-info call.
        val token = authenticator.requestToken("code-alice")
        println("Signed in, access token: ${token.accessToken}")
        println("User info: " + authenticator.userInfo(token.accessToken))

        val flags = AppLaunchDarklyClient(
            appName = "example",
            lifetime = lifetime,
            remoteFeatureFlagConfig = RemoteFeatureFlagConfig.create(AppVariants.Tabula, AppChannel.LATEST, AppClientType.CLOUD)
                .copy(baseUri = url),
            garrovioDataDefaultSerializer = Json,
        )
        println("Feature flag welcome-message: " + flags.getString("welcome-message"))

        // orEmpty turns a null preview into an empty list, so the next line prints an empty name
        // list instead of failing.
        val connectors = di.direct.instance<ExternalELTConnectorSource>().connectorMetaPreview().orEmpty()
        println("Fivetran connector types: " + connectors.joinToString { it.name })

        val provider = EnrichmentProvider(
            id = "companies",
            baseUrl = "${url}enrichment/",
            apiKeyParameters = EnrichmentApiKeyParameters.Header("X-Api-Key"),
            metaQueries = listOf(EnrichmentMetaQuery("company", "name", HttpMethod.Get, EnrichmentMetaPath("autocomplete/{query}"))),
        )
        // The first and last arguments are resolved from the container by parameter type, the last
        // one under the enrichment HTTP client tag; the middle one knows only the provider built
        // above.
        val enrichment = ExternalEnrichmentMetaService(
            di.direct.instance(), EnrichmentProviderUtils(listOf(provider)), di.direct.instance(tag = APP_ENRICHMENT_HTTP_CLIENT_TAG)
        )
        // The request names the key by id, the meta query by company and name, and gives "acme" as
        // the value; the raw response text is printed as it is.
        println("Enrichment autocomplete: " + enrichment.autocomplete(EnrichmentMetaRequest(enrichmentKey.id, "company", "name", "acme")).rawText)
    }
    lifetime.terminate()
    // exitProcess stops the JVM with status 0 whatever threads are still running.
    exitProcess(0)
}
