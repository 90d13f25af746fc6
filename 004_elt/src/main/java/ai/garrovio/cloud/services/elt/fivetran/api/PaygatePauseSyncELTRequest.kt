/*
 * Serializable PaygateELTRequest subtype that carries only a user id and an external connector id.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
data class PaygatePauseSyncELTRequest(
    val userId: String,
    val externalConnectorId: String,
) : PaygateELTRequest()
