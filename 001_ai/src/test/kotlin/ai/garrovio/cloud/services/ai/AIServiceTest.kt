/*
 * Tests the AI module through its DI bindings: keyed requests reach ChatGPT and keyless ones the
 * paygate binding, one ChatGPT service is cached per key and closed on eviction or lifetime end,
 * tool and schema answers come back as text, OpenAI errors surface as AIException after the
 * configured reruns, and paygate messages round-trip through JSON. Requests go to the server named
 * by openai.host, set from startStandin before all tests and cleared after.
 */
package ai.garrovio.cloud.services.ai

import ai.garrovio.cloud.services.ai.api.PaygateAICommonRequest
import ai.garrovio.cloud.services.ai.api.PaygateAICommonResponse
import ai.garrovio.cloud.services.ai.api.PaygateAIRequest
import ai.garrovio.cloud.services.ai.api.PaygateAIResponse
import ai.garrovio.cloud.services.ai.chatgpt.AppChatGPTAIService
import ai.garrovio.cloud.services.ai.chatgpt.ChatGPTAIService
import ai.garrovio.cloud.services.ai.chatgpt.domain.ChatGPTConfig
import ai.garrovio.cloud.services.ai.chatgpt.domain.ChatGPTUsage
import ai.garrovio.core.api.service.key.ApiKeyFetcherService
import ai.garrovio.core.api.service.key.ServiceApiKey
import ai.garrovio.core.api.service.key.ServiceApiKeyId
import ai.garrovio.core.graph.introspection.kind.enums.IntensityMode
import ai.garrovio.gpt.api.AIService
import ai.garrovio.gpt.domain.AIAnswer
import ai.garrovio.gpt.domain.AIRequest
import ai.garrovio.gpt.domain.AIRequestChatMessage
import ai.garrovio.gpt.domain.AIRequestJsonSchema
import ai.garrovio.gpt.domain.AIRequestRole.SYSTEM
import ai.garrovio.gpt.domain.AIRequestRole.USER
import ai.garrovio.gpt.domain.AIRequestRole
import ai.garrovio.gpt.domain.AIRequestStructuredOutput
import ai.garrovio.gpt.domain.AIRequestStructuredOutputSchema
import ai.garrovio.gpt.domain.AIRequestStructuredOutputType
import ai.garrovio.gpt.domain.AIRequestTool
import ai.garrovio.gpt.domain.AIRequestToolType
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.exceptions.gpt.AIException
import com.sun.net.httpserver.HttpServer
import io.github.reactivecircus.cache4k.Cache
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.kodein.di.DI
import org.kodein.di.bind
import org.kodein.di.direct
import org.kodein.di.instance
import standin.Standin
import standin.startStandin
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * Each pair becomes one message in the given order, and the request id is "req-" plus the key id,
 * e.g. "req-3", which the paygate binding echoes as "paid: req-3".
 */
fun aiRequest(keyId: Int, vararg messages: Pair<AIRequestRole, String?>) =
    AIRequest(ServiceApiKeyId(keyId), "req-$keyId", "gpt-4o", messages.map { AIRequestChatMessage(it.first, it.second) })

class AIServiceTest {
    // JUnit 5 makes a new test instance per method by default, so each test gets a fresh lifetime,
    // terminated after it.
    private val lifetime = Lifetime()
    // Key 4 carries an organization the tests expect to be refused; key 3 is blank, so its isEmpty
    // is true and the tests expect it routed to the paygate or refused.
    private val keys = mapOf(
        1 to ServiceApiKey("sk-one", mapOf("organization" to "org-example")),
        2 to ServiceApiKey("sk-two"),
        3 to ServiceApiKey(""),
        4 to ServiceApiKey("sk-four", mapOf("organization" to "org-unknown")),
    )
    private val di = DI {
        import(aiModule)
        bind<Lifetime>() with instance(lifetime)
        bind<ApiKeyFetcherService>() with instance(object : ApiKeyFetcherService {
            // getValue throws for an id missing from the map, so only ids 1 to 4 may be used with
            // this binding.
            override suspend fun getApiKey(id: Int) = keys.getValue(id)
        })
        // Answers without any network call, so a paygate-routed request shows by its "paid: "
        // prefix.
        bind<AIService>(tag = PAYGATE_AI_SERVICE_TAG) with instance(object : AIService {
            override suspend fun request(request: AIRequest) = AIAnswer("paid: ${request.requestId}")
        })
    }

