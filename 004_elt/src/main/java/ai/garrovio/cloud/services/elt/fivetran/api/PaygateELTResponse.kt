/*
 * Serializable sealed base for ELT responses, so kotlinx.serialization can handle its subclasses
 * polymorphically.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

@Serializable
sealed class PaygateELTResponse
