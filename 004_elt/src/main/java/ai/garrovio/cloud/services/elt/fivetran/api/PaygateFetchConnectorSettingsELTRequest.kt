/*
 * Serializable request naming a user and an external connector whose settings should be fetched.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygateFetchConnectorSettingsELTRequest(
    val userId: String,
    val externalConnectorId: String,
): PaygateELTRequest()