    @AfterEach
    fun terminate() = lifetime.terminate()

    @Test
    fun `AppChatGPTAIService answers with usage, sends the key's organization and keeps one service per key`() = runBlocking {
        val chatGPT = di.direct.instance<AIService>(tag = EXTERNAL_AI_SERVICE_TAG) as AppChatGPTAIService
        val answer = chatGPT.requestWithUsage(aiRequest(1, SYSTEM to "Be brief", USER to "Say hi"))
        assertEquals("system: Be brief\nuser: Say hi", answer.answer.text)
        assertEquals(ChatGPTUsage(4, 6, 10), answer.usage)
        assertEquals(AIAnswer("user: Hello"), chatGPT.request(aiRequest(2, USER to "Hello")))
        chatGPT.request(aiRequest(1, USER to "Again"))
        // Reads the private cache by reflection: after requests with keys 1, 2 and 1 again it must
        // hold exactly two entries, since equal ServiceApiKey values find the same service.
        val cache = AppChatGPTAIService::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(chatGPT)
        assertEquals(setOf(keys[1], keys[2]), (cache as Cache<*, *>).asMap().keys)

        // Key 4's unknown organization and the blank key 3 must both fail with AIException, each
        // with its own message.
        val unknownOrganization = assertFailsWith<AIException> { chatGPT.request(aiRequest(4, USER to "Hi")) }
        assertEquals("No such organization: org-unknown.", unknownOrganization.message)
        assertEquals("API key not found", assertFailsWith<AIException> { chatGPT.request(aiRequest(3, USER to "Hi")) }.message)
    }

    @Test
    fun `a service evicted from the cache closes its client, and the lifetime's end closes the cached ones`() = runBlocking<Unit> {
        // Gives a distinct key for every id, so each of ids 1 to 6 makes a new cache entry.
        val chatGPT = AppChatGPTAIService(object : ApiKeyFetcherService {
            override suspend fun getApiKey(id: Int) = ServiceApiKey("sk-$id")
        }, lifetime)
        val cache = AppChatGPTAIService::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(chatGPT) as Cache<ServiceApiKey, ChatGPTAIService>
        chatGPT.request(aiRequest(1, USER to "Hi"))
        val first = cache.asMap().values.single()
        // The test expects that by the sixth distinct key the first service has been evicted and
        // its client closed, so using it fails, while the newest still answers.
        for (id in 2..6) chatGPT.request(aiRequest(id, USER to "Hi"))
        val last = cache.asMap().getValue(ServiceApiKey("sk-6"))
        assertFailsWith<AIException> { first.request(aiRequest(1, USER to "Hi")) }
        assertEquals(AIAnswer("user: Hi"), last.request(aiRequest(6, USER to "Hi")))
        // Ending the lifetime must close the services still cached; the later call from @AfterEach
        // then finds it terminated and returns at once.
        lifetime.terminate()
        assertFailsWith<AIException> { last.request(aiRequest(6, USER to "Hi")) }
    }

    @Test
    fun `the default AIService sends a keyed request to ChatGPT and a keyless one to the paygate`() = runBlocking {
        val service = di.direct.instance<AIService>()
        assertEquals(AIAnswer("user: Hello"), service.request(aiRequest(2, USER to "Hello")))
        assertEquals(AIAnswer("paid: req-3"), service.request(aiRequest(3, USER to "Hello")))
    }

