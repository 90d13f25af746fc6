/*
 * Serializable request body carrying one SchemaChangeHandling value, with no default.
 */
package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

@Serializable
data class FivetranSchemaChangeHandlingRequest(val schemaChangeHandling: SchemaChangeHandling)
