/*
 * Defines the sealed, serializable base of the ELT request payload types.
 */
package ai.garrovio.cloud.services.elt.fivetran.api

import kotlinx.serialization.Serializable

/**
 * Being sealed, its subclasses can be serialized polymorphically without manual registration.
 */
@Serializable
sealed class PaygateELTRequest()