    @Test
    fun `ChatGPT answers with a function call's arguments, or with JSON following the schema`() = runBlocking {
        val service = di.direct.instance<AIService>()
        val schema = Json.parseToJsonElement(
            """{"type":"object","properties":{"city":{"type":"string"},"days":{"type":"integer"}}}"""
        ).jsonObject
        // Two tools are offered but toolChoiceName forces forecast, so the answer text is that
        // call's JSON arguments rather than a message.
        val call = aiRequest(2, USER to "Paris next week").copy(
            tools = listOf(
                AIRequestTool("forecast", parameters = schema, description = "Weather"),
                AIRequestTool("search", AIRequestToolType.WEB_SEARCH, properties = mapOf("search_context_size" to "Low")),
            ),
            toolChoiceName = "forecast",
        )
        assertEquals("""{"city":"Paris next week","days":3}""", service.request(call).text)
        // With a strict JSON_SCHEMA output the answer is expected to be message text that is JSON
        // matching the schema.
        val structured = aiRequest(2, USER to "Rome").copy(
            reasoningEffort = IntensityMode.LOW,
            structuredOutput = AIRequestStructuredOutput(
                AIRequestStructuredOutputType.JSON_SCHEMA,
                AIRequestStructuredOutputSchema("weather", AIRequestJsonSchema(schema), strict = true),
            ),
        )
        assertEquals("""{"city":"Rome","days":1}""", service.request(structured).text)
    }

    @Test
    fun `an OpenAI error reaches the caller as AIException after as many reruns as configured`() = runBlocking {
        val attempts = AtomicInteger()
        // Port 0 lets the system pick a free port; every call to /v1/responses gets 429 with an
        // OpenAI-style error body and is counted.
        val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/v1/responses") { exchange ->
                attempts.incrementAndGet()
                val body = """{"error":{"message":"Rate limit reached","type":"requests"}}""".toByteArray()
                exchange.sendResponseHeaders(429, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        System.setProperty("openai.host", "http://127.0.0.1:${failing.address.port}/v1/")
        try {
            // Each pair is reruns and expected attempts, one more than reruns: 0 gives 1 and 2
            // gives 3.
            for ((reruns, expected) in listOf(0 to 1, 2 to 3)) {
                attempts.set(0)
                // Built after the property is set, so it is expected to send to the failing
                // server.
                val service = ChatGPTAIService(ChatGPTConfig("sk-two", maxNumberOfAttemptedReruns = reruns), lifetime)
                assertEquals("Rate limit reached", assertFailsWith<AIException> { service.request(aiRequest(2, USER to "Hi")) }.message)
                assertEquals(expected, attempts.get())
            }
        } finally {
            // Restores the shared server's URL even when an assertion fails, since later tests in
            // the class rely on it.
            System.setProperty("openai.host", "${standin.url}v1/")
            failing.stop(0)
        }
    }

    @Test
    fun `paygate request and answer encode and decode as their sealed parents`() {
        val request: PaygateAIRequest = PaygateAICommonRequest(
            aiRequest(1, USER to "Hi", USER to null).copy(reasoningEffort = IntensityMode.HIGH, toolChoiceName = "f")
        )
        val text = Json.encodeToString(PaygateAIRequest.serializer(), request)
        // Encoded through the sealed parent's serializer, the text carries a "type" field naming
        // the concrete class, which decoding uses to rebuild it.
        assertTrue(""""type":"ai.garrovio.cloud.services.ai.api.PaygateAICommonRequest"""" in text, text)
        assertEquals(request, Json.decodeFromString(PaygateAIRequest.serializer(), text))
        val response: PaygateAIResponse = PaygateAICommonResponse(AIAnswer("Hello"))
        val answer = Json.encodeToString(PaygateAIResponse.serializer(), response)
        assertEquals(response, Json.decodeFromString(PaygateAIResponse.serializer(), answer))
    }

    companion object {
        private lateinit var standin: Standin

        @JvmStatic
        @BeforeAll
        fun start() {
            standin = startStandin()
            // Set before any test builds a service; "v1/" is appended to the URL the server
            // reports.
            System.setProperty("openai.host", "${standin.url}v1/")
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            // Cleared so the property does not carry into other test classes run in the same JVM.
            System.clearProperty("openai.host")
            standin.stop()
        }
    }
}
