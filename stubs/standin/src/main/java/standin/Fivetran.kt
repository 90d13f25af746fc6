// Stand-in for Fivetran's REST API.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.Base64

/**
 * Fivetran's REST API under `/v1` (snake_case JSON, `{code, message, data}` envelope) for the calls the ELT
 * client makes. Basic auth is checked against `api_key`/`api_secret` of `fivetran-connector-types.json`, which
 * also lists the connector types and the source columns of a captured table. State is in memory; opening a
 * connect card URI sets its connection up; a schema reload or a sync (done at once) captures the schema.
 */
fun Route.fivetran(data: StandinData) {
    val meta = Json.parseToJsonElement(data.text("fivetran-connector-types.json")).jsonObject
    val account = FivetranAccount(meta)
    val credentials = "${meta.str("api_key")}:${meta.str("api_secret")}"
    val auth = "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())

    fun api(method: HttpMethod, path: String, handler: FivetranAccount.(FivetranCall) -> FivetranReply) =
        route("/v1/$path", method) {
            handle {
                val reply = if (call.request.headers[HttpHeaders.Authorization] != auth) {
                    FivetranReply(HttpStatusCode.Unauthorized, envelope("AuthFailed", "Invalid API key or secret"))
                } else {
                    // Only POST and PATCH carry a body: an HTTP/2 upgrade request leaves the body channel open.
                    val text = if (method == Post || method == Patch) call.receiveText() else ""
                    val body = text.ifBlank { "{}" }.let { Json.parseToJsonElement(it).jsonObject }
                    val origin = "http://${call.request.host()}:${call.request.port()}/"
                    val fivetranCall = FivetranCall(call.parameters, body, origin)
                    try {
                        synchronized(account) { account.handler(fivetranCall) }
                    } catch (e: FivetranFailure) {
                        FivetranReply(e.status, envelope(e.code, e.message))
                    }
                }
                call.json(reply.json, reply.status)
            }
        }

    // Fivetran pages this list with a cursor and returns next_cursor; here only limit is read,
    // defaulting to 100, and no cursor is given back.
    api(Get, "metadata/connector-types") {
        ok(items(connectorTypes.take(it.params["limit"]?.toIntOrNull() ?: 100)))
    }
    // Every group comes back in one list with no next_cursor, whereas Fivetran pages its group
    // list.
    api(Get, "groups") { ok(items(groups.values.toList())) }
    api(Post, "groups") { createGroup(it.body.need("name")) }
    api(Post, "destinations") { createDestination(it.body) }
    api(Get, "destinations/{id}") { ok(destination(it.id)) }
    api(Delete, "destinations/{id}") {
        destinations.remove(destination(it.id).str("id"))
        ok(null, "Destination has been deleted")
    }
    api(Post, "connections") { createConnection(it) }
    api(Get, "groups/{id}/connections") {
        val group = group(it.id)
        ok(items(connections.values.filter { c -> c.groupId == group }.map { c -> c.json(it.origin) }))
    }
    api(Get, "connections/{id}") { ok(connection(it.id).json(it.origin)) }
    api(Patch, "connections/{id}") { patchConnection(connection(it.id), it) }
    api(Delete, "connections/{id}") {
        connections.remove(connection(it.id).id)
        ok(null, "Connection has been deleted")
    }
    api(Post, "connections/{id}/test") {
        val connection = connection(it.id).apply { runSetupTests() }
        ok(connection.json(it.origin), "Setup tests have been completed")
    }
    // Fivetran only triggers a sync here and runs it in the background; this stub finishes it
    // within the call, capturing the schema if there is none, clearing the historical flag and
    // setting succeeded_at to now.
    api(Post, "connections/{id}/sync") {
        val connection = connection(it.id).setUp()
        if (connection.schemas == null) connection.schemas = capture(connection, true)
        connection.historicalSync = false
        connection.succeededAt = Instant.now().toString()
        ok(null, "Sync has been successfully triggered for connection with id '${connection.id}'")
    }
    api(Get, "connections/{id}/schemas") { ok(connection(it.id).schemaJson()) }
    api(Patch, "connections/{id}/schemas") {
        val connection = connection(it.id)
        if (connection.schemas == null) notFound("SchemaConfig", connection.id)
        it.body.str("schema_change_handling")?.let { handling -> connection.schemaChangeHandling = handling }
        ok(connection.schemaJson())
    }
    api(Post, "connections/{id}/schemas/reload") {
        val connection = connection(it.id).setUp()
        val mode = it.body.str("exclude_mode") ?: "PRESERVE"
        if (connection.schemas == null || mode != "PRESERVE") {
            connection.schemas = capture(connection, mode != "EXCLUDE")
        }
        ok(connection.schemaJson(), "Schema has been reloaded")
    }
    api(Get, "connections/{id}/schemas/{schema}/tables/{table}/columns") {
        ok(buildJsonObject { put("columns", JsonObject(table(it).columns.mapValues { (name, c) -> c.json(name) })) })
    }
    // A patch is checked in full before any of it is made.
    fun patch(path: String, target: FivetranAccount.(FivetranCall) -> FivetranPatchable) =
        api(Patch, "connections/{id}/schemas/$path") {
            target(it).run { patch(it.body, false); patch(it.body, true) }
            ok(connection(it.id).schemaJson())
        }
    patch("{schema}") { schema(it) }
    patch("{schema}/tables/{table}") { table(it) }
    patch("{schema}/tables/{table}/columns/{column}") { table(it).column(it.params["column"]!!) }

    // Opened by the user in a browser: finishing the card authorizes the source and runs the setup tests.
    get("/connect-card/setup") {
        val token = call.request.queryParameters["auth"]
        // Fivetran's connect card is a hosted form where the user enters the source's details;
        // here, opening the URI with a known token completes the card at once, runs the setup
        // tests and redirects to redirect_uri with the connection id.
        val connection = synchronized(account) {
            account.connections.values.find { it.token == token }?.apply { cardCompleted = true; runSetupTests() }
        }
        if (connection == null) return@get call.respondText("Unknown connect card", status = HttpStatusCode.NotFound)
        val redirect = "${connection.redirectUri}?id=${connection.id}"
        call.respondText("<meta http-equiv=\"refresh\" content=\"0; url=$redirect\">Set up", ContentType.Text.Html)
    }
}

