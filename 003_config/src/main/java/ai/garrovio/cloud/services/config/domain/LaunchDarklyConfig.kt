/*
 * Holds a serializable SDK key that counts as empty when blank, and empty() builds that default.
 */
package ai.garrovio.cloud.services.config.domain

import kotlinx.serialization.Serializable

@Serializable
data class LaunchDarklyConfig(
    val key: String = "",
) {
    fun isEmpty(): Boolean = key.isBlank()
    companion object {
        fun empty(): LaunchDarklyConfig = LaunchDarklyConfig()
    }
}
