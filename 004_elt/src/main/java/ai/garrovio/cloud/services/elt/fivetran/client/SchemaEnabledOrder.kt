/*
 * Comparator over FivetranModifySchemaHolder that reads only schema.enabled, so holders with equal
 * flags compare as 0.
 */
package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchemaHolder

// Orders enabled schemas before disabled ones.
class SchemaEnabledOrder : Comparator<FivetranModifySchemaHolder> {
    /**
     * Negation turns enabled into false, which compareValues ranks below true, so enabled versus
     * disabled yields a negative result.
     */
    override fun compare(a: FivetranModifySchemaHolder, b: FivetranModifySchemaHolder): Int =
        compareValues(!a.schema.enabled, !b.schema.enabled)
}
