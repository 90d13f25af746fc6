/*
 * Connects the app's external ELT operations to the Fivetran connectors client and converts its
 * destination, connector and schema data into the app's connector and ELT settings types. The
 * destination read back as a ConnectorMeta acts as the factory, through its externalEltDelegate,
 * for every listed connector. Reading settings walks fetchConnectorSettings, then fetchSchemas,
 * then fetchTables, then fetchColumns, building a nested schema, table and column map with one
 * column request per table. Writing goes through modifyConnector, which sends connector-level
 * changes first and then only the schema diff. The only state is a lazily created id generator
 * used for connector schema and table names.
 */
package ai.garrovio.cloud.services.elt.fivetran

import ai.garrovio.backend.common.tools.idgenerator.MeaningfulIdsGenerator
import ai.garrovio.cloud.services.elt.ExternalELTManager
import ai.garrovio.cloud.services.elt.fivetran.client.FivetranConnectorsClient
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranConnectorSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranDestinationConfiguration
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyColumn
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyConnector
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifySchemaHolder
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyTable
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranModifyTableHolder
import ai.garrovio.cloud.services.elt.fivetran.domain.FivetranSchemaConfig
import ai.garrovio.cloud.services.elt.fivetran.domain.SetupTestStatus
import ai.garrovio.tools.coroutines.APP_DISPATCHERS_DELAYED_RESULT_TASK
import ai.garrovio.tools.multithread.mapParallel
import ai.garrovio.types.connectors.ConnectorMeta
import ai.garrovio.types.connectors.ConnectorMetaParams
import ai.garrovio.types.connectors.ConnectorSourceType
import ai.garrovio.types.connectors.ConnectorType
import ai.garrovio.types.connectors.CreateExternalConnectorPayload
import ai.garrovio.types.connectors.external.elt.ELTConnectorSchemaConfig
import ai.garrovio.types.connectors.external.elt.ELTConnectorSchemasConfig
import ai.garrovio.types.connectors.external.elt.ELTConnectorSettings
import ai.garrovio.types.connectors.external.elt.ELTTableColumnConfig
import ai.garrovio.types.connectors.external.elt.ELTTableConfig
import ai.garrovio.types.connectors.preview.ConnectorMetaPreview
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Holds no per-user state: every method takes the userId and passes it straight to the client, so
 * calls for different users do not interact here.
 */
