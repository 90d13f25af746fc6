/*
 * Checks ELT rules that need no server. It covers the status flags derived from
 * FivetranCreateConnectorStatus and how ELTConnectorSettings tracks changes against an original
 * recorded by setupOriginal. It also covers the schemas diff built from that original, the
 * group-name encoding of user ids, and JSON round trips of the paygate request and response
 * hierarchies. The settings() fixture is never recorded on its own, so each test calls
 * setupOriginal when it needs a baseline. The internal withColumn helper is also used by
 * EltJobsTest.
 */
package ai.garrovio.cloud.services.elt

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.api.*
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranCreateConnectorStatus
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSchemaStatus
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSetupState
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSyncState
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorSourceType
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.ExternalConnectorStatus
import ai.garrovio.types.connectors.SetupState
import ai.garrovio.types.connectors.SyncState
import ai.garrovio.types.connectors.external.elt.ELTConnectorSchemaConfig
import ai.garrovio.types.connectors.external.elt.ELTConnectorSchemasConfig
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.external.elt.ELTTableColumnConfig
import ai.garrovio.types.connectors.external.elt.ELTTableConfig
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The settings with column [name] of every table changed by [change]. */
internal fun ELTConnectorSettings.withColumn(name: String, change: (ELTTableColumnConfig) -> ELTTableColumnConfig) =
    copy(eltConnectorSchemasConfig = ELTConnectorSchemasConfig(eltConnectorSchemasConfig.schemas.mapValues { (_, schema) ->
        schema.copy(tables = schema.tables.mapValues { (_, table) ->
            table.copy(columns = table.columns.mapValues { (n, column) -> if (n == name) change(column) else column })
        })
    }))

class EltRulesTest {
    // Every column has the internal name c; tests find columns by their map keys a and b.
    private fun column(enabled: Boolean = true) = ELTTableColumnConfig("c", enabled, hashed = false)

    // s1 holds t1 with columns a and b and t2 with column a only; s2's t3 has its default columns.
    // No original is recorded here.
    private fun settings() = ELTConnectorSettings(
        dailySyncTime = "00:00",
        eltConnectorSchemasConfig = ELTConnectorSchemasConfig(mapOf(
            "s1" to ELTConnectorSchemaConfig("s1", "s1", true, mapOf(
                "t1" to ELTTableConfig("t1", true, mapOf("a" to column(), "b" to column())),
                "t2" to ELTTableConfig("t2", true, mapOf("a" to column())),
            )),
            "s2" to ELTConnectorSchemaConfig("s2", "s2", true, mapOf("t3" to ELTTableConfig("t3", true))),
        )),
    )

    @Test
    fun `connector status flags follow setup, schema and sync state`() {
        // The defaults describe a ready connector, and each check varies one field.
        fun status(setup: FivetranSetupState = FivetranSetupState.CONNECTED, schema: FivetranSchemaStatus = FivetranSchemaStatus.READY,
                   sync: FivetranSyncState = FivetranSyncState.SCHEDULED, historical: Boolean = false) =
            FivetranCreateConnectorStatus(historical, schemaStatus = schema, syncState = sync, setupState = setup)

        assertTrue(status().connectorReady)
        // RESCHEDULED counts as ready, just like SCHEDULED.
        assertTrue(status(sync = FivetranSyncState.RESCHEDULED).connectorReady)
        // SYNCING, PAUSED or a pending historical sync still count as activated but not ready.
        for (notReady in listOf(status(sync = FivetranSyncState.SYNCING), status(sync = FivetranSyncState.PAUSED), status(historical = true))) {
            assertTrue(notReady.connectorActivated)
            assertFalse(notReady.connectorReady)
        }
        val blocked = status(schema = FivetranSchemaStatus.BLOCKED_ON_CUSTOMER)
        // A schema blocked on the customer is neither activated nor ready.
        assertTrue(blocked.blockedOnSystemOrUser && !blocked.connectorActivated && !blocked.connectorReady)
        assertTrue(status(schema = FivetranSchemaStatus.BLOCKED_ON_CAPTURE).blockedOnSystemOrUser)
        val incomplete = status(setup = FivetranSetupState.INCOMPLETE)
        // An INCOMPLETE setup is not activated, and a CONNECTED one is not notComplete.
        assertTrue(incomplete.notComplete && !incomplete.connectorActivated && !status().notComplete)
        // A status built from only the historical flag maps to BROKEN and PAUSED.
        assertEquals(ExternalConnectorStatus(SetupState.BROKEN, SyncState.PAUSED), FivetranCreateConnectorStatus(false).toExternalConnectorStatus())
    }

    @Test
    fun `settings changes are measured against the recorded original`() {
        val fresh = settings()
        // With no recorded original everything counts as changed, and the diff below is the whole
        // schemas config.
        assertTrue(fresh.connectorChanged() && fresh.schemaChanged())
        assertEquals(fresh.eltConnectorSchemasConfig, fresh.schemasDiff().eltConnectorSchemasConfig)

        // setupOriginal records the baseline on the object itself; also keeps that same object as
        // fetched.
        val fetched = settings().also { it.setupOriginal() }
        assertFalse(fetched.settingsChanged())
        assertEquals(emptyMap(), fetched.schemasDiff().eltConnectorSchemasConfig.schemas)

        // The copy keeps the recorded original, so changing the interval counts as a connector
        // change but not a schema change.
        val rescheduled = fetched.copy(syncIntervalMinutes = 60)
        assertTrue(rescheduled.connectorChanged() && rescheduled.settingsChanged())
        assertFalse(rescheduled.schemaChanged())
        assertTrue(fetched.copy(paused = true).connectorChanged())
        // Paused and dailySyncTime also count as connector changes.
        assertTrue(fetched.copy(dailySyncTime = "06:00").connectorChanged())
    }

