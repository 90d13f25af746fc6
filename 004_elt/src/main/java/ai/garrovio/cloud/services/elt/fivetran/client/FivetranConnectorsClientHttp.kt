/*
 * Wraps the Fivetran REST API for one account: groups, destinations, connectors, schema settings
 * and syncs, all sent through a single Ktor client with the Java engine. That client takes the
 * base URL, basic-auth credentials, JSON content type, snake_case JSON, timeouts, logging and
 * retries from the configuration in the companion, so each method only builds a relative path and
 * a body. A user is mapped to a group by `FivetranTools.generateGroupName`, and most methods
 * resolve that group through `groupCache`, loading it with `findOrCreateUserGroup` on a miss.
 * Every public method first checks `fivetranNotAvailable` and returns null, false, an empty list
 * or nothing when the config is empty. Because `expectSuccess` is off, each method checks the
 * status itself and either throws, logs and returns null, or only logs.
 */
package ai.garrovio.cloud.services.elt.fivetran.client

import ai.garrovio.cloud.services.elt.fivetran.FivetranTools
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranClientConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectCardConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorMetaPreview
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranCreateConnectorConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranCreateConnectorRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranCreateGroupRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestination
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranGroup
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyColumn
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyConnector
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchema
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchemaHolder
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyTable
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranPauseConnector
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponse
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranResponseItems
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranRunSetupTestRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSchemaChangeHandlingRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSchemasReloadRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSpecifySchemaStatusRequest
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranStartSync
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranTableColumnsConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.SchemaChangeHandling
import ai.garrovio.cloud.services.elt.fivetran.domain.SchemaReloadExcludeMode
import ai.garrovio.types.connectors.SetupState
import io.github.oshai.kotlinlogging.KotlinLogging
import io.github.reactivecircus.cache4k.Cache
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.java.Java
import io.ktor.client.engine.java.JavaHttpConfig
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.basicAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLPath
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.net.http.HttpClient.Version
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * Paths are relative ("/v1/connections/..."), so the HttpClient below supplies the Fivetran host,
 * authentication and body serialization.
 */
