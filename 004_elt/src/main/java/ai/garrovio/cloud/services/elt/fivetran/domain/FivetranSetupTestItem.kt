package ai.garrovio.cloud.services.elt.fivetran.domain

import kotlinx.serialization.Serializable

/** Result of one setup test of a Fivetran destination or connector. */
@Serializable
data class FivetranSetupTestItem(
    val title: String,
    val status: SetupTestStatus,
    val message: String? = null,
)
