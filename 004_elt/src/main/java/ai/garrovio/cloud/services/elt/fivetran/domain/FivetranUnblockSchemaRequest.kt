/*
 * Serializable request carrying one schema status, which defaults to READY when omitted.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranUnblockSchemaRequest(
    val schemaStatus: FivetranSchemaStatus = FivetranSchemaStatus.READY,
)
