/*
 * Adapts a LaunchDarkly server SDK client to the RemoteConfigSource contract. Construction
 * launches a background job that builds the client, optionally routed through a relay proxy, and
 * evaluates all flags once. Every read and every context change first blocks in
 * awaitInitialization until that job ends, for at most two minutes. A mutable context, either the
 * app-only default or a multi-context adding a user, is passed to each evaluation. The lifetime
 * closes the client on termination if it was created.
 */
package ai.garrovio.cloud.services.config

import ai.garrovio.tools.coroutines.appSystemNetworkCallCoroutineScope
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.tools.serialization.safeDecode
import ai.garrovio.types.api.auth.FeatureFlagUserContext
import com.launchdarkly.sdk.ContextKind
import com.launchdarkly.sdk.LDContext
import com.launchdarkly.sdk.LDValue
import com.launchdarkly.sdk.server.Components
import com.launchdarkly.sdk.server.LDClient
import com.launchdarkly.sdk.server.LDConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.toJavaDuration

/**
 * LaunchDarkly integration for [RemoteConfigSource] and feature flags.
 *
 * Fetches flags via polling and reloads when user context changes.
 *
 * @property appName App name for the default context
 * @property appVersion Optional app version for the default context
 * @property lifetime Client is closed on termination
 * @property remoteFeatureFlagConfig Source for the LaunchDarkly SDK key and, when set, the base URI
 * of the SDK's service endpoints
 * @property garrovioDataDefaultSerializer Used to decode object and list config payloads
 */