    @Test
    fun `the schemas diff keeps only the changed schema, table and column`() {
        val fetched = settings().also { it.setupOriginal() }
        // Only t1 has a column b, so only that column changes.
        val edited = fetched.withColumn("b") { it.copy(enabled = false) }
        assertTrue(edited.schemaChanged() && !edited.connectorChanged())
        val diff = edited.schemasDiff().eltConnectorSchemasConfig.schemas
        // Unchanged schema s2 and table t2 are dropped, and t1 keeps only column b.
        assertEquals(setOf("s1"), diff.keys)
        assertEquals(setOf("t1"), diff.getValue("s1").tables.keys)
        assertEquals(mapOf("b" to column(enabled = false)), diff.getValue("s1").tables.getValue("t1").columns)

        // Disables t3 in s2 by replacing that schema's table map.
        val tableOff = fetched.copy(eltConnectorSchemasConfig = ELTConnectorSchemasConfig(fetched.eltConnectorSchemasConfig.schemas +
            ("s2" to fetched.eltConnectorSchemasConfig.schemas.getValue("s2").let { it.copy(tables = mapOf("t3" to ELTTableConfig("t3", false))) })))
        // A changed table flag keeps the table itself in the diff.
        assertEquals(mapOf("t3" to ELTTableConfig("t3", false)), tableOff.schemasDiff().eltConnectorSchemasConfig.schemas.getValue("s2").tables)

        // The record travels with the settings through JSON.
        val decoded = Json.decodeFromString<ELTConnectorSettings>(Json.encodeToString(edited))
        // Comparing the diffs checks that the recorded original survived serialization; the
        // objects alone wouldn't show it.
        assertEquals(edited.schemasDiff(), decoded.schemasDiff())
    }

    @Test
    fun `group names are made from user ids and read back`() {
        // Prefixes user_ and turns hyphens into underscores; reading back reverses both.
        assertEquals("user_ab_cd", FivetranTools.generateGroupName("ab-cd"))
        assertEquals("ab-cd", FivetranTools.getUserNameFromGroupName(FivetranTools.generateGroupName("ab-cd")))
        assertEquals("a-b", FivetranTools.getUserNameFromGroupName("user_a_b"))
        // A name without the user_ prefix, or an empty one, maps to no user.
        assertNull(FivetranTools.getUserNameFromGroupName("team_ab"))
        assertNull(FivetranTools.getUserNameFromGroupName(""))
    }

    @Test
    fun `paygate requests and responses encode and decode as their sealed parents`() {
        val meta = ConnectorMeta("pg", ConnectorType.Postgres, "u", "p", "h", 5432, sourceType = ConnectorSourceType.ExternalElt)
        val preview = ConnectorMetaPreview("google_sheets", "Google Sheets", ConnectorType.Unknown, MetaPreviewSourceType.FIVETRAN)
        // Paused after recording, so the settings being round-tripped carry a pending change.
        val settings = settings().also { it.setupOriginal() }.copy(paused = true)
        val requests = listOf(
            PaygateDeleteConnectorELTRequest("u1", "c1"), PaygateFetchConnectorSettingsELTRequest("u1", "c1"),
            PaygateFetchConnectorsPreviewRequest(), PaygateGetDestinationELTRequest("u1"), PaygateGetUserConnectorsELTRequest("u1", meta),
            PaygateModifyConnectorELTRequest("u1", "c1", settings), PaygatePauseSyncELTRequest("u1", "c1"),
            PaygateRefreshConnectorELTRequest("u1", meta), PaygateSetDestinationELTRequest("u1", meta),
            PaygateSetupConnectorByPreviewELTRequest("u1", preview, "s", null), PaygateStartSyncELTRequest("u1", "c1"),
            PaygateUnsetDestinationELTRequest("u1"),
        )
        val payload = CreateExternalConnectorPayload("c1", "uri", "google_sheets", "s", "t", null,
            ExternalConnectorStatus(SetupState.INCOMPLETE, SyncState.PAUSED))
        val responses = listOf(
            PaygateDeleteConnectorELTResponse(true), PaygateFetchConnectorSettingsELTResponse(settings),
            PaygateFetchConnectorsPreviewResponse(listOf(preview)), PaygateGetConnectorELTDetailsResponse(meta),
            PaygateGetUserConnectorsELTResponse(listOf(meta)), PaygateModifyConnectorELTResponse(true), PaygatePauseSyncELTResponse("ok"),
            PaygateRefreshConnectorELTResponse(), PaygateSetDestinationELTResponse(meta), PaygateSetupConnectorByPreviewELTResponse(payload),
            PaygateStartSyncELTResponse("ok"), PaygateUnsetDestinationELTResponse(false),
        )
        // Each request is encoded and decoded through the parent type's serializer, so the JSON
        // alone must select the subclass again.
        for (request in requests) assertEquals<PaygateELTRequest>(request, Json.decodeFromString(Json.encodeToString<PaygateELTRequest>(request)))
        for (response in responses) assertEquals<PaygateELTResponse>(response, Json.decodeFromString(Json.encodeToString<PaygateELTResponse>(response)))
    }
}
