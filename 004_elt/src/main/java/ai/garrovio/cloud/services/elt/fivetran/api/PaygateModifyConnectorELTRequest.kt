/*
 * Serializable PaygateELTRequest subtype that names a user and an external connector and carries
 * the ELTConnectorSettings to go with them.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import kotlinx.serialization.Serializable

@Serializable
data class PaygateModifyConnectorELTRequest(
    val userId: String,
    val externalConnectorId: String,
    val eltConnectorSettings: ELTConnectorSettings,
) : PaygateELTRequest()
