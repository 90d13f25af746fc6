/*
 * Serializable request body with two flags, both true when left unset.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranRunSetupTestRequest(
    val trustCertificates: Boolean = true,
    val trustFingerprints: Boolean = true,
)
