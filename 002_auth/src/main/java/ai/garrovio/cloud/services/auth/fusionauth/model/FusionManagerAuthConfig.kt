/*
 * Holds the five FusionAuth manager settings, each defaulting to an empty string when absent from
 * serialized input, and isConfigured reports whether all are set.
 */
package ai.garrovio.cloud.services.auth.fusionauth.model

import kotlinx.serialization.Serializable

/**
 * Configuration for FusionAuth Manager Authentication
 */
@Serializable
data class FusionManagerAuthConfig(
    val apiKey: String = "",
    val tenantId: String = "",
    val accountsUserId: String = "",
    val teamMemberActionId: String = "",
    val applicationId: String = ""
) {

    fun isConfigured(): Boolean {
        // Whitespace-only values count as unset, so any single blank field makes the result false.
        return apiKey.isNotBlank() && 
               tenantId.isNotBlank() && 
               accountsUserId.isNotBlank() && 
               teamMemberActionId.isNotBlank() && 
               applicationId.isNotBlank()
    }
}