private val SYNC_FREQUENCIES = setOf(5, 15, 30, 60, 120, 180, 360, 480, 720, 1440)

private fun JsonObject.syncFrequency() =
    int("sync_frequency")?.also { if (it !in SYNC_FREQUENCIES) invalid("Invalid sync_frequency $it") }

private class FivetranCall(val params: Parameters, val body: JsonObject, val origin: String) {
    val id get() = params["id"]!!
}

private class FivetranReply(val status: HttpStatusCode, val json: JsonObject)

private class FivetranFailure(val status: HttpStatusCode, val code: String, override val message: String) :
    Exception(message)

private fun envelope(code: String, message: String?, data: JsonElement? = null) = buildJsonObject {
    put("code", code)
    put("message", message)
    data?.let { put("data", it) }
}

private fun ok(data: JsonElement?, message: String = "Operation performed", created: Boolean = false) =
    FivetranReply(if (created) HttpStatusCode.Created else HttpStatusCode.OK, envelope("Success", message, data))

private fun items(items: List<JsonElement>) = buildJsonObject { put("items", JsonArray(items)) }

private fun invalid(message: String): Nothing =
    throw FivetranFailure(HttpStatusCode.BadRequest, "InvalidInput", message)

private fun notFound(what: String, id: String): Nothing =
    throw FivetranFailure(HttpStatusCode.NotFound, "NotFound_$what", "$what with id '$id' doesn't exist")

