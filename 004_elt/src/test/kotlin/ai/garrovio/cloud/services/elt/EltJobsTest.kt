/*
 * Drives ExternalELTManager and ExternalELTConnectorSource, both resolved from eltModule, through
 * destination, connector, sync and settings flows against a standin server that answers like the
 * Fivetran API. The class uses the per-class lifecycle, so one server and one DI container serve
 * every test. Each test isolates its data by drawing a fresh random user id. Helpers build a
 * destination ConnectorMeta, create a Google Sheets connector and optionally open its connect
 * card, and read the server's API directly with basic auth to check what the manager sent. The
 * last test builds a second container whose blank credentials must stop any request.
 */
package ai.garrovio.cloud.services.elt

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaParams
import ai.garrovio.types.connectors.ConnectorSourceType
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.SetupState
import ai.garrovio.types.connectors.SyncState
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.preview.MetaPreviewSourceType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import org.kodein.di.DI
import org.kodein.di.bindInstance
import org.kodein.di.instance
import standin.startStandin
import java.net.ServerSocket
import java.net.URI
import java.util.Base64
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The ELT jobs through `eltModule`, against the Fivetran stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EltJobsTest {
    private val standin = startStandin()
    /**
     * Its username and password also sign fivetranData's direct requests, so the manager and the
     * test authenticate alike.
     */
    private val config = FivetranClientConfig("standin-fivetran-key", "standin-fivetran-secret", standin.url)
    private val di = eltDI(config)
    /**
     * Kodein's by-delegate resolves lazily, on first use in a test.
     */
    private val manager by di.instance<ExternalELTManager>()
    private val source by di.instance<ExternalELTConnectorSource>()

    @AfterAll
    fun stop() {
        standin.stop()
    }

    /**
     * Imports eltModule and binds the given FivetranClientConfig for it to consume; used both for
     * the shared container and for the blank-credential one.
     */
    private fun eltDI(config: FivetranClientConfig) = DI {
        import(eltModule)
        bindInstance { config }
    }

    /**
     * Fresh UUID per call, so tests sharing one server never see each other's groups, destinations
     * or connectors.
     */
    private fun user() = UUID.randomUUID().toString()

    /**
     * The password can be overridden; the empty string is what makes destination setup fail in the
     * setUserDestination test.
     */
    private fun destination(type: ConnectorType, password: String = "secret") = ConnectorMeta(
        title = "warehouse", connectorType = type, user = "loader", password = password, host = "db.internal",
        port = 5432, params = ConnectorMetaParams.dbParam("analytics"), sourceType = ConnectorSourceType.ExternalElt,
    )

    /** A Google Sheets connector; [complete] opens its connect card as the user would. */
    private suspend fun connector(user: String, complete: Boolean = true): CreateExternalConnectorPayload {
        // Throws NoSuchElementException if the catalogue lacks google_sheets.
        val sheets = previews().first { it.id == "google_sheets" }
        val payload = assertNotNull(manager.setupConnectorByPreview(user, sheets, "sales", "deals"))
        // A plain GET of the card URI is what later assertions treat as finishing setup; the
        // response body is ignored.
        if (complete) URI(payload.uri).toURL().readText()
        return payload
    }

    /** The `data` the Fivetran stand-in answers at [path], read as its API's caller would. */
    private fun fivetranData(path: String): JsonObject {
        // standin.url ends in a slash, so the path groups becomes <url>v1/groups.
        val connection = URI("${standin.url}v1/$path").toURL().openConnection()
        // HTTP Basic credentials: Base64 of username:password from the shared config.
        val credentials = Base64.getEncoder().encodeToString("${config.username}:${config.password}".toByteArray())
        connection.setRequestProperty("Authorization", "Basic $credentials")
        // Throws NullPointerException if the reply has no data object.
        return Json.parseToJsonElement(connection.getInputStream().reader().readText()).jsonObject["data"]!!.jsonObject
    }

    /**
     * A null catalogue is treated as empty.
     */
    private suspend fun previews() = source.connectorMetaPreview().orEmpty()

    private suspend fun settings(user: String, id: String) = assertNotNull(manager.fetchConnectorSettings(user, id))

    /**
     * Lists against a Postgres destination passed in, so the user needs no stored destination;
     * single fails on zero or duplicate matches.
     */
    private suspend fun connectorMeta(user: String, id: String) =
        manager.getUserConnectors(user, destination(ConnectorType.Postgres)).single { it.externalEltDelegate.externalEltConnectorId == id }

    @Test
    fun `the catalogue lists the generally available connector types`() = runBlocking {
        val previews = previews()
        // The order is part of the contract, and previews[0] below relies on it.
        assertEquals(listOf("google_sheets", "salesforce", "hubspot"), previews.map { it.id })
        assertTrue(previews.all { it.type == MetaPreviewSourceType.FIVETRAN && it.connectorType == ConnectorType.Unknown })
        assertEquals("Google Sheets", previews[0].name)
    }

    @Test
    fun `setUserDestination creates postgres and snowflake destinations and deletes one whose setup fails`() = runBlocking {
        for (type in listOf(ConnectorType.Postgres, ConnectorType.Snowflake)) {
            val user = user()
            // setUserDestination answers with the meta it was given.
            assertEquals(destination(type), manager.setUserDestination(user, destination(type)))
            val found = assertNotNull(manager.getUserDestination(user))
            assertEquals(type, found.connectorType)
            // databaseName comes from ConnectorMetaParams.dbParam("analytics") in destination().
            assertEquals(listOf("db.internal", "loader", "analytics"), listOf(found.host, found.user, found.databaseName))
            if (type == ConnectorType.Snowflake) {
                // Finds this user's group by the name generateGroupName makes, for example
                // user_ab_cd for ab-cd, then takes its id.
                val groupId = fivetranData("groups")["items"]!!.jsonArray.map { it.jsonObject }
                    .single { it["name"]?.jsonPrimitive?.content == FivetranTools.generateGroupName(user) }["id"]!!.jsonPrimitive.content
                val config = fivetranData("destinations/$groupId")["config"]!!.jsonObject
                // The Snowflake auth type reaches Fivetran under the key auth, not auth_type.
                assertEquals("PASSWORD", config["auth"]?.jsonPrimitive?.content)
                assertFalse("auth_type" in config)
            }
        }
        // ConnectorType.Empty has no Fivetran destination, so it is rejected as an illegal
        // argument.
        assertFailsWith<IllegalArgumentException> { manager.setUserDestination(user(), destination(ConnectorType.Empty)) }
        val user = user()
        // An empty password makes the setup tests fail; the call throws, and the check below shows
        // the created destination was deleted again.
        assertFailsWith<IllegalStateException> { manager.setUserDestination(user, destination(ConnectorType.Postgres, "")) }
        assertNull(manager.getUserDestination(user))
    }

    @Test
    fun `getUserDestination is null without a destination and unsetUserDestination removes it`() = runBlocking {
        val user = user()
        assertNull(manager.getUserDestination(user))
        manager.setUserDestination(user, destination(ConnectorType.Postgres))
        // The stored port comes back unchanged.
        assertEquals(5432, manager.getUserDestination(user)?.port)
        // true means a destination existed and was removed.
        assertTrue(manager.unsetUserDestination(user))
        assertNull(manager.getUserDestination(user))
    }

    @Test
    fun `setupConnectorByPreview creates a connect card with given or generated names`() = runBlocking {
        val user = user()
        val named = connector(user, complete = false)
        // Given schema and table names are used as they are; service is the preview id.
        assertEquals(listOf("sales", "deals", "google_sheets"), listOf(named.connectorSchemaName, named.connectorTableName, named.service))
        assertTrue(named.uri.startsWith(standin.url))
        // Before its card is opened the connector is INCOMPLETE and PAUSED.
        assertEquals(SetupState.INCOMPLETE, named.externalConnectorStatus.setupState)
        assertEquals(SyncState.PAUSED, named.externalConnectorStatus.syncState)

        val preview = previews().first { it.id == "hubspot" }
        // A blank schema name and a null table name both cause generated names.
        val generated = assertNotNull(manager.setupConnectorByPreview(user, preview, " ", null))
        // Generated names must be lower-case identifiers starting with a letter.
        assertTrue(Regex("[a-z][a-z0-9_]*").matches(generated.connectorSchemaName))
        assertTrue(Regex("[a-z][a-z0-9_]*").matches(generated.connectorTableName))
        assertNotEquals(generated.connectorSchemaName, generated.connectorTableName)
    }

    @Test
    fun `getUserConnectors lists connectors on the user's or the in-app destination`() = runBlocking {
        val user = user()
        val payload = connector(user, complete = false)
        // With no stored destination and none passed, the list is empty even though the connector
        // exists.
        assertEquals(emptyList(), manager.getUserConnectors(user))

        // A passed destination supplies the listed connector's type; the title joins schema and
        // table, giving sales.deals.
        val listed = manager.getUserConnectors(user, destination(ConnectorType.Snowflake)).single()
        assertEquals(ConnectorType.Snowflake, listed.connectorType)
        assertEquals("sales.deals", listed.title)
        val elt = assertNotNull(listed.externalElt)
        assertEquals(payload.externalConnectorId, elt.connectorId)
        assertEquals(payload.uri, elt.connectCardUri)
        assertEquals(payload.iconUrl, elt.logo)
        assertFalse(elt.activated)

        manager.setUserDestination(user, destination(ConnectorType.Postgres))
        // Once a destination is stored, the no-argument call uses it and reports Postgres instead.
        assertEquals(ConnectorType.Postgres, manager.getUserConnectors(user).single().connectorType)
    }

    @Test
    fun `refreshConnectorMeta takes the connector's current status`() = runBlocking {
        val user = user()
        val payload = connector(user, complete = false)
        val meta = connectorMeta(user, payload.externalConnectorId)
        // The card is opened after the meta was taken, so the refresh must fetch the new status
        // rather than reuse the old one.
        URI(payload.uri).toURL().readText()
        val refreshed = assertNotNull(assertNotNull(manager.refreshConnectorMeta(user, meta)).externalElt)
        // A finished card leaves the connector activated but still paused, and so not ready to
        // sync.
        assertTrue(refreshed.activated && refreshed.paused)
        assertFalse(refreshed.setupReady)

        manager.deleteConnector(user, payload.externalConnectorId)
        // Refreshing a deleted connector gives null.
        assertNull(manager.refreshConnectorMeta(user, meta))
    }

    @Test
    fun `startSync unpauses the connector and makes it ready`() = runBlocking {
        val user = user()
        val payload = connector(user)
        // Needs a connector whose card was opened; returns true on success.
        assertTrue(manager.startSync(user, payload.externalConnectorId))
        val elt = assertNotNull(connectorMeta(user, payload.externalConnectorId).externalElt)
        // Starting the sync unpauses the connector, which makes it setupReady as well as
        // activated.
        assertTrue(elt.setupReady && elt.activated)
    }

    @Test
    fun `pauseConnector pauses a known connector only`() = runBlocking {
        val user = user()
        val payload = connector(user)
        // Started first, so the pause actually changes state.
        manager.startSync(user, payload.externalConnectorId)
        assertTrue(manager.pauseConnector(user, payload.externalConnectorId))
        assertTrue(settings(user, payload.externalConnectorId).paused)
        // An unknown id answers false rather than throwing.
        assertFalse(manager.pauseConnector(user, "unknown_connector"))
    }

    @Test
    fun `deleteConnector removes the connector and fails for an unknown one`() = runBlocking {
        val user = user()
        val payload = connector(user)
        manager.deleteConnector(user, payload.externalConnectorId)
        // No connector is left for this user, even with a destination passed.
        assertEquals(emptyList(), manager.getUserConnectors(user, destination(ConnectorType.Postgres)))
        // A second delete of the same id throws.
        assertFailsWith<IllegalStateException> { manager.deleteConnector(user, payload.externalConnectorId) }
    }

    @Test
    fun `fetchConnectorSettings gives defaults until set up, then the schemas, tables and columns`() = runBlocking {
        val user = user()
        // An unknown connector yields default settings, with only dailySyncTime set to 00:00.
        assertEquals(ELTConnectorSettings(dailySyncTime = "00:00"), settings(user, "unknown_connector"))
        val payload = connector(user, complete = false)
        // An incomplete connector has no schema yet, so it gets the same defaults.
        assertEquals(ELTConnectorSettings(dailySyncTime = "00:00"), settings(user, payload.externalConnectorId))

        URI(payload.uri).toURL().readText()
        val settings = settings(user, payload.externalConnectorId)
        // 1440 minutes is one daily sync.
        assertEquals(1440, settings.syncIntervalMinutes)
        assertTrue(settings.paused)
        val table = settings.eltConnectorSchemasConfig.schemas.getValue("sales").tables.getValue("deals")
        assertTrue(table.enabled)
        // Columns keep the server's order, including the Fivetran-added _row and _fivetran_synced.
        assertEquals(listOf("_row", "Name", "Email", "Signed Up", "Amount", "_fivetran_synced"), table.columns.keys.toList())
        // The primary key _row can't be edited.
        assertTrue(table.columns.getValue("_row").let { it.isPrimaryKey && it.readOnly })
        // A column name with a space maps to its snake_case name in the destination.
        assertEquals("signed_up", table.columns.getValue("Signed Up").nameInDestination)
        // Fetched settings carry their original, so nothing counts as changed yet.
        assertFalse(settings.settingsChanged())
    }

    @Test
    fun `modifyConnector sends only what changed`() = runBlocking {
        val user = user()
        val id = connector(user).externalConnectorId
        val fetched = settings(user, id)
        manager.startSync(user, id)
        // Unchanged settings send nothing, so the sync's unpausing stays.
        manager.modifyConnector(user, id, fetched)
        // Had the unchanged settings been sent, their stale paused state would have paused the
        // connector again.
        assertFalse(settings(user, id).paused)

        // Built from a fresh fetch so that only the interval and paused differ from its recorded
        // original.
        manager.modifyConnector(user, id, settings(user, id).copy(syncIntervalMinutes = 360, paused = true))
        val scheduled = settings(user, id)
        assertEquals(360 to true, scheduled.syncIntervalMinutes to scheduled.paused)

        // Two edits of the same fetched state: the second must not undo the first.
        manager.modifyConnector(user, id, scheduled.withColumn("Email") { it.copy(enabled = false) })
        // scheduled still has Email enabled, but schemasDiff sends only the columns that differ
        // from its recorded original, so this call carries Name alone and leaves Email disabled.
        manager.modifyConnector(user, id, scheduled.withColumn("Name") { it.copy(hashed = true) })
        val columns = settings(user, id).eltConnectorSchemasConfig.schemas
            .getValue("sales").tables.getValue("deals").columns
        assertFalse(columns.getValue("Email").enabled)
        assertTrue(columns.getValue("Name").hashed)
    }

    @Test
    fun `blank credentials make every call answer not available without a request`() = runBlocking {
        // Opens and closes an ephemeral port, which gives a port nothing listens on, so any
        // request would fail to connect.
        val deadUrl = "http://localhost:${ServerSocket(0).use { it.localPort }}/"
        // Blank username and password make the module answer every call as not available.
        val di = eltDI(FivetranClientConfig("", "", deadUrl))
        val manager by di.instance<ExternalELTManager>()
        val source by di.instance<ExternalELTConnectorSource>()
        val user = user()
        val postgres = destination(ConnectorType.Postgres)
        assertEquals(emptyList(), source.connectorMetaPreview())
        // The meta is echoed back, but nothing is stored, as the next line shows.
        assertEquals(postgres, manager.setUserDestination(user, postgres))
        assertNull(manager.getUserDestination(user))
        assertFalse(manager.unsetUserDestination(user))
        // Uses the shared source against the live server, because this container's catalogue is
        // empty.
        val preview = previews().first()
        assertNull(manager.setupConnectorByPreview(user, preview))
        assertEquals(emptyList(), manager.getUserConnectors(user, postgres))
        assertFalse(manager.startSync(user, "c1"))
        assertFalse(manager.pauseConnector(user, "c1"))
        // Unlike with real credentials, deleting an unknown connector doesn't throw here.
        manager.deleteConnector(user, "c1")
        assertEquals(ELTConnectorSettings(dailySyncTime = "00:00"), manager.fetchConnectorSettings(user, "c1"))
    }
}
