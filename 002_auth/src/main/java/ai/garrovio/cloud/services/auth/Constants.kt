/*
 * Single shared string naming the external OAuth2 authentication configuration.
 */
package ai.garrovio.cloud.services.auth

const val KTOR_EXTERNAL_OAUTH2_NAME = "externalAuth"