private fun conflict(message: String): Nothing = throw FivetranFailure(HttpStatusCode.Conflict, "Conflict", message)

private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

private fun JsonObject.bool(key: String) = str(key)?.toBooleanStrictOrNull()

private fun JsonObject.int(key: String) = str(key)?.toIntOrNull()

private fun JsonObject.obj(key: String) = this[key] as? JsonObject

private fun JsonObject.need(key: String) = str(key)?.takeIf { it.isNotBlank() } ?: invalid("Field '$key' is required")

private fun newId() = (1..2).joinToString("_") { (1..8).map { ('a'..'z').random() }.joinToString("") }

/** Fivetran's name in the destination: lower case, anything but letters, digits and `_` turned into `_`. */
private fun destinationName(name: String) = name.lowercase().replace(Regex("[^a-z0-9_]"), "_")

/** Setup tests in order: a check fails with its message, and the checks after a failure are skipped. */
private fun setupTests(vararg checks: Pair<String, String?>): JsonArray {
    var failed = false
    return JsonArray(checks.map { (title, failure) ->
        val status = if (failed) "SKIPPED" else if (failure != null) "FAILED" else "PASSED"
        failed = failed || failure != null
        buildJsonObject {
            put("title", title)
            put("status", status)
            put("message", if (status == "FAILED") failure else "")
        }
    })
}

private fun patchSettings(reasonCode: String?, reason: String?) = buildJsonObject {
    put("allowed", reasonCode == null)
    reasonCode?.let { put("reason_code", it); put("reason", reason) }
}

private interface FivetranPatchable {
    /** Checks the change when [apply] is false, makes it when true. */
    fun patch(body: JsonObject, apply: Boolean)
}

private class FivetranColumn(val primaryKey: Boolean, val reasonCode: String?, val reason: String?) :
    FivetranPatchable {
    var enabled = true
    var hashed = false

    fun json(name: String) = buildJsonObject {
        put("name_in_destination", destinationName(name))
        put("enabled", enabled)
        put("hashed", hashed)
        put("is_primary_key", primaryKey)
        put("enabled_patch_settings", patchSettings(reasonCode, reason))
    }

    override fun patch(body: JsonObject, apply: Boolean) {
        val enable = body.bool("enabled")
        if (!apply && enable != null && enable != enabled && reasonCode != null) invalid("Column is locked: $reason")
        if (apply) {
            enable?.let { enabled = it }
            body.bool("hashed")?.let { hashed = it }
        }
    }
}

private class FivetranTable(var enabled: Boolean, val columns: Map<String, FivetranColumn>) : FivetranPatchable {
    fun column(name: String) = columns[name] ?: notFound("Column", name)

    override fun patch(body: JsonObject, apply: Boolean) {
        if (apply) body.bool("enabled")?.let { enabled = it }
        body.obj("columns")?.forEach { (name, change) -> column(name).patch(change.jsonObject, apply) }
    }
}

private class FivetranSchema(var enabled: Boolean, val tables: Map<String, FivetranTable>) : FivetranPatchable {
    fun table(name: String) = tables[name] ?: notFound("Table", name)

    override fun patch(body: JsonObject, apply: Boolean) {
        if (apply) body.bool("enabled")?.let { enabled = it }
        body.obj("tables")?.forEach { (name, change) -> table(name).patch(change.jsonObject, apply) }
    }
}

