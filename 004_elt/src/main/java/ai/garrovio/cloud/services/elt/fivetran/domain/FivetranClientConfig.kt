/*
 * Serializable Fivetran client credentials and endpoints; empty() yields the blank placeholder
 * that isEmpty() reports.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranClientConfig(
    val username: String,
    val password: String,
    val baseUrl: String = "https://api.fivetran.com",
    val connectorCardRedirectURI: String = "tabula://fivetran"
) {

    fun isEmpty(): Boolean = !isNotEmpty()

    /**
     * True only when all four fields are non-blank; whitespace-only strings fail, as do empty()'s
     * blank credentials.
     */
    fun isNotEmpty(): Boolean {
        return username.isNotBlank() && password.isNotBlank() && baseUrl.isNotBlank() && connectorCardRedirectURI.isNotBlank()
    }

    companion object {
        fun empty() = FivetranClientConfig("", "")
    }
}