class FivetranConnectorsClientHttp(
    private val fivetranClientConfig: FivetranClientConfig,
) : FivetranConnectorsClient {

    /**
     * Static helpers that build the HTTP client, plus the shared logger and endpoint constant,
     * which need no instance state.
     */
    companion object {
        private val logger = KotlinLogging.logger {}
        /**
         * Used as the POST target by `createConnectCard`; the other connector methods write the
         * same `/v1/connections` prefix as a literal.
         */
        const val CONNECTORS_ENDPOINT = "/v1/connections"

        /**
         * Sets the Java engine to HTTP/2 with pipelining on, so requests to the one Fivetran host
         * can share a connection.
         */
        private fun configureEngine(config: JavaHttpConfig) {
            config.pipelining = true
            config.protocolVersion = Version.HTTP_2
        }

        /**
         * Gives every request the configured base URL, basic auth from the configured username and
         * password, and a JSON content type, so relative paths such as "/v1/groups" resolve
         * against that host.
         */
        private fun configureDefaultRequest(
            client: FivetranConnectorsClientHttp,
            install: DefaultRequest.DefaultRequestBuilder
        ) {
            install.url(client.fivetranClientConfig.baseUrl)
            install.basicAuth(
                client.fivetranClientConfig.username,
                client.fivetranClientConfig.password
            )
            install.contentType(ContentType.Application.Json)
        }

        /**
         * Tolerant decoding: unknown keys are ignored, non-strict input is accepted and enum
         * values are matched regardless of case.
         */
        private fun configureJson(json: JsonBuilder) {
            json.ignoreUnknownKeys = true
            json.isLenient = true
            // Kotlin property names map to snake_case JSON keys, for example `groupId` becomes
            // `group_id` and `connectCardConfig` becomes `connect_card_config`.
            json.namingStrategy = JsonNamingStrategy.SnakeCase
            // An input value that cannot fit its property, such as null for a non-null field or an
            // unknown enum constant, takes the property's default instead of failing the decode.
            json.coerceInputValues = true
            json.decodeEnumsCaseInsensitive = true
            // Properties left at their defaults are still written, so bodies built with no
            // arguments, such as `FivetranStartSync()` or `FivetranRunSetupTestRequest()`, still
            // send their default fields.
            json.encodeDefaults = true
            // Fivetran knows no class discriminator, so a sealed destination config is sent as its
            // plain fields.
            json.classDiscriminatorMode = ClassDiscriminatorMode.NONE
        }

        /**
         * Builds one `Json` instance from `configureJson` and registers it as the JSON converter
         * for every request body and `body<T>()` call.
         */
        private fun configureContentNegotiation(config: ContentNegotiationConfig) {
            val json = Json {
                configureJson(this)
            }
            config.json(json)
        }
    }

    /**
     * Allows up to 10 minutes (600000 ms) for a whole request and 60 seconds (60000 ms) to
     * connect; a timeout counts as an exception for the retry plugin below.
     */
    private fun HttpTimeoutConfig.configureTimeout() {
        requestTimeoutMillis = 10.minutes.inWholeMilliseconds
        connectTimeoutMillis = 60.seconds.inWholeMilliseconds
    }

    private fun configureHttpClient(config: HttpClientConfig<JavaHttpConfig>) = config.apply {
        // With this off, non-2xx responses do not throw, so each caller reads `status` and decides
        // whether to throw, log or return null.
        expectSuccess = false

        config.engine { configureEngine(this) }

        // this@FivetranConnectorsClientHttp passes the client itself, because the plain this
        // inside the block is the DefaultRequest builder.
        // The companion helper needs the instance to read baseUrl and credentials from the config.
        config.install(DefaultRequest) { configureDefaultRequest(this@FivetranConnectorsClientHttp, this) }

        config.install(ContentNegotiation) { configureContentNegotiation(this) }

        config.install(HttpTimeout) { configureTimeout() }

        // Request and response lines at INFO level are routed to this class's logger at debug
        // level, so they only show when debug logging is on for it.
        install(Logging) {
            logger = object : Logger {
                override fun log(message: String) {
                    FivetranConnectorsClientHttp.logger.debug { message }
                }
            }
            level = LogLevel.INFO
        }

        // Retries apply to every call made through this client, including POSTs and PATCHes.
        install(HttpRequestRetry) {
            // Network failures and timeouts are retried up to two more times.
            retryOnException(
                maxRetries = 2,
                retryOnTimeout = true
            )
            // A response is also retried when its status is 500 or higher, or exactly 400.
            retryIf { _, response ->
                response.status.value.let { it >= 500 || it == 400 }
            }
            // The wait grows by one second per retry number: 1000 ms before retry 1 and 2000 ms
            // before retry 2.
            delayMillis { retry -> retry * 1000L }
            // Only logs each retry at trace level; `retryCount + 1` shows the number of the
            // attempt about to be sent, and the request itself is not changed.
            modifyRequest { request ->
                logger.trace { ">>> Retry[${retryCount + 1}]: $request" }
            }
        }
    }

    /**
     * Built once per instance and reused by every method below.
     */
    private val httpClient = HttpClient(Java) {
        configureHttpClient(this)
    }

    // Short caches
    private val groupCache = Cache.Builder<String, FivetranGroup>()
        .expireAfterWrite(5.minutes)
        .maximumCacheSize(16)
        .build()
    /**
     * Holds at most 16 destinations for 5 minutes, keyed by group id; `createDestination` and
     * `deleteDestination` clear it before they change anything.
     */
    private val destinationCache = Cache.Builder<String, FivetranDestinationResponse>()
        .expireAfterWrite(5.minutes)
        .maximumCacheSize(16)
        .build()

    // Permanent populated cache
    private val blockedSchemaCache = Cache.Builder<String, String>()
        .maximumCacheSize(128)
        .build()

    /**
     * Caches connector-type metadata per `limit` value, up to 5 entries, with no expiry.
     */
    private val connectorsPreview = Cache.Builder<Int, FivetranResponseItems<FivetranConnectorMetaPreview>>()
        .maximumCacheSize(5)
        .build()
    /**
     * Returns cached metadata for the same `limit` when present; otherwise fetches it and caches
     * only a non-null `data`.
     */
    override suspend fun connectorsMetaPreview(limit: Int): FivetranResponseItems<FivetranConnectorMetaPreview>? {
        if (fivetranNotAvailable()) return null

        connectorsPreview.get(limit)?.let { return it }

        val urlString = "/v1/metadata/connector-types?limit=$limit"
        val response = httpClient.prepareGet(urlString).execute()

        // A non-success status throws `IllegalStateException` through `error`, with the status and
        // body text, rather than returning null.
        return if (response.status.isSuccess()) {
            response.body<FivetranResponse<FivetranResponseItems<FivetranConnectorMetaPreview>>>()
                .data?.also {
                    connectorsPreview.put(limit, it)
                }
        } else {
            error("Fivetran connectors meta can't be fetched: ${response.status}: ${response.bodyAsText()}")
        }
    }

    /**
     * Finds or creates a user-specific group in the Fivetran account.
     * If the group does not exist, a new group is created using the Fivetran API.
     *
     * @param userId The unique identifier of the user for whom the group is being created.
     * @return The [FivetranGroup] object containing details about the user's group.
     * @throws IllegalStateException if required configuration is missing or the group creation request fails.
     * @throws IllegalArgumentException if the group creation response holds no group.
     * @see groupCache
     */
    suspend fun findOrCreateUserGroup(userId: String): FivetranGroup {
        // Unlike the public interface methods, this throws on an empty config, since callers
        // expect a group back.
        if (fivetranNotAvailable()) {
            throw IllegalStateException("Fivetran Client config is empty")
        }
        // The group name is derived from the user id, and the group is matched by that exact name.
        val groupName = FivetranTools.generateGroupName(userId)

        // check cache
        val group = groupCache.get(groupName)
        // This method reads `groupCache` but does not write to it; callers that use
        // `groupCache.get(name) { findOrCreateUserGroup(userId) }` store the result.
        if (group != null) {
            logger.info { "Fivetran group was found in cache for user $userId: $group" }
            return group
        }

        // search among existing groups
        val listRequest = httpClient.prepareGet("/v1/groups")
        // The group list is decoded without a status check, and only the items returned in this
        // one response are searched.
        val listResponse: FivetranResponse<FivetranResponseItems<FivetranGroup>> = listRequest.execute().body()
        // The first group whose name equals the generated name wins; if none match, the code goes
        // on to create one.
        val foundGroup = listResponse.data?.items?.firstOrNull { it.name == groupName }
        if (foundGroup != null) {
            logger.info { "Fivetran group was found for user $userId: $foundGroup" }
            return foundGroup
        }

        // create a group
        logger.info { "Fivetran group was not found for user $groupName, create" }
        val createResponse = httpClient.preparePost("/v1/groups") {
            setBody(FivetranCreateGroupRequest(groupName))
        }.execute()
        // A success status with no `data` throws `IllegalArgumentException`, while a failure
        // status throws `IllegalStateException`.
        if (createResponse.status.isSuccess()) {
            val createGroupResponse: FivetranResponse<FivetranGroup> = createResponse.body()
            return createGroupResponse.data
                ?: throw IllegalArgumentException("Fivetran Group was not created: ${createResponse.status}: ${createResponse.bodyAsText()}")
        }
        throw IllegalStateException("Fivetran group was not created: ${createResponse.status}: ${createResponse.bodyAsText()}")
    }

    // Finds or creates the user's group, posts the new destination into it,
    // and removes the destination again when its setup tests fail.
    override suspend fun createDestination(
        userId: String,
        destinationRequest: FivetranDestination<out FivetranDestinationConfig>
    ): FivetranDestinationResponse? {
        if (fivetranNotAvailable()) {
            return null
        }

        val groupName = FivetranTools.generateGroupName(userId)

        // The cache loader runs `findOrCreateUserGroup` on a miss and stores its result, so
        // repeated calls for one user reach `/v1/groups` at most once per 5 minutes.
        val groupId = groupCache.get(groupName) {
            findOrCreateUserGroup(userId)
        }.id

        logger.info { "Create destination in group: $groupId" }
        // Clears cached destinations before creating, so a later `findExistingDestination`
        // refetches rather than returning a stale result.
        destinationCache.invalidateAll()

        // The caller's request is copied with the resolved group id, so the destination is placed
        // in the user's group whatever `groupId` the request carried.
        val destinationWithGroupIdRequest = destinationRequest.copy(groupId = groupId)

        val httpResponse = httpClient.post("/v1/destinations") {
            setBody(destinationWithGroupIdRequest)
        }

        if (httpResponse.status.isSuccess()) {
            val response: FivetranResponse<FivetranDestinationResponse> = httpResponse.body()
            // A success response without `data` returns null instead of throwing.
            val result = response.data ?: return null
            // Only a setup status of `CONNECTED` counts as usable; any other status goes to the
            // cleanup below.
            if (result.setupStatus == SetupState.CONNECTED) {
                return result
            }

            logger.error { "Can't setup destination, setup tests are failed: ${result.setupTests}" }
            // Removes the destination that was just created in the user's group before failing, so
            // a later call can create it again.
            deleteDestination(userId)
            error("Can't setup destination, setup tests are failed: ${result.setupTests}")
        } else {
            error("Fivetran destination was not created: ${httpResponse.status}: ${httpResponse.bodyAsText()}")
        }
    }

    /**
     * Resolves the user's group, clears both caches and deletes the destination addressed by the
     * group id; returns true on success, throws on failure, and returns false only when the config
     * is empty.
     */
    override suspend fun deleteDestination(userId: String): Boolean {
        if (fivetranNotAvailable()) {
            return false
        }
        val groupId = groupCache.get(FivetranTools.generateGroupName(userId)) {
            findOrCreateUserGroup(userId)
        }.id
        logger.info { "Delete destination in group: $groupId" }

        destinationCache.invalidateAll()
        // Clearing `groupCache` here means the next call for any user looks the group up again
        // through `findOrCreateUserGroup`.
        groupCache.invalidateAll()

        // The destination is addressed by its group's id, the same id `findExistingDestination`
        // uses.
        val response: HttpResponse = httpClient.delete("/v1/destinations/$groupId")
        return if (response.status.isSuccess()) {
            logger.info { "Fivetran destination for $groupId was deleted successfully" }
            true
        } else {
            throw IllegalStateException("Fivetran destination was not deleted: ${response.status}: ${response.bodyAsText()}")
        }
    }

    /**
     * Looks up the destination of the user's group: finds the group, checks the destination
     * cache, fetches the destination over HTTP and caches a found result.
     */
    override suspend fun findExistingDestination(userId: String): FivetranDestinationResponse? {
        if (fivetranNotAvailable()) {
            return null
        }

        val group = groupCache.get(FivetranTools.generateGroupName(userId)) { findOrCreateUserGroup(userId) }
        logger.info { "Try to find destination in group: ${group.id}" }

        destinationCache.get(group.id)?.let { return it }

        // Any non-success status, not-found included, is logged at info and yields null rather
        // than an exception.
        val response = httpClient.get("/v1/destinations/${group.id}")
        val body =
            if (response.status.isSuccess()) {
                response.body<FivetranResponse<FivetranDestinationResponse>>().data
            } else {
                val message = response.bodyAsText()
                logger.info { "Fivetran destination was not found: ${response.status}: $message" }
                null
            }

        // Only found destinations are cached
        body?.let { destinationCache.put(group.id, it) }

        return body
    }

    /** Build a connect card for the given service.
     * Finds or creates the user's group through the cache and then
     * posts a new connector to Fivetran. */
    override suspend fun createConnectCard(
        userId: String,
        service: String,
        schema: String,
        table: String?,
    ): FivetranConnectorResponse? {
        if (fivetranNotAvailable())
            return null

        // Resolves the user's group through the cache, loading or creating it on a miss, before
        // the connector is created in it.
        val groupId = groupCache
            .get(FivetranTools.generateGroupName(userId)) {
                findOrCreateUserGroup(userId)
            }
            .id
        // Creates the connector with the given service, its `schema` and optional `table` config,
        // and a connect card whose redirect URI comes from the client config.
        val response = httpClient.post(
            CONNECTORS_ENDPOINT
        ) {
            setBody(
                FivetranCreateConnectorRequest(
                    service = service,
                    groupId = groupId,
                    config = FivetranCreateConnectorConfig(
                        table = table,
                        schema = schema,
                    ),
                    connectCardConfig = FivetranConnectCardConfig(
                        redirectUri = fivetranClientConfig.connectorCardRedirectURI
                    )
                )
            )
        }

        val status = response.status
        if (status.isSuccess())
            return response.body<FivetranResponse<FivetranConnectorResponse>>().data

        // A failed create throws with the status and body text, while a success with no `data`
        // returns null.
        val error = response.bodyAsText()
        throw IllegalStateException("Fivetran connector was not created: $status: $error")
    }

    override suspend fun getExistingConnectors(userId: String): List<FivetranConnectorResponse> {
        if (fivetranNotAvailable()) {
            return emptyList()
        }
        // The user's group is cached under its generated group name
        groupCache.get(FivetranTools.generateGroupName(userId)) { findOrCreateUserGroup(userId) }.let {
            // Lists the connections of the user's group, resolved through the cache or created on
            // a miss.
            val response = httpClient.get("/v1/groups/${it.id}/connections")
            if (response.status.isSuccess()) {
                val body = response.body<FivetranResponse<FivetranResponseItems<FivetranConnectorResponse>>>()
                // A success with no `data` or no `items` gives an empty list; a failure status
                // throws.
                return body.data?.items ?: emptyList()
            } else {
                throw IllegalStateException("Fivetran connectors was not found: ${response.status}: ${response.bodyAsText()}")
            }
        }
    }

    /**
     * Deletes the connection by id alone, so `userId` plays no part in the request; a success is
     * logged and a failure throws `IllegalStateException`.
     */
    override suspend fun deleteConnector(userId: String, fivetranConnectorId: String) {
        if (fivetranNotAvailable()) {
            return
        }

        val response = httpClient.delete("/v1/connections/${fivetranConnectorId}")
        if (response.status.isSuccess()) {
            logger.info { "Fivetran connector for ${fivetranConnectorId} was deleted successfully" }
        } else {
            throw IllegalStateException("Fivetran connector was not deleted: ${response.status}: ${response.bodyAsText()}")
        }
    }

    /**
     * Failures are logged at error level and yield null, so callers cannot tell a failed request
     * from an empty `data` field.
     */
    override suspend fun fetchConnectorDetails(userId: String, fivetranConnectorId: String): FivetranConnectorResponse? {
        if (fivetranNotAvailable()) return null

        val response = httpClient.get("/v1/connections/$fivetranConnectorId")

        if (response.status.isSuccess()) {
            return response.body<FivetranResponse<FivetranConnectorResponse>>().data
        }

        val bodyAsText = response.bodyAsText()
        logger.error {
            "Fivetran connector details $fivetranConnectorId was not fetched: ${response.status}: $bodyAsText"
        }
        return null
    }

    override suspend fun fetchSchemaSettings(userId: String, fivetranConnectorId: String): FivetranConnectorSchemaConfig? {
        if (fivetranNotAvailable()) return null

        val response = httpClient.get("/v1/connections/$fivetranConnectorId/schemas")

        // A 404 is treated as no schema yet and logged at info; other failures are logged at
        // error; both return null.
        if (response.status == HttpStatusCode.NotFound) {
            logger.info { "Fivetran schema details not found for $fivetranConnectorId"}
            return null
        }

        if (response.status.isSuccess()) {
            return response.body<FivetranResponse<FivetranConnectorSchemaConfig>>().data
        }

        val bodyAsText = response.bodyAsText()
        logger.error {
            "Fivetran schema details $fivetranConnectorId was not fetched: ${response.status}: $bodyAsText"
        }
        return null
    }

    override suspend fun fetchTableColumnsSettings(
        userId: String,
        fivetranConnectorId: String,
        schema: String,
        table: String,
    ): FivetranTableColumnsConfig? {
        if (fivetranNotAvailable()) return null

        // Schema and table names are placed into the path and then percent-encoded, for example a
        // table named "my table" becomes "my%20table".
        val url = validUrlPath("/v1/connections/$fivetranConnectorId/schemas/$schema/tables/$table/columns")
        val response: HttpResponse = httpClient.get(url)

        return when {
            response.status.isSuccess() -> response.body<FivetranResponse<FivetranTableColumnsConfig>>().data
            else -> {
                val message =
                    "Fivetran table columns details $fivetranConnectorId was not fetched: ${response.status}: ${response.bodyAsText()}"
                logger.error { message }
                null
            }
        }
    }

    /**
     * Sends the given modification as a PATCH body and returns the updated connector, or null
     * after logging a failure.
     */
    override suspend fun modifyConnectorSettings(
        userId: String,
        fivetranConnectorId: String,
        fivetranModifyConnector: FivetranModifyConnector,
    ): FivetranConnectorResponse? {
        if (fivetranNotAvailable()) return null

        val url = "/v1/connections/$fivetranConnectorId"

        val result =
            httpClient.patch(url) {
                setBody(fivetranModifyConnector)
            }

        val status = result.status
        return when {
            status.isSuccess() -> result.body<FivetranResponse<FivetranConnectorResponse>>().data
            else -> {
                val bodyAsText = result.bodyAsText()
                logger.error { "Fivetran connector has not been updated: $status: $bodyAsText" }
                null
            }
        }
    }

    /**
     * Applies per-schema changes: for each schema it first tries one request for the whole schema,
     * and on any exception falls back to table-level or column-level requests.
     */
    override suspend fun modifyConnectorTablesSettings(
        userId: String,
        fivetranConnectorId: String,
        diffRequest: List<FivetranModifySchemaHolder>
    ) {
        if (!fivetranNotAvailable()) {
            // Schemas are handled in name order, one after another, so requests for a connector
            // are never sent concurrently.
            diffRequest
                .sortedBy { it.schemaName }
                .forEach { (schemaName, schemaTables, schema) ->
                    // try to update the whole schema
                    try {
                        // The whole-schema body carries the schema's enabled flag and a map of
                        // table name to table change. Any exception from this call, including one
                        // raised while decoding a failed response, sends that schema down the
                        // fallback path.
                        fivetranConnectorSchemaChangeRequest(
                            fivetranConnectorId = fivetranConnectorId,
                            schemaName = schemaName,
                            fivetranModifySchema = FivetranModifySchema(
                                schema.enabled,
                                schemaTables.associate { it.tableName to it.table }
                            )
                        )
                    } catch (e: Exception) {
                        // else update each table, or its writable columns when the table is not explicitly writable
                        schemaTables
                            .flatMap { (tableName, table) ->
                                if (table.readOnly == false) {
                                    // Only a table whose `readOnly` is exactly false is patched as
                                    // a whole; `true` and null both go to the column branch.
                                    listOfNotNull(
                                        fivetranConnectorTableChangeRequest(
                                            fivetranConnectorId = fivetranConnectorId,
                                            schemaName = schemaName,
                                            tableName = tableName,
                                            table = table
                                        )
                                    )
                                } else {
                                    // Column fallback: each column whose `readOnly` is not true is
                                    // patched alone. For a table with columns a (`readOnly` =
                                    // true), b (false) and c (null), only b and c are sent.
                                    table.columns
                                        .filter { it.value.readOnly != true }
                                        .mapNotNull { (columnName, column) ->
                                            fivetranConnectorColumnChangeRequest(
                                                fivetranConnectorId = fivetranConnectorId,
                                                schemaName = schemaName,
                                                tableName = tableName,
                                                columnName = columnName,
                                                column = column
                                            )
                                        }
                                }
                            }
                    }
                }
        }
    }

    /**
     * PATCHes one schema of a connector and returns the decoded schema config from the response.
     */
    private suspend fun fivetranConnectorSchemaChangeRequest(
        fivetranConnectorId: String,
        schemaName: String,
        fivetranModifySchema: FivetranModifySchema
    ): FivetranConnectorSchemaConfig {
        val urlPath = "/v1/connections/$fivetranConnectorId/schemas/$schemaName"
        // The path is percent-encoded because schema names go straight into it.
        val url = validUrlPath(urlPath)
        val response: HttpResponse = httpClient.patch(url) {
            setBody(fivetranModifySchema)
        }

        // A failed update is only logged; the response body is still read below.
        val status = response.status
        if (!status.isSuccess()) {
            val errorMessage = response.bodyAsText()
            logger.error { "Fivetran connector schema has not been updated: $status: $errorMessage" }
        }

        // The body is decoded whatever the status; a failure body that does not match the expected
        // shape makes this throw, which `modifyConnectorTablesSettings` catches.
        val fivetranConnectorSchemaResponse: FivetranResponse<FivetranConnectorSchemaConfig> = response.body()
        return fivetranConnectorSchemaResponse.data
    }

    // Patches a Fivetran connector's table settings and returns the updated schema config.
    private suspend fun fivetranConnectorTableChangeRequest(
        fivetranConnectorId: String,
        schemaName: String,
        tableName: String,
        table: FivetranModifyTable
    ): FivetranConnectorSchemaConfig {
        val httpResponse = httpClient.patch(
            validUrlPath("/v1/connections/$fivetranConnectorId/schemas/$schemaName/tables/$tableName")
        ) {
            setBody(table)
        }
        // A failed update is only logged; the body is still decoded below.
        if (!httpResponse.status.isSuccess()) {
            val responseText = httpResponse.bodyAsText()
            logger.error { "Fivetran connector table has not been updated: ${httpResponse.status}: $responseText" }
        }
        // Unlike the column request, a decode failure here is not caught anywhere, so it leaves
        // `modifyConnectorTablesSettings` and stops the remaining schemas.
        val response: FivetranResponse<FivetranConnectorSchemaConfig> = httpResponse.body()
        return response.data
    }

    /**
     * PATCHes one column's settings and returns the schema config, or null after logging a failure
     * status, so `mapNotNull` above skips it.
     */
    private suspend fun fivetranConnectorColumnChangeRequest(
        fivetranConnectorId: String,
        schemaName: String,
        tableName: String,
        columnName: String,
        column: FivetranModifyColumn
    ): FivetranConnectorSchemaConfig? {

        val response: HttpResponse = httpClient.patch(validUrlPath("/v1/connections/$fivetranConnectorId/schemas/$schemaName/tables/$tableName/columns/$columnName")) {

            setBody(
                column
            )
        }

        return when (response.status.isSuccess()) {

            true -> {

                response.body<FivetranResponse<FivetranConnectorSchemaConfig>>().data
            }
            false -> {

                val bodyAsText: String = response.bodyAsText()
                logger.error { "Fivetran connector table column has not been updated: ${response.status}: $bodyAsText" }
                null
            }
        }
    }

    // Sets the connector's schema change handling, makes its schema ready,
    // then starts a sync for it.
    override suspend fun startSync(userId: String, fivetranConnectorId: String): Boolean {
        if(fivetranNotAvailable()) {
            return false
        }
        logger.info { "Block All schema change handling for $fivetranConnectorId"  }
        // Sets schema change handling to `ALLOW_COLUMNS`; the response text is only logged, and
        // its status is not checked.
        val blockSchemaChangesResponse = httpClient.patch("/v1/connections/$fivetranConnectorId/schemas"){
            setBody(
                FivetranSchemaChangeHandlingRequest(
                    SchemaChangeHandling.ALLOW_COLUMNS
                )
            )
        }.bodyAsText()
        logger.info { "Block ALL schema changes handling result($fivetranConnectorId): $blockSchemaChangesResponse"  }
        // Runs after the change-handling PATCH and before the sync, so the sync starts with the
        // schema status set to ready.
        makeSchemaReady(fivetranConnectorId)
        logger.info { "Start to sync: $fivetranConnectorId"  }
        val syncRequest = httpClient.post("/v1/connections/$fivetranConnectorId/sync"){
            setBody(
                FivetranStartSync()
            )
        }
        // The sync response is only logged, so this returns true whenever the config is present,
        // whatever each request's status.
        val syncResponse = syncRequest.bodyAsText()
        logger.info { "Start sync for $fivetranConnectorId: $syncResponse"   }
        return true
    }

    // Clears the blocked-schema entry and sets the schema status to READY;
    // if that request fails, it tries to unpause the connector instead.
    private suspend fun makeSchemaReady(fivetranConnectorId: String) {
        logger.info { "Make schema status ready after setup for $fivetranConnectorId" }
        // Drops this connector's entry from `blockedSchemaCache`, so the blocked-schema value
        // recorded for it is not kept after setup.
        blockedSchemaCache.invalidate(fivetranConnectorId)
        // The status string is lowercased before sending, so the body carries "ready".
        val response = httpClient.patch("/v1/connections/$fivetranConnectorId") {
            setBody(
                FivetranSpecifySchemaStatusRequest(
                    schemaStatus = "READY".lowercase()
                )
            )
        }
        val body = response.bodyAsText()
        val status = response.status
        if (status.isSuccess()) {
            logger.info { "Make schema status ready result($fivetranConnectorId): $body" }
        } else {
            logger.info { "Make schema status ready was not set, because of error(status=$status): $body" }
            logger.info { "Try to unpause connector ${fivetranConnectorId}" }
            // Fallback when setting the status fails: the connector is unpaused with `paused =
            // false`, and that result is only logged.
            val unpauseBody = httpClient.patch("/v1/connections/$fivetranConnectorId") {
                setBody(FivetranPauseConnector(paused = false))
            }.bodyAsText()
            logger.info { "Try to unpause connector result ($fivetranConnectorId): $unpauseBody" }
        }
    }

    /**
     * Stops the connector from syncing until explicitly un-paused by calling un-pause.
     * */
    override suspend fun pauseConnector(
        userId: String,
        fivetranConnectorId: String
    ): FivetranConnectorResponse? {
        if (fivetranNotAvailable()) {
            return null
        }
        logger.info { "Pause connector sync: $fivetranConnectorId" }
        // PATCH /v1/connections/:connector_id
        val pauseResponse =
            httpClient.patch("/v1/connections/${fivetranConnectorId}") {
                // `true` sets the connector's paused flag; a failure is logged and returns null
                // instead of throwing.
                setBody(FivetranPauseConnector(true))
            }
        if (pauseResponse.status.isSuccess()) {
            val response: FivetranResponse<FivetranConnectorResponse> = pauseResponse.body()
            return response.data
        } else {
            val errorBody = pauseResponse.bodyAsText()
            logger.error { "Fivetran connector has not been paused: ${pauseResponse.status}: $errorBody" }
            return null
        }
    }

    /**
     * Run connector test
     */
    override suspend fun runConnectorSetupTest(
        userId: String,
        fivetranConnectorId: String
    ): FivetranConnectorResponse? {

        // skip when Fivetran is not available
        if (fivetranNotAvailable()) {
            return null
        }

        // Starts Fivetran's setup tests for the connector and returns the connector from the
        // response.
        val response =
            httpClient.post("/v1/connections/${fivetranConnectorId}/test") {
                setBody(
                    FivetranRunSetupTestRequest()
                )
            }
        logger.info { "Run connector setup test for: $fivetranConnectorId" }
        // The response is decoded without a status check.
        val connector = response.body<FivetranResponse<FivetranConnectorResponse>>()
        return connector.data
    }

    // Failures are only logged so that the setup can go on.
    override suspend fun blockSchemaForSetup(
        userId: String,
        fivetranConnectorId: String
    ) {
        if (fivetranNotAvailable()) {
            return
        }
        // Runs a schema reload with exclude mode `PRESERVE`; any exception is logged with its
        // message and swallowed.
        try {
            reloadSchemaChangesWithExcluded(fivetranConnectorId)
        } catch (e: Exception) {
            logger.error { "Fail to setup block schema changes for $fivetranConnectorId: ${e.message}" }
        }
    }

    /**
     * Sets the connector's schema status to blocked on capture; the response is cached per connector,
     * so the request is sent only once for each connector.
     */
    private suspend fun waitSchemaFetching(fivetranConnectorId: String) {
        this.blockedSchemaCache.get(fivetranConnectorId) {
            logger.info { "Block schema changes while setup for: $fivetranConnectorId" }

            val blockSchemaResponse: String = this.httpClient.patch(urlString = "/v1/connections/$fivetranConnectorId") {
                setBody(
                    body = FivetranSpecifySchemaStatusRequest("BLOCKED_ON_CAPTURE".lowercase())
                )
            }.bodyAsText()

            logger.info { "Block schema result($fivetranConnectorId):$blockSchemaResponse" }

            // Explicitly return the fetched value
            blockSchemaResponse
        }
    }

    /**
     * POSTs a schema reload for the connector with exclude mode `PRESERVE`, decodes the response
     * and logs only its code and message.
     */
    private suspend fun reloadSchemaChangesWithExcluded(fivetranConnectorId: String) {
        logger.info { "Run reload schema changes with excluded for $fivetranConnectorId" }

        val reloadSchemasResponse: FivetranResponse<FivetranConnectorSchemaConfig> = this.httpClient.post(
            urlString = "/v1/connections/$fivetranConnectorId/schemas/reload"
        ) {
            setBody(
                body = FivetranSchemasReloadRequest(excludeMode = SchemaReloadExcludeMode.PRESERVE)
            )
        }.body()

        logger.info { "Run reload schema changes result($fivetranConnectorId): code=${reloadSchemasResponse.code}, message=${reloadSchemasResponse.message}" }
    }

    /**
     * True when the client config is empty; each public method calls it first and returns its
     * neutral value, while `findOrCreateUserGroup` throws instead.
     */
    private fun fivetranNotAvailable(): Boolean {
        if (this.fivetranClientConfig.isEmpty()) {
            logger.error { "Fivetran Client config is empty" }
            return true
        }

        return false
    }

    /**
     * Percent-encodes characters that may not appear in a URL path and keeps "/" separators, so
     * ids and names can be placed straight into paths.
     */
    private fun validUrlPath(path: String): String {
        return path.encodeURLPath()
    }
}