private class FivetranConnection(
    val id: String, val groupId: String, val service: String, val request: JsonObject, val connectedBy: String,
) {
    val schemaName = request.obj("config")!!.str("schema")!!
    val tableName = request.obj("config")!!.str("table")
    val schemaField = listOfNotNull(schemaName, tableName).joinToString(".")
    val cardConfig = request.obj("connect_card_config")
    val redirectUri = cardConfig?.str("redirect_uri")
    val token = cardConfig?.let { newId() }
    val createdAt = Instant.now().toString()
    var paused = request.bool("paused") ?: false
    var pauseAfterTrial = request.bool("pause_after_trial") ?: false
    var syncFrequency = request.int("sync_frequency") ?: 360
    var dailySyncTime = request.str("daily_sync_time") ?: "00:00"
    var cardCompleted = false
    var setupState = "incomplete"
    var setupTests: JsonArray? = null
    var schemaStatus = "ready"
    var historicalSync = true
    var succeededAt: String? = null
    var schemas: Map<String, FivetranSchema>? = null
    var schemaChangeHandling = "ALLOW_ALL"

    fun runSetupTests() {
        setupTests = setupTests(
            "Source authorization" to "Finish the setup through the connect card".takeIf { !cardCompleted },
            "Connecting to source" to null,
        )
        setupState = if (cardCompleted) "connected" else "incomplete"
    }

    fun setUp() = takeIf { setupState == "connected" } ?: conflict("Connection '$id' setup is not complete")

    fun schema(name: String) = schemas?.get(name) ?: notFound("Schema", name)

    fun schemaJson() = buildJsonObject {
        put("enable_new_by_default", true)
        put("schema_change_handling", schemaChangeHandling)
        putJsonObject("schemas") {
            for ((name, schema) in schemas ?: notFound("SchemaConfig", id)) putJsonObject(name) {
                put("name_in_destination", destinationName(name))
                put("enabled", schema.enabled)
                putJsonObject("tables") {
                    for ((tableName, table) in schema.tables) putJsonObject(tableName) {
                        put("name_in_destination", destinationName(tableName))
                        put("enabled", table.enabled)
                        put("enabled_patch_settings", patchSettings(null, null))
                        put("supports_columns_config", true)
                    }
                }
            }
        }
    }

    fun json(origin: String) = buildJsonObject {
        put("id", id)
        put("group_id", groupId)
        put("service", service)
        put("service_version", 1)
        put("schema", schemaField)
        put("connected_by", connectedBy)
        put("created_at", createdAt)
        put("succeeded_at", succeededAt)
        put("paused", paused)
        put("pause_after_trial", pauseAfterTrial)
        put("sync_frequency", syncFrequency)
        put("daily_sync_time", dailySyncTime.takeIf { syncFrequency == 1440 })
        put("data_delay_sensitivity", request.str("data_delay_sensitivity") ?: "NORMAL")
        put("data_delay_threshold", request.int("data_delay_threshold") ?: 0)
        put("schedule_type", request.str("schedule_type") ?: "auto")
        putJsonObject("status") {
            put("setup_state", setupState)
            put("schema_status", schemaStatus)
            // Only paused or scheduled is reported here and update_state is always on_schedule,
            // because syncs finish within the call; Fivetran also reports states such as syncing.
            put("sync_state", if (paused) "paused" else "scheduled")
            put("update_state", "on_schedule")
            put("is_historical_sync", historicalSync)
        }
        setupTests?.let { put("setup_tests", it) }
        if (token != null && setupState != "connected") putJsonObject("connect_card") {
            put("token", token)
            put("uri", "${origin}connect-card/setup?auth=$token")
        }
        cardConfig?.let { put("connect_card_config", it) }
        put("config", request.obj("config")!!)
    }
}

private class FivetranAccount(meta: JsonObject) {
    val connectorTypes = meta["connector_types"]!!.jsonArray.toList()
    val sourceColumns = meta["source_columns"]!!.jsonArray.map { it.jsonPrimitive.content }
    val apiKey = meta.str("api_key")!!
    val groups = LinkedHashMap<String, JsonObject>()
    val destinations = HashMap<String, JsonObject>()
    val connections = LinkedHashMap<String, FivetranConnection>()

    fun group(id: String) = groups[id]?.let { id } ?: notFound("Group", id)

    fun destination(id: String) = destinations[id] ?: notFound("Destination", id)

    fun connection(id: String) = connections[id] ?: notFound("Connection", id)

    fun schema(call: FivetranCall) = connection(call.id).schema(call.params["schema"]!!)

