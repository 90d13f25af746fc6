package ai.garrovio.cloud.services.config

import ai.garrovio.types.api.auth.FeatureFlagUserContext
import kotlinx.serialization.KSerializer

/**
 * Remote configuration (feature flags and dynamic config).
 *
 * Supports boolean flags, strings, config objects, config list.
 */
interface RemoteConfigSource {

  /**
   * Returns false when the flag cannot be evaluated.
   */
  fun isEnabled(key: String): Boolean

  fun <T> getConfigObject(key: String, kSerializer: KSerializer<T>): T?

  fun <T> getConfigList(key: String, kSerializer: KSerializer<T>): List<T>?

  fun getString(key: String): String?

  fun getConfigJsonAsString(key: String): String

  fun getInt(key: String): Int

  /**
   * Later lookups use this user until resetContext is called.
   */
  fun setupFeatureFlagUserContext(featureFlagUserContext: FeatureFlagUserContext)

  fun resetContext()

  fun getUserId(): String?
}