class AppLaunchDarklyClient(
  appName: String,
  appVersion: String = "default-version",
  lifetime: Lifetime,
  private val remoteFeatureFlagConfig: RemoteFeatureFlagConfig,
  private val garrovioDataDefaultSerializer: Json,
) : RemoteConfigSource {
  companion object {
    private val logger = KotlinLogging.logger {}

    /**
     * Flags are fetched by polling, so a change made on the service reaches this client only at
     * the next poll, up to an hour later.
     */
    private val DEFAULT_FEATURE_FLAG_POLLING_INTERVAL: java.time.Duration = 1.hours.toJavaDuration()

    private val INITIALIZATION_TIMEOUT: Duration = 2.minutes
    private val CONNECT_TIMEOUT: Duration = 1.minutes
    private val SOCKET_TIMEOUT: Duration = 1.minutes

    /**
     * Shared by every instance; with noEvents, evaluations send no analytics events back.
     */
    private val config = LDConfig.Builder()
      .dataSource { conf ->
        Components.pollingDataSource()
          .pollInterval(DEFAULT_FEATURE_FLAG_POLLING_INTERVAL)
          .build(conf)
      }
      .http { conf ->
        Components.httpConfiguration()
          .connectTimeout(CONNECT_TIMEOUT.toJavaDuration())
          .socketTimeout(SOCKET_TIMEOUT.toJavaDuration())
          .build(conf)
      }
      .offline(false)
      .events { conf -> Components.noEvents().build(conf) }
      .build()
  }

  /**
   * The fixed key gives every app-only evaluation the same targeting key; the app name and version
   * are the attributes targeting rules can use.
   */
  private val defaultContext = LDContext.builder(ContextKind.of("default"), "default-user-key")
    .set("app_name", appName)
    .set("app_version", appVersion)
    .build()

  /**
   * Replaced by setupFeatureFlagUserContext and resetContext and read by every evaluation; it is
   * not guarded by lock.
   */
  private var context: LDContext = defaultContext
  private val lock = Any()
  /**
   * Assigned only inside the initialization job, so public methods must call awaitInitialization
   * before touching it.
   */
  private lateinit var client: LDClient
  internal val clientInitializationJob: Job

  init {
    lifetime.onTerminationIfAlive {
      // Termination can arrive before the job has assigned client, hence the isInitialized check.
      if (this::client.isInitialized) client.close()
    }
    clientInitializationJob = appSystemNetworkCallCoroutineScope.launch {
      val baseUri = remoteFeatureFlagConfig.baseUri
      // An empty baseUri keeps the shared config; otherwise a copy sends all SDK traffic to the
      // relay proxy at baseUri.
      val ldConfig = if (baseUri.isEmpty()) config else LDConfig.Builder.fromConfig(config)
        .serviceEndpoints(Components.serviceEndpoints().relayProxy(baseUri))
        .build()
      client = LDClient(remoteFeatureFlagConfig.apiKey, ldConfig)
      logger.info { "Start load feature flags" }
      // The returned state is discarded; the call only triggers an evaluation before the job
      // completes.
      client.allFlagsState(context)
      logger.info { "Finish load feature flags" }
    }
  }

  private fun awaitInitialization() {
    // Double-checked: once the job is done no lock is taken; while it runs, one caller blocks at a
    // time, and a join past the timeout throws TimeoutCancellationException to the caller.
    if (clientInitializationJob.isActive) {
      synchronized(lock) {
        if (clientInitializationJob.isActive) {
          runBlocking {
            withTimeout(INITIALIZATION_TIMEOUT) {
              clientInitializationJob.join()
            }
          }
        }
      }
    }
  }

  override fun isEnabled(key: String): Boolean {
    awaitInitialization()

    // Returns false when the flag is missing or not a boolean.
    return client.boolVariation(key, context, false)
  }

  override fun getString(key: String): String? {
    awaitInitialization()

    return client.stringVariation(key, context, null)
  }

  override fun <T> getConfigObject(key: String, kSerializer: KSerializer<T>): T? {
    awaitInitialization()

    // The fallback is a JSON string, not an object, so a missing flag yields the text "{}" in
    // quotes; any decode exception becomes null.
    val value = client.jsonValueVariation(key, context, LDValue.of("{}")).toJsonString()
    return try {
      value.safeDecode(garrovioDataDefaultSerializer, kSerializer)
    } catch (e: Exception) {
      null
    }
  }

  override fun <T> getConfigList(key: String, kSerializer: KSerializer<T>): List<T>? {
    awaitInitialization()

    val value = client.jsonValueVariation(key, context, LDValue.of("[]")).toJsonString()
    // The fallback LDValue.of("[]") serializes to the quoted "[]", so this match turns a missing
    // flag into an empty list instead of a decode failure.
    if (value == "\"[]\"") return emptyList()
    return try {
      value.safeDecode(garrovioDataDefaultSerializer, ListSerializer(kSerializer))
    } catch (e: Exception) {
      null
    }
  }

  override fun getConfigJsonAsString(key: String): String {
    awaitInitialization()

    // Returns raw JSON, including the quoted "{}" fallback when the flag is missing.
    return client.jsonValueVariation(key, context, LDValue.of("{}")).toJsonString()
  }

  override fun getInt(key: String): Int {
    awaitInitialization()

    // Int.MIN_VALUE signals a missing or non-integer flag.
    return client.intVariation(key, context, Int.MIN_VALUE)
  }

  override fun setupFeatureFlagUserContext(featureFlagUserContext: FeatureFlagUserContext) {
    // The plan is sent lowercased, so a plan named PREMIUM becomes "premium".
    val userContext = LDContext.builder(ContextKind.DEFAULT, featureFlagUserContext.userId)
      .set("userId", featureFlagUserContext.userId)
      .set("email", featureFlagUserContext.email)
      .set("subscription-plan", featureFlagUserContext.plan.name.lowercase())
      .build()

    logger.info { "Setup Feature Flag User Context: $userContext" }
    // Combining both contexts lets targeting rules match app attributes and user attributes
    // together.
    context = LDContext.createMulti(defaultContext, userContext)
    reloadFlags()
  }

  override fun resetContext() {
    context = defaultContext
    reloadFlags()
  }

  private fun reloadFlags() {
    awaitInitialization()
    client.flush()
    client.allFlagsState(context)
  }

  override fun getUserId(): String? {
    awaitInitialization()

    // After resetContext the context has no DEFAULT-kind part, so this returns null.
    return context.getIndividualContext(ContextKind.DEFAULT)?.getValue("userId")?.stringValue()
  }
}