    fun table(call: FivetranCall) = schema(call).table(call.params["table"]!!)

    fun createGroup(name: String): FivetranReply {
        if (groups.values.any { it.str("name") == name }) conflict("Group with name '$name' already exists")
        val id = newId()
        groups[id] = buildJsonObject { put("id", id); put("name", name); put("created_at", Instant.now().toString()) }
        return ok(groups[id], "Group has been created", true)
    }

    /** The destination, holding the group's id as Fivetran's do, is connected when its setup tests pass. */
    fun createDestination(body: JsonObject): FivetranReply {
        val groupId = group(body.need("group_id"))
        if (groupId in destinations) conflict("Group '$groupId' already has a destination")
        val config = body.obj("config") ?: invalid("Field 'config' is required")
        val tests = setupTests(
            "Host Connection" to "Host is not set".takeIf { config.str("host").isNullOrBlank() },
            "Database Connection" to "User or password is not set"
                .takeIf { config.str("user").isNullOrBlank() || config.str("password").isNullOrBlank() },
        )
        destinations[groupId] = buildJsonObject {
            put("id", groupId)
            put("group_id", groupId)
            for (key in listOf("service", "region", "time_zone_offset")) put(key, body[key] ?: JsonNull)
            val passed = tests.all { it.jsonObject.str("status") == "PASSED" }
            put("setup_status", if (passed) "connected" else "incomplete")
            put("setup_tests", tests)
            putJsonObject("config") {
                for (key in listOf("host", "port", "database", "user", "auth")) config[key]?.let { put(key, it) }
                put("password", "******")
            }
        }
        return ok(destinations[groupId], "Destination has been created", true)
    }

    fun createConnection(call: FivetranCall): FivetranReply {
        val body = call.body
        val groupId = group(body.need("group_id"))
        val service = body.need("service")
        if (connectorTypes.none { it.jsonObject.str("id") == service }) invalid("Unknown service '$service'")
        body.obj("config")?.need("schema") ?: invalid("Field 'config.schema' is required")
        body.syncFrequency()
        val connection = FivetranConnection(newId(), groupId, service, body, apiKey)
        if (connections.values.any { it.groupId == groupId && it.schemaField == connection.schemaField }) {
            conflict("Schema '${connection.schemaField}' already exists in group '$groupId'")
        }
        connections[connection.id] = connection
        return ok(connection.json(call.origin), "Connection has been created", true)
    }

    fun patchConnection(connection: FivetranConnection, call: FivetranCall): FivetranReply {
        val body = call.body
        val syncFrequency = body.syncFrequency()
        body.bool("paused")?.let { connection.paused = it }
        body.bool("pause_after_trial")?.let { connection.pauseAfterTrial = it }
        syncFrequency?.let { connection.syncFrequency = it }
        body.str("daily_sync_time")?.let { connection.dailySyncTime = it }
        body.str("schema_status")?.let { connection.schemaStatus = it }
        return ok(connection.json(call.origin), "Connection has been updated")
    }

    /** The source's schema: the connection's schema with its table, holding the sheet's columns. */
    fun capture(connection: FivetranConnection, enabled: Boolean): Map<String, FivetranSchema> {
        // No source is read: every captured table gets the same columns, the seed file's
        // source_columns between a locked _row key and a system column, whereas Fivetran discovers
        // them from the source.
        val columns = LinkedHashMap<String, FivetranColumn>()
        columns["_row"] = FivetranColumn(true, "OTHER", "Primary key column")
        sourceColumns.forEach { columns[it] = FivetranColumn(false, null, null).apply { this.enabled = enabled } }
        columns["_fivetran_synced"] = FivetranColumn(false, "SYSTEM_COLUMN", "System column")
        val tables = listOfNotNull(connection.tableName).associateWith { FivetranTable(enabled, columns) }
        return mapOf(connection.schemaName to FivetranSchema(enabled, tables))
    }
}
