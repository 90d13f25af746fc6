/*
 * Serializable response carrying fetched connector settings, typed as a subclass of the sealed
 * PaygateELTResponse so it serializes within that hierarchy.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import kotlinx.serialization.Serializable

@Serializable
data class PaygateFetchConnectorSettingsELTResponse(
    val response: ELTConnectorSettings
): PaygateELTResponse()
