/*
 * Carries one connector's identity, links and service status as a serializable value.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/**
 * Only description and linkToErd may be missing from decoded input; both then default to null.
 */
@Serializable
public data class FivetranConnectorMetaPreview(
    val id: String,
    val name: String,
    val type: String,
    val description: String? = null,

    val iconUrl: String,
    val linkToDocs: String,

    val connectorClass: String,

    val linkToErd: String?=null,

    val serviceStatus:String
)
