/*
 * Picks the SDK key for the remote feature-flag service from three inputs: product variant, client
 * type and release channel. create branches first on variant, then on whether the client is CLOUD,
 * then on channel. Each path ends in one of twelve private constants, and the chosen key is
 * wrapped in a config whose baseUri keeps its default.
 */
package ai.garrovio.cloud.services.config

import ai.garrovio.tools.config.AppChannel
import ai.garrovio.tools.config.AppClientType
import ai.garrovio.tools.config.AppVariants

/**
 * @property baseUri Base URI of the SDK's service endpoints; empty uses LaunchDarkly's own.
 */
data class RemoteFeatureFlagConfig(val apiKey: String = "", val baseUri: String = "") {
    /**
     * The twelve keys form a grid of two products, two client types and three tiers, and only
     * create reads them.
     */
    companion object {

        // Desktop Tabula environments
        private const val DESKTOP_TABULA_CANARY_ENV = "YOUR_DESKTOP_TABULA_CANARY_SDK_KEY"
        private const val DESKTOP_TABULA_BETA_ENV = "YOUR_DESKTOP_TABULA_BETA_SDK_KEY"
        private const val DESKTOP_TABULA_PROD_ENV = "YOUR_DESKTOP_TABULA_PROD_SDK_KEY"

        // Cloud Tabula environments
        private const val CLOUD_TABULA_CANARY_ENV = "YOUR_CLOUD_TABULA_CANARY_SDK_KEY"
        private const val CLOUD_TABULA_BETA_ENV = "YOUR_CLOUD_TABULA_BETA_SDK_KEY"
        private const val CLOUD_TABULA_PROD_ENV = "YOUR_CLOUD_TABULA_PROD_SDK_KEY"

        // Desktop Tomat environments
        private const val DESKTOP_TOMAT_CANARY_ENV = "YOUR_DESKTOP_TOMAT_CANARY_SDK_KEY"
        private const val DESKTOP_TOMAT_BETA_ENV = "YOUR_DESKTOP_TOMAT_BETA_SDK_KEY"
        private const val DESKTOP_TOMAT_PROD_ENV = "YOUR_DESKTOP_TOMAT_PROD_SDK_KEY"

        // Cloud Tomat environments
        private const val CLOUD_TOMAT_CANARY_ENV = "YOUR_CLOUD_TOMAT_CANARY_SDK_KEY"
        private const val CLOUD_TOMAT_BETA_ENV = "YOUR_CLOUD_TOMAT_BETA_SDK_KEY"
        private const val CLOUD_TOMAT_PROD_ENV = "YOUR_CLOUD_TOMAT_PROD_SDK_KEY"

        /**
         * This is a pure lookup with no shared state; for example Tabula, DESKTOP, NIGHTLY passes
         * both else branches and yields DESKTOP_TABULA_BETA_ENV.
         */
        fun create(variant: AppVariants, appChannel: AppChannel, appClientType: AppClientType): RemoteFeatureFlagConfig {
            // Any variant other than Tomat gets the Tabula keys.
            val featureFlagApiKey = if (variant == AppVariants.Tomat) {
                // Every client type other than CLOUD takes the desktop keys.
                if (appClientType == AppClientType.CLOUD) {
                    // This when has no else branch, so it must cover every AppChannel value, and a
                    // new channel needs a branch in all four whens.
                    when (appChannel) {
                        // DEV shares the canary tier and NIGHTLY shares the beta tier, so only
                        // LATEST reaches a prod key.
                        AppChannel.DEV,
                        AppChannel.CANARY -> CLOUD_TOMAT_CANARY_ENV
                        AppChannel.BETA,
                        AppChannel.NIGHTLY -> CLOUD_TOMAT_BETA_ENV
                        AppChannel.LATEST -> CLOUD_TOMAT_PROD_ENV
                    }
                } else {
                    when (appChannel) {
                        AppChannel.DEV,
                        AppChannel.CANARY -> DESKTOP_TOMAT_CANARY_ENV
                        AppChannel.BETA,
                        AppChannel.NIGHTLY -> DESKTOP_TOMAT_BETA_ENV
                        AppChannel.LATEST -> DESKTOP_TOMAT_PROD_ENV
                    }
                }
            } else {
                if (appClientType == AppClientType.CLOUD) {
                    when (appChannel) {
                        AppChannel.DEV,
                        AppChannel.CANARY -> CLOUD_TABULA_CANARY_ENV
                        AppChannel.BETA,
                        AppChannel.NIGHTLY -> CLOUD_TABULA_BETA_ENV
                        AppChannel.LATEST -> CLOUD_TABULA_PROD_ENV
                    }
                } else {
                    when (appChannel) {
                        AppChannel.DEV,
                        AppChannel.CANARY -> DESKTOP_TABULA_CANARY_ENV
                        AppChannel.BETA,
                        AppChannel.NIGHTLY -> DESKTOP_TABULA_BETA_ENV
                        AppChannel.LATEST -> DESKTOP_TABULA_PROD_ENV
                    }
                }
            }

            // baseUri is not passed, so configs built here never name a custom endpoint.
            return RemoteFeatureFlagConfig(
                apiKey = featureFlagApiKey,
            )
        }
    }
}
