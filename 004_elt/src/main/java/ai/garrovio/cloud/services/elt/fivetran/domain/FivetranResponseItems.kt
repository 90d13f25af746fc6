/*
 * Serializable wrapper holding a generic list under one items field.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranResponseItems<T>(val items: List<T>)
