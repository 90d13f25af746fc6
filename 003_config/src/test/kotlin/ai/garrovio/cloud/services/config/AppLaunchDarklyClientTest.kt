/*
 * Checks AppLaunchDarklyClient against a local standin server. It covers how
 * RemoteFeatureFlagConfig.create derives the SDK key, how each getter reads a flag or falls back,
 * how a user context changes targeting, and that terminating the Lifetime shuts the SDK client
 * down. Every test builds its client through client(), which keeps the config's key but redirects
 * baseUri to the standin URL. All clients in a test instance share one Lifetime, which stop()
 * terminates after each test.
 */
package ai.garrovio.cloud.services.config

import ai.garrovio.tools.config.AppChannel
import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.config.AppVariants
import ai.garrovio.tools.lifetime.Lifetime
import ai.garrovio.types.api.auth.FeatureFlagUserContext
import ai.garrovio.types.api.auth.domain.SubscriptionPlan
import com.launchdarkly.sdk.server.LDClient
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import standin.Standin
import standin.startStandin
import java.util.concurrent.ScheduledExecutorService
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AppLaunchDarklyClientTest {
  /**
   * Shape that the ai-settings flag's JSON object decodes into; the property names must match the
   * JSON keys model and maxTokens.
   */
  @Serializable
  data class AiSettings(val model: String, val maxTokens: Int)

  /**
   * Element shape of the featured-connectors list flag.
   */
  @Serializable
  data class Connector(val name: String, val beta: Boolean)

  private val standin: Standin = startStandin()
  /**
   * Shared by every client built in this instance, so terminating it closes all of them at once.
   */
  private val lifetime = Lifetime()

  /**
   * Takes create's SDK key and other fields but swaps baseUri for the standin URL; with no
   * argument it uses Tabula, LATEST and CLOUD.
   */
  private fun client(
    config: RemoteFeatureFlagConfig = RemoteFeatureFlagConfig.create(AppVariants.Tabula, AppChannel.LATEST, AppClientType.CLOUD),
  ) = AppLaunchDarklyClient("test-app", lifetime = lifetime,
    remoteFeatureFlagConfig = config.copy(baseUri = standin.url), garrovioDataDefaultSerializer = Json)

  @AfterTest
  fun stop() {
    /**
     * Closes the clients before the server they connect to goes away.
     */
    lifetime.terminate()
    standin.stop()
  }

  @Test
  fun `create picks the SDK key of the variant, client type and channel`() {
    // Covers every variant, client type and channel, so a new enum entry is checked without
    // editing the test; for example Tabula, LATEST and CLOUD must give
    // YOUR_CLOUD_TABULA_PROD_SDK_KEY.
    for (variant in AppVariants.entries) for (type in AppClientType.entries) for (channel in AppChannel.entries) {
      // The when is exhaustive over AppChannel, so adding a channel stops this test compiling
      // until it is mapped to an environment.
      val env = when (channel) {
        AppChannel.DEV, AppChannel.CANARY -> "CANARY"
        AppChannel.BETA, AppChannel.NIGHTLY -> "BETA"
        AppChannel.LATEST -> "PROD"
      }
      val host = if (type == AppClientType.CLOUD) "CLOUD" else "DESKTOP"
      val expected = "YOUR_${host}_${variant.name.uppercase()}_${env}_SDK_KEY"
      assertEquals(expected, RemoteFeatureFlagConfig.create(variant, channel, type).apiKey)
    }
  }

  @Test
  fun `flags read the stand-in's values`() {
    // The expected values below are the flag data the standin serves for this Tomat, DEV, DESKTOP
    // key.
    val client = client(RemoteFeatureFlagConfig.create(AppVariants.Tomat, AppChannel.DEV, AppClientType.DESKTOP))
    assertTrue(client.isEnabled("enrichment-enabled"))
    assertFalse(client.isEnabled("legacy-export-enabled"))
    assertEquals("Welcome aboard", client.getString("welcome-message"))
    assertEquals(12, client.getInt("max-open-workbooks"))
    assertEquals(AiSettings("gpt-4.1-mini", 2048), client.getConfigObject("ai-settings", AiSettings.serializer()))
    assertEquals(
      listOf(Connector("postgres", false), Connector("snowflake", true)),
      client.getConfigList("featured-connectors", Connector.serializer()),
    )
    // Both sides are parsed so that key order and whitespace in the returned JSON don't matter.
    assertEquals(
      Json.parseToJsonElement("""{"model":"gpt-4.1-mini","maxTokens":2048}"""),
      Json.parseToJsonElement(client.getConfigJsonAsString("ai-settings")),
    )
  }

  @Test
  fun `missing or mistyped flags give each method's fallback`() {
    val client = client()
    assertFalse(client.isEnabled("missing"))
    assertNull(client.getString("missing"))
    // getInt signals a missing flag with Int.MIN_VALUE rather than null, so callers must test for
    // that value.
    assertEquals(Int.MIN_VALUE, client.getInt("missing"))
    assertNull(client.getConfigObject("missing", AiSettings.serializer()))
    // welcome-message exists but holds a string, so decoding it as an object also yields null.
    assertNull(client.getConfigObject("welcome-message", AiSettings.serializer()))
    assertEquals(emptyList(), client.getConfigList("missing", Connector.serializer()))
    // A missing list gives an empty list, but a flag that isn't an array gives null, so callers
    // see two different fallbacks.
    assertNull(client.getConfigList("ai-settings", Connector.serializer()))
    // The fallback is the JSON string literal "{}" in quotes, not an empty JSON object.
    assertEquals("\"{}\"", client.getConfigJsonAsString("missing"))
  }

  @Test
  fun `a refused SDK key gives fallbacks for every flag`() {
    // Only the key differs from the defaults; the standin refuses it, and every flag then reads as
    // its fallback.
    val client = client(RemoteFeatureFlagConfig(apiKey = "unknown-key"))
    assertFalse(client.isEnabled("enrichment-enabled"))
    assertEquals(Int.MIN_VALUE, client.getInt("max-open-workbooks"))
  }

  @Test
  fun `the user context sets and resets the user id and the flags it is targeted by`() {
    val client = client()
    assertNull(client.getUserId())
    // user-7 on SOLO is targeted individually and gets the personalised greeting.
    client.setupFeatureFlagUserContext(FeatureFlagUserContext("user-7", "user7@example.com", SubscriptionPlan.SOLO))
    assertEquals("user-7", client.getUserId())
    assertTrue(client.isEnabled("enrichment-enabled"))
    assertEquals("Hello, user 7", client.getString("plan-greeting"))
    // user-8 on TEAM_OWNER is targeted by plan.
    client.setupFeatureFlagUserContext(FeatureFlagUserContext("user-8", "user8@example.com", SubscriptionPlan.TEAM_OWNER))
    assertEquals("Hello, team", client.getString("plan-greeting"))
    // user-9 shares user-7's plan but gets only the default greeting, which shows the targeting is
    // by user id, not by SOLO.
    client.setupFeatureFlagUserContext(FeatureFlagUserContext("user-9", "user9@example.com", SubscriptionPlan.SOLO))
    assertEquals("Hello", client.getString("plan-greeting"))
    // After a reset there is no user id and flags read their untargeted values.
    client.resetContext()
    assertNull(client.getUserId())
    assertEquals("Hello", client.getString("plan-greeting"))
  }

  @Test
  fun `terminating the lifetime closes the SDK client`() {
    val client = client()
    client.getUserId()
    // Reads the private field named client by reflection, so renaming that field in
    // AppLaunchDarklyClient breaks this test.
    val ldClient = AppLaunchDarklyClient::class.java.getDeclaredField("client")
      .apply { isAccessible = true }.get(client) as LDClient
    // sharedExecutor is a private field of the SDK's LDClient; an SDK upgrade that renames it
    // breaks this lookup.
    val executor = LDClient::class.java.getDeclaredField("sharedExecutor")
      .apply { isAccessible = true }.get(ldClient) as ScheduledExecutorService
    assertFalse(executor.isShutdown)
    lifetime.terminate()
    assertTrue(executor.isShutdown)
  }
}