class FivetranExternalELTManager(
    private val fivetranConnectorsClient: FivetranConnectorsClient,
) : ExternalELTManager {

    companion object {
        /**
         * getUserDestination puts this constant in the password field instead of any value from
         * the destination config, so a returned meta never holds a real password.
         */
        private const val PASSWORD_PLACEHOLDER = "REPLACE IT"
        private val logger = KotlinLogging.logger {}
    }

    /**
     * Created on first use, so it is only built when a setup call needs a generated schema or
     * table name; both name generators share this one instance.
     */
    private val meaningfulIdsGenerator by lazy { MeaningfulIdsGenerator() }

    /**
     * Builds the Fivetran request from the given meta and sends it under the userId. The input
     * meta is returned unchanged, so the caller learns nothing about the remote result from the
     * return value.
     */
    override suspend fun setUserDestination(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta {
        val fivetranDestinationRequest = FivetranDestinationConfiguration.generateRequest(connectorMeta)

        fivetranConnectorsClient.createDestination(userId, fivetranDestinationRequest)

        return connectorMeta
    }

    override suspend fun unsetUserDestination(userId: String): Boolean {
        return fivetranConnectorsClient.deleteDestination(userId)
    }

    /**
     * Returns null when the client finds no destination for the user; otherwise it rebuilds a
     * ConnectorMeta from the stored config.
     */
    override suspend fun getUserDestination(userId: String): ConnectorMeta? {
        val existingDestination = fivetranConnectorsClient.findExistingDestination(userId) ?: return null
        val destinationConfig = existingDestination.config

        // The service string is matched by case-insensitive substring, with snowflake checked
        // first; for example "Postgres_RDS" maps to Postgres, and any service containing neither
        // word maps to Empty.
        val connectorType = when {
            existingDestination.service.contains("snowflake", ignoreCase = true) -> {
                ConnectorType.Snowflake
            }
            existingDestination.service.contains("postgres", ignoreCase = true) -> {
                ConnectorType.Postgres
            }
            else -> ConnectorType.Empty
        }

        // The title is the raw service string, and only the database from the config goes into
        // params.
        return ConnectorMeta(
            title = existingDestination.service,
            connectorType = connectorType,
            user = destinationConfig.user,
            password = PASSWORD_PLACEHOLDER,
            host = destinationConfig.host,
            port = destinationConfig.port,
            params = ConnectorMetaParams.dbParam(destinationConfig.database),

            sourceType = ConnectorSourceType.ExternalElt
        )
    }

    /**
     * Chooses which destination's delegate will build the connector metas: an in-app destination
     * wins and skips the remote lookup entirely.
     */
    override suspend fun getUserConnectors(userId: String, inAppDestination: ConnectorMeta?): List<ConnectorMeta> {
        val connectorDestination = if (inAppDestination != null) {
            logger.info {
                "In app elt destination was provided, use it for new connector"
            }
            inAppDestination
        } else {
            getUserDestination(userId) ?: run {
                logger.info {
                    "User $userId does not have fivetran destination"
                }
                // This return leaves getUserConnectors itself, not just run, so a user with no
                // destination gets an empty list and no connector request is made.
                return emptyList()
            }
        }

        // Map<ConnectorServiceId, ConnectorServiceIconUrl>
        val serviceIconMap = fivetranConnectorsClient.connectorsMetaPreview()?.items?.associate {
            // If the preview call yields null, the map is empty and every connector gets a null
            // logo; if two preview items share an id, associate keeps the last icon.
            it.id to it.iconUrl
        }.orEmpty()

        // Each remote connector becomes a meta through the chosen destination's delegate; the
        // connector's schema string serves as its name, and its service is the key for the logo
        // lookup.
        return fivetranConnectorsClient.getExistingConnectors(userId)
            .map { externalConnector ->
                connectorDestination.externalEltDelegate.createExternalElt(
                    connectorId = externalConnector.id,
                    connectorName = externalConnector.schema,
                    connectorService = externalConnector.service,
                    connectCardUri = externalConnector.connectCard?.uri,
                    connectorLogo = serviceIconMap[externalConnector.service],
                    userId = userId,
                    connectorSetupReady = externalConnector.status.connectorReady,
                    connectorActivated = externalConnector.status.connectorActivated
                )
            }
    }

    /**
     * Looks the connector up again by the id held in the meta's delegate, returns null if the
     * details are missing, and otherwise returns whatever setupELTStatus produces from the fresh
     * activated, ready and paused flags.
     */
    override suspend fun refreshConnectorMeta(userId: String, connectorMeta: ConnectorMeta): ConnectorMeta? {
        val connectorId = connectorMeta.externalEltDelegate.externalEltConnectorId

        val externalConnector = fivetranConnectorsClient.fetchConnectorDetails(userId, connectorId) ?: return null

        return connectorMeta.externalEltDelegate.setupELTStatus(
            connectorActivated = externalConnector.status.connectorActivated,
            connectorReady = externalConnector.status.connectorReady,
            connectorIsPaused = externalConnector.paused
        )
    }

    override suspend fun deleteConnector(userId: String, externalConnectorId: String) {
        fivetranConnectorsClient.deleteConnector(userId, externalConnectorId)
    }

    override suspend fun setupConnectorByPreview(
        userId: String,
        connectorMetaPreview: ConnectorMetaPreview,
        schema: String?,
        table: String?
    ): CreateExternalConnectorPayload? {
        // A null or blank argument is replaced by a generated id, so schema "  " becomes a new
        // generated name rather than being sent as is.
        val connectorSchemaName = schema?.takeIf { it.isNotBlank() } ?: generateConnectorSchemaName()
        val connectorTableName = table?.takeIf { it.isNotBlank() } ?: generateConnectorTableName()
        logger.info { "Setup fivetran connector by preview for UserId(id=$userId): connectorService=${connectorMetaPreview.id}, schema=$connectorSchemaName, table=$connectorTableName" }

        val externalConnector = fivetranConnectorsClient.createConnectCard(
            userId = userId,
            service = connectorMetaPreview.id,
            schema = connectorSchemaName,
            table = connectorTableName
        ) ?: return null
        // Returns null only when card creation itself yields null; a connector that comes back
        // without a connect card makes requireNotNull throw IllegalArgumentException instead.
        return CreateExternalConnectorPayload(
            externalConnectorId = externalConnector.id,
            uri = requireNotNull(externalConnector.connectCard) { "Connector card was empty, can't create payload" }.uri,
            service = connectorMetaPreview.id,
            connectorSchemaName = connectorSchemaName,
            connectorTableName = connectorTableName,
            iconUrl = connectorMetaPreview.iconUrl,
            externalConnectorStatus = externalConnector.status.toExternalConnectorStatus()
        )
    }

    override suspend fun startSync(userId: String, externalConnectorId: String): Boolean {
        return fivetranConnectorsClient.startSync(userId, externalConnectorId)
    }

    /**
     * Reports success whenever the client returns any non-null result; the returned object is not
     * inspected.
     */
    override suspend fun pauseConnector(userId: String, externalConnectorId: String): Boolean {
        // TODO Verify paused
        return fivetranConnectorsClient.pauseConnector(userId, externalConnectorId) != null
    }

    /**
     * Never returns null: missing or incomplete connectors yield default settings with a "00:00"
     * daily sync time and no schema config.
     */
    override suspend fun fetchConnectorSettings(userId: String, externalConnectorId: String): ELTConnectorSettings {
        val connectorDetails = fivetranConnectorsClient.fetchConnectorDetails(userId, externalConnectorId)

        if (connectorDetails == null) {
            logger.info {
                "Fivetran connector details $externalConnectorId was not found"
            }
            // A connector that cannot be found is not treated as an error here; the caller
            // receives the same default settings as for an incomplete one.
            return ELTConnectorSettings(dailySyncTime = "00:00")
        }

        // Trying to investigate why connector is not completed
        if (connectorDetails.status.notComplete) {
            logger.info {
                "Fivetran connector state was not complete for $externalConnectorId, try to investigate it"
            }

            // The setup test only feeds the log below; its outcome does not change the returned
            // settings.
            val setupTestStatus = fivetranConnectorsClient.runConnectorSetupTest(userId, externalConnectorId)

            val setupFailures = setupTestStatus?.setupTests?.filter {
                it.status == SetupTestStatus.FAILED
            }

            if (!setupFailures.isNullOrEmpty()) {
                logger.info {
                    "Fivetran connector $externalConnectorId has problems while setup: $setupFailures"
                }
            }

            return ELTConnectorSettings(dailySyncTime = "00:00")
        }

        // Serves as the base for every later return path, so a schema failure still reports the
        // real sync time, interval and paused flag.
        val defaultElt = ELTConnectorSettings(
            dailySyncTime = connectorDetails.dailySyncTime ?: "00:00",
            syncIntervalMinutes = connectorDetails.syncFrequency,
            paused = connectorDetails.paused
        )

        // If the first schema fetch is null and the connector is not blocked, the schema is
        // blocked for setup and fetched once more; a blocked connector gets null with no retry.
        val fivetranSchemaSettings = fivetranConnectorsClient.fetchSchemaSettings(userId, externalConnectorId)
            ?: if (!connectorDetails.status.blockedOnSystemOrUser) {
                logger.info { "No schemas were found for $externalConnectorId, try to setup schema" }
                fivetranConnectorsClient.blockSchemaForSetup(userId, externalConnectorId)
                // Refetch
                fivetranConnectorsClient.fetchSchemaSettings(userId, externalConnectorId)
            } else {
                null
            }

        if (fivetranSchemaSettings == null) {
            logger.info { "Failed to setup schema for $externalConnectorId" }
            return defaultElt
        }

        val schemas = fetchSchemas(fivetranSchemaSettings, userId, externalConnectorId)

        // setupOriginal runs on the copy after schemas are attached, so whatever it records covers
        // the full schema tree.
        return defaultElt
            .copy(eltConnectorSchemasConfig = ELTConnectorSchemasConfig(schemas = schemas))
            .also { it.setupOriginal() }
    }

    private suspend fun fetchSchemas(
        schemasConfig: FivetranConnectorSchemaConfig,
        userId: String,
        fivetranConnectorId: String
    ): Map<String, ELTConnectorSchemaConfig> {
        logger.info { "Fetch Fivetran Schema Meta: connectorId=$fivetranConnectorId" }

        // mapValues keeps the schema names as keys; schemas are handled one after another, while
        // tables inside each schema go in parallel.
        return schemasConfig.schemas.mapValues {
            val schemaName = it.key
            val fivetranSchema = it.value

            val tables = fetchTables(
                schema = fivetranSchema,
                userId = userId,
                fivetranConnectorId = fivetranConnectorId,
                schemaName = schemaName,
            )

            ELTConnectorSchemaConfig(
                originalName = schemaName,
                nameInDestination = fivetranSchema.nameInDestination,
                enabled = fivetranSchema.enabled,
                tables = tables,
            )
        }
    }

    private suspend fun fetchTables(
        schema: FivetranSchemaConfig,
        userId: String,
        fivetranConnectorId: String,
        schemaName: String
    ): Map<String, ELTTableConfig> {
        logger.info { "Fetch Fivetran Table Meta: connectorId=$fivetranConnectorId, schema=$schemaName" }
        // At most two tables of a schema are fetched at once on the delayed-result dispatcher; the
        // keys come from a map, so toMap cannot drop a duplicate table.
        return schema.tables.entries.mapParallel(
            dispatcher = APP_DISPATCHERS_DELAYED_RESULT_TASK,
            parallelism = 2,
        ) { (tableName, fivetranTable) ->
            logger.debug { "Fetch Fivetran Meta for $schemaName.$tableName" }
            val columns = fetchColumns(
                userId = userId,
                fivetranConnectorId = fivetranConnectorId,
                schemaName = schemaName,
                tableName = tableName,
            )

            // A table is read-only when its patch settings do not allow changes to enabled;
            // modifyConnector passes this flag back unchanged.
            tableName to ELTTableConfig(
                nameInDestination = fivetranTable.nameInDestination,
                enabled = fivetranTable.enabled,
                columns = columns,
                readOnly = fivetranTable.enabledPatchSettings.allowed.not(),
            )
        }.toMap()
    }

    private suspend fun fetchColumns(
        userId: String,
        fivetranConnectorId: String,
        schemaName: String,
        tableName: String,
    ): Map<String, ELTTableColumnConfig> {
        // A null response yields an empty column map, as does a response whose columns are null,
        // so the table is still listed.
        val tablesColumnsConfig = fivetranConnectorsClient.fetchTableColumnsSettings(
            userId = userId,
            fivetranConnectorId = fivetranConnectorId,
            schema = schemaName,
            table = tableName,
        ) ?: return emptyMap()

        return tablesColumnsConfig.columns?.mapValues {
            val fivetranColumn = it.value

            ELTTableColumnConfig(
                nameInDestination = fivetranColumn.nameInDestination,
                enabled = fivetranColumn.enabled,
                hashed = fivetranColumn.hashed,
                isPrimaryKey = fivetranColumn.isPrimaryKey,
                readOnly = fivetranColumn.enabledPatchSettings.allowed.not(),
            )
        } ?: emptyMap()
    }

    /**
     * Does nothing unless settingsChanged is true; connector-level and schema-level changes are
     * then checked and sent independently.
     */
    override suspend fun modifyConnector(
        userId: String,
        externalConnectorId: String,
        eltConnectorSettings: ELTConnectorSettings,
    ) {
        if (eltConnectorSettings.settingsChanged().not()) {
            logger.info { "ELT settings have no changes: $externalConnectorId" }
            return
        }

        logger.info { "Modify Fivetran Connector: $externalConnectorId" }
        if (eltConnectorSettings.connectorChanged()) {
            logger.info { "Fivetran connector has changes: $externalConnectorId" }

            val syncFrequency = eltConnectorSettings.syncIntervalMinutes
            // Daily sync time is only sent for a daily (1440 minutes) interval
            val dailySyncTime = eltConnectorSettings.dailySyncTime.takeIf {
                // With syncIntervalMinutes = 360 the request carries dailySyncTime = null, even if
                // the settings hold a time.
                syncFrequency == FivetranModifyConnector.DEFAULT_SYNC_INTERVAL
            }

            // Sent before any schema request, so if this call throws, the schema changes below are
            // not sent.
            fivetranConnectorsClient.modifyConnectorSettings(
                userId = userId,
                fivetranConnectorId = externalConnectorId,
                fivetranModifyConnector = FivetranModifyConnector(
                    syncFrequency = syncFrequency,
                    dailySyncTime = dailySyncTime,
                    paused = eltConnectorSettings.paused,
                )
            )
        }

        // A connector-only change ends here after its modify call, with no table request.
        if (eltConnectorSettings.schemaChanged().not()) {
            return
        }

        logger.info { "Fivetran schema has changes: $externalConnectorId" }
        // Only the schemasDiff result is turned into the request, so unchanged schemas and tables
        // are not sent.
        val schemaDiff = eltConnectorSettings.schemasDiff()

        val request = schemaDiff.eltConnectorSchemasConfig.schemas.map { (schemaName, schema) ->
            FivetranModifySchemaHolder(
                schemaName = schemaName,
                tables = schema.tables.map { (tableName, table) ->
                    FivetranModifyTableHolder(
                        tableName = tableName,
                        table = FivetranModifyTable(
                            enabled = table.enabled,
                            columns = table.columns
                                .filter { !it.value.readOnly }
                                .mapValues { (_, col) ->
                                    FivetranModifyColumn(
                                        enabled = col.enabled,
                                        hashed = col.hashed,
                                        readOnly = col.readOnly
                                    )
                                },
                            readOnly = table.readOnly
                        )
                    )
                },
                schema = schema.copy(
                    enabled = schema.enabled || schema.tables.any { it.value.enabled } // Enable the schema when any of its tables is enabled
                )
            )
        }

        // All schema and table changes go in one call, built after any connector-level update has
        // completed.
        fivetranConnectorsClient.modifyConnectorTablesSettings(userId, externalConnectorId, request)
    }

    /**
     * Each call draws a fresh id from the shared generator, so schema and table names generated in
     * one setup are two separate values.
     */
    private fun generateConnectorSchemaName(): String {
        return meaningfulIdsGenerator.generateId()
    }

    private fun generateConnectorTableName(): String {
        return meaningfulIdsGenerator.generateId()
    }

}
