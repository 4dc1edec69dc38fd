/*
 * Builds and holds the shared per-connector state that MySQL source tasks read while running. The
 * first init call checks the driver, sets up the REST client and metrics cache, then preProcessor
 * lists the schema's base tables and records the start timestamp and binlog position on that
 * connection. It then optionally extracts DDL through worker threads, filters tables by whitelist
 * and blacklist, loads column types and the timezone, assigns every table a topic partition, and
 * creates or alters the topics. Tasks register through init with source "TASK" and leave through
 * detachTask, and the last one out triggers resetProcessor. taskLock guards the task set and the
 * one-time setup, and topicLock guards partitions added later for unknown tables.
 */
package com.huawei.cdc.connect.mysql.processor;

import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.kafka.TopicCreation;
import com.huawei.cdc.common.metadata.cache.CacheUtil;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.common.util.DBDriverManager;
import com.huawei.cdc.connect.mysql.config.ConnectorConfig;
import com.huawei.cdc.connect.mysql.exception.TableDetailsNotFoundException;
import com.huawei.cdc.connect.mysql.util.BinlogPosition;
import com.huawei.cdc.connect.mysql.util.CommonConstants;
import com.huawei.cdc.connect.mysql.util.TopicPartitionData;
import com.huawei.cdc.parser.java.mysql.MySQLDDLParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(TaskProcessor.class);

    /**
     * Guards associatedTasks and the whole one-time setup in init, so a second caller blocks until
     * the first has loaded the configuration or failed.
     */
    private final Object taskLock = new Object();

    /**
     * Serialises the lazy creation of global-topic partitions for tables first seen after
     * initialisation, in getTopicPartitionForTable.
     */
    private final Object topicLock = new Object();

    /**
     * True only after preProcessor has completed inside init; cleared by resetProcessor so that
     * the next init call runs the full setup again.
     */
    private final AtomicBoolean processorLiveliness = new AtomicBoolean(false);

    /**
     * Recreated on every full initialisation; used for createOrAlterTopic and deleteDdlTopic, and
     * set to null by invalidateProcessor.
     */
    TopicCreation topicCreation;

    /**
     * Ids of tasks that called init with source "TASK"; invalidateProcessor sets it to null, which
     * is why detachTask, resetProcessor and getAssociatedTasks check for null.
     */
    Set<String> associatedTasks = new HashSet<>();

    /**
     * Server Config. If Not configured, any Error Posting to Server Will be
     * skipped.
     */
    private boolean isRestServerConfigured;

    /**
     * Connector Name. To which the TaskProcessor is associated.
     */
    private String connectorName;

    /**
     * Connector Client to interact with the server.
     */
    private ConnectorClient connectorClient;

    private ConnectorConfig config;

    /**
     * Schema-qualified names such as "shop.orders", produced by getQualifiedTables during
     * preProcessor.
     */
    private List<String> qualifiedTables;

    /**
     * Stays null unless the alternate primary key configuration yields at least one valid array;
     * keyed by the "tableName" value exactly as configured.
     */
    private Map<String, Set<String>> alternatePrimaryKeyColumns;

    // Table name to topic partition mapping.
    ConcurrentHashMap<String, TopicPartitionData> topicMap = new ConcurrentHashMap<>();

    /**
     * Topic name to partition count, built by processTablesForTopics and handed whole to
     * createOrAlterTopic.
     */
    private ConcurrentHashMap<String, Integer> topicPartitionNumber = new ConcurrentHashMap<>();

    /**
     * Schema-qualified names of schema tables dropped by filtering; filled only when a whitelist
     * or blacklist is actually set.
     */
    private Set<String> excludedSet = new HashSet<>();

    /**
     * Next free partition index on the global topic from config.getTopic(); reset to 0 at each
     * full initialisation.
     */
    int globalTopicPartitionCount;

    private CacheUtil cacheUtil;

    /**
     * The caller kind given to the initialising init call; only "CONNECTOR" allows schema
     * auto-create processing.
     */
    private String source;

    /**
     * Database clock in milliseconds, read on the same connection that listed the tables.
     */
    public long startDatabaseTimestamp;

    /**
     * Binlog file, position and GTID set where reading begins; see setStartPosition for which
     * source wins.
     */
    private BinlogPosition startPosition;

    public String databaseTimezone;

    public String getDatabaseTimezone() {
        return databaseTimezone;
    }

    /**
     * Bare table name (no schema prefix) to column name to COLUMN_TYPE; preProcessor wraps it in a
     * ConcurrentHashMap and updateTable replaces whole per-table maps in it.
     */
    protected Map<String, Map<String, String>> qualifiedTablesColTypes;

    /**
     * Given to every SchemaProcessor during schema auto-create processing as its output queue; no
     * method in this class takes from it.
     */
    public LinkedBlockingQueue<SourceRecord> ddlRecordQueue = new LinkedBlockingQueue<>();

    /**
     * Looks the table up by bare name and throws instead of returning null, so callers must handle
     * tables absent from the initial load or from updateTable.
     */
    public Map<String, String> getTableColumnTypes(final String table)
            throws TableDetailsNotFoundException {
        if (!qualifiedTablesColTypes.containsKey(table)) {
            throw new TableDetailsNotFoundException(table);
        }
        return qualifiedTablesColTypes.get(table);
    }

    public BinlogPosition getStartPosition() {
        return startPosition;
    }

    public ConnectorConfig getConfig() {
        return config;
    }

    /**
     * Writes three cache entries keyed by task id; a submissionId of "-1" skips the writes,
     * matching initCache, which builds no cache for a job execution id of "-1".
     */
    public void updateMetrics(final String taskId, final int table,
            final long count, final long data, final String submissionId) {
        if (!"-1".equals(submissionId)) {
            cacheUtil.put("cdc-records-" + taskId, String.valueOf(count));
            cacheUtil.put("cdc-tables-" + taskId, String.valueOf(table));
            cacheUtil.put("cdc-data-" + taskId, String.valueOf(data));
        }
    }

    private void setRestServer() {
        isRestServerConfigured = ConnectorClient.isRestServerConfigured();
    }

    public void postHeartbeat(final HeartbeatData data) {
        connectorClient.createSourceHeartbeat(data);
    }

    public List<String> getTables() {
        return this.qualifiedTables;
    }

    /**
     * The client is always created, so postHeartbeat has a client, but initSource runs only when a
     * REST server is configured.
     */
    private void initConnectorClient() {
        connectorClient = new ConnectorClient();
        if (isRestServerConfigured) {
            connectorClient.initSource("MYSQL", true);
        }
    }

    private void initCache() {
        // Builds the cache at most once per processor and never for job execution id "-1"; a
        // producer failure aborts init with ConnectException while the liveliness flag is still
        // false.
        if (cacheUtil == null && !"-1".equals(config.getJobExecutionId())) {
            cacheUtil = new CacheUtil(config.getJobExecutionId());
            try {
                cacheUtil.initProducerOnly();
            } catch (Exception e) {
                log.error("Error initializing kafka producer", e);
                throw new ConnectException(e);
            }
        }
    }

    /**
     * Returns null rather than an empty set when no annotation exists for the table or none was
     * configured.
     */
    public Set<String> getAlternatePrimaryKeyColumns(final String table) {
        if (alternatePrimaryKeyColumns != null
                && alternatePrimaryKeyColumns.containsKey(table)) {
            return alternatePrimaryKeyColumns.get(table);
        }
        return null;
    }

    /**
     * Removing the last registered task resets the processor, so the next init call reloads
     * everything from the database.
     */
    public void detachTask(final String taskId) {
        synchronized (taskLock) {
            if (associatedTasks != null) {
                associatedTasks.remove(taskId);
                if (associatedTasks.isEmpty()) {
                    log.debug("Task set empty, reset called from task {}",
                            taskId);
                    // Runs while taskLock is held; Java monitors are reentrant, so the nested
                    // synchronized block in resetProcessor does not block this thread.
                    resetProcessor();
                }
            }
            // getAssociatedTasks takes taskLock again, which the reentrant monitor allows.
            log.debug("Tasks {} associated with TaskProcessor {}",
                    getAssociatedTasks(), this.hashCode());
        }
    }

    /**
     * Clears the flag first, then the task set under taskLock, then tells the factory about this
     * connector name.
     */
    public void resetProcessor() {
        processorLiveliness.set(false);
        synchronized (taskLock) {
            if (associatedTasks != null) {
                associatedTasks.clear();
            }
        }
        TaskProcessorFactory.getInstance().relieveTaskProcessor(connectorName);
    }

    /**
     * Errors are dropped without a call when no REST server is configured or the submission id is
     * "-1".
     */
    public void postError(final String severity, final String status,
            final Exception exception, final String submissionId) {
        if (isRestServerConfigured && !"-1".equals(submissionId)) {
            connectorClient.postError("mysql", submissionId, severity, status,
                    exception);
        }
    }

    /**
     * A failure inside the locked setup propagates with processorLiveliness still false, so a
     * later init call retries the whole setup from the start.
     */
    public void init(final ConnectorConfig config, final String source) {

        DBDriverManager.getInstance().checkForMySqlDriver(
                config.getDBDriverFileName());

        // For a task, its id is registered on every call, even when the processor is already live.
        // The driver check above also runs on every call, including calls that return early.
        if ("TASK".equals(source)) {
            synchronized (taskLock) {
                // Add associated Task.
                associatedTasks.add(config.getIntTaskId());
                if (processorLiveliness.get()) {
                    return;
                }
            }
            log.debug("{} tasks associated with TaskProcessor {}",
                    getAssociatedTasks(), this.hashCode());
        }

        // Only a caller that finds the flag false runs the steps below. The flag is set under the
        // lock once they succeed, so other callers wait until config is loaded.
        synchronized (taskLock) {
            if (processorLiveliness.get()) {
                // Already initialized.
                return;
            }
            // A fresh TopicCreation and a zero partition counter are needed because
            // processTablesForTopics rebuilds the numbering from scratch on each full
            // initialisation.
            topicCreation = new TopicCreation();
            this.source = source;

            this.globalTopicPartitionCount = 0;
            this.config = config;
            this.connectorName = config.getConnectorName();

            // Order matters: initConnectorClient reads the flag set by setRestServer, and
            // initCache reads the config assigned just above.
            setRestServer();
            initConnectorClient();
            initCache();

            preProcessor();
            // Initializing Processor.
            processorLiveliness.set(true);
        }
    }

    /**
     * Retrieves alt primary key annotation from the configuration. Parses and
     * stores the annotations in a map - tablename -> list of alternate primary
     * key columns. Users can specify annotations for more than one tables by
     * specifying JSON array value.
     */
    private void processAlternatePrimaryKeys() {
        // Example: [{"tableName":"orders","altPrimaryKey":"id,code"}] stores orders mapped to {id,
        // code}; a blank value or a JSON syntax error leaves the map null.
        String alternatePrimaryKeys = config.getAlternatePrimaryKey();
        if (StringUtils.isNotBlank(alternatePrimaryKeys)) {
            JsonElement jsonElement = null;
            JsonArray jsonArray = null;
            try {
                jsonElement = JsonParser.parseString(alternatePrimaryKeys);
                if (jsonElement != null) {
                    jsonArray = jsonElement.getAsJsonArray();
                }
            } catch (final JsonSyntaxException e) {
                log.info("Error parsing configuration values of {}. Discarding {}",
                        "table.alt.pk",
                        alternatePrimaryKeys);
            }
            // A syntax error leaves jsonArray null, so it ends here like an empty array, without
            // creating the map.
            if (jsonElement == null || jsonArray == null
                    || jsonArray.size() == 0) {
                log.info("Invalid or empty alternate primary key annotation. Discarding {}",
                        alternatePrimaryKeys);
                return;
            }
            // By default, alternate primary key columns map is not initialized
            alternatePrimaryKeyColumns = new HashMap<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                // Each element must be an object with "tableName" and "altPrimaryKey", the latter
                // a comma-separated column list; an entry missing either is skipped. A later entry
                // for the same table replaces an earlier one.
                final JsonObject tableJson = jsonArray.get(i).getAsJsonObject();
                final String table = getString(tableJson, "tableName");
                final Set<String> primaryKeyColumns = processAltPrimaryKey(
                        getString(tableJson, "altPrimaryKey"));
                // Entries with a blank table name or no usable column names are not stored, so the
                // map can exist yet be empty.
                if (StringUtils.isNotBlank(table) && primaryKeyColumns != null
                        && primaryKeyColumns.size() > 0) {
                    alternatePrimaryKeyColumns.put(table, primaryKeyColumns);
                }
            }
        }
    }

    /**
     * A missing key and an explicit JSON null both give null; any other element goes through
     * getAsString.
     */
    private static String getString(final JsonObject jsonObject, final String key) {
        final JsonElement element = jsonObject.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Parses the given string to retrieve list of alternate primary key columns
     */
    private Set<String> processAltPrimaryKey(final String alternateColumns) {
        // Splits on commas and drops blank pieces without trimming: "a,,b" gives {a, b}, while
        // "id, code" keeps " code" with its leading space; a blank input gives null.
        if (StringUtils.isBlank(alternateColumns)) {
            return null;
        }
        final Set<String> alternatePrimaryKeyColumns = new HashSet<>();
        Arrays.stream(alternateColumns.split(","))
                .filter(StringUtils::isNotBlank)
                .forEach(alternatePrimaryKeyColumns::add);
        return alternatePrimaryKeyColumns;
    }

    /**
     * Returns "No" for a null or empty set so that debug messages read "No tasks associated";
     * otherwise gives the ids joined by commas.
     */
    private String getAssociatedTasks() {
        synchronized (taskLock) {
            if (associatedTasks == null || associatedTasks.size() == 0) {
                return "No";
            }
            return String.join(",", associatedTasks);
        }
    }

    /**
     * Builds one placeholder per table, binds the schema first and the tables from index 2: for
     * {a, b} the clause becomes IN (?,?) with a at 2 and b at 3. Any error is only logged, leaving
     * the earlier column maps as they were.
     */
    public void updateTable(Set<String> tables) {
        final String placeHolders = String.join(",",
                Collections.nCopies(tables.size(), "?"));

        final String query = "SELECT TABLE_NAME, COLUMN_NAME, COLUMN_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME IN ($TABLENAMES)"
                .replace("$TABLENAMES", placeHolders);
        // Opens a new connection for each call through getConnection and closes it with the
        // statement.
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(query);) {
            statement.setString(1, config.getSchemaName());

            int tableIndex = 2;
            for (String table : tables) {
                statement.setString(tableIndex++, table);
            }

            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    final String tableName = resultSet.getString("TABLE_NAME");
                    // Results are merged into copies of the existing maps, which then replace them.
                    // Columns are added or overwritten, but columns no longer returned are never
                    // removed.
                    final Map<String, String> tableColumnMap = qualifiedTablesColTypes
                            .containsKey(tableName)
                                    ? new HashMap<>(qualifiedTablesColTypes.get(tableName))
                                    : new HashMap<>();
                    final String colName = resultSet
                            .getString("COLUMN_NAME");
                    final String colType = resultSet
                            .getString("COLUMN_TYPE");
                    tableColumnMap.put(colName, colType);
                    qualifiedTablesColTypes.put(tableName, tableColumnMap);
                }
            }
        } catch (final Exception e) {
            log.error("Error updating table columns for tables {} ", tables, e);
        }
    }

    /**
     * Reads every column of the schema in one query and keeps rows whose table is in
     * qualifiedTables, so that list must be loaded first; result keys are bare table names.
     */
    protected Map<String, Map<String, String>> getSchemaTableColumnTypes()
            throws Exception {
        final Map<String, Map<String, String>> tableColMap = new HashMap<>();
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT TABLE_NAME , COLUMN_NAME , COLUMN_TYPE FROM "
                                + "INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ?");) {
            statement.setString(1, config.getSchemaName());
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    final String tableName = resultSet.getString("TABLE_NAME");
                    // The schema prefix is added because qualifiedTables holds qualified names
                    // while TABLE_NAME is bare.
                    if (qualifiedTables
                            .contains(config.getSchemaName() + "." + tableName)) {
                        final Map<String, String> cols = tableColMap
                                .containsKey(tableName)
                                        ? tableColMap.get(tableName)
                                        : new HashMap<>();
                        final String colName = resultSet
                                .getString("COLUMN_NAME");
                        final String colType = resultSet
                                .getString("COLUMN_TYPE");
                        cols.put(colName, colType);
                        tableColMap.put(tableName, cols);
                    }
                }
            }

        } catch (final Exception e) {
            log.error("Error getting table columns from MySQL", e);
            throw e;
        }
        return tableColMap;
    }

    /**
     * This function retrieves the list of tables in the database
     */
    protected Set<String> getSchemaTables() throws Exception {
        // Lists only base tables, excluding views, then records the start timestamp and binlog
        // position on the same connection so they match the moment the list was read.
        final Set<String> tables = new HashSet<>();
        try (Connection connection = getConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = ?");) {
            statement.setString(1, config.getSchemaName());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    tables.add(resultSet.getString("TABLE_NAME"));
                }
            }
            setConnectorDatabaseStartTime(connection);
            setStartPosition(connection);
        } catch (final Exception e) {
            log.error("Error getting tables from MySQL", e);
            throw e;
        }
        return tables;
    }

    /**
     * Opens a new connection for each call through DBDriverManager, passing the configured driver
     * file name.
     */
    protected Connection getConnection() throws SQLException {
        final String url = getConnectionURL();
        return DBDriverManager.getInstance().getConnection(url,
                config.getUser(), config.getPad(),
                config.getDBDriverFileName());
    }

    private String getConnectionURL() {
        return "jdbc:mysql://" + config.getHost() + ":" + config.getPort() + "/"
                + config.getSchemaName();
    }

    private void schemaAutoCreateProcessing(Set<String> tables)
            throws InterruptedException {
        // Runs only for a "CONNECTOR" initialisation with auto-create enabled; task
        // initialisations skip the DDL extraction.
        if (!"CONNECTOR".equals(source) || !config.isSchemaAutoCreateEnabled()) {
            return;
        }

        // One extractor per 1000 tables and one processor per 100, each rounded down plus one:
        // 2500 tables give 3 extractors, 26 processors and a pool of 29 threads.
        final int dbThreads = tables.size() / 1000 + 1;
        final int processorThreads = tables.size() / 100 + 1;
        // Starts at the number of extractors and is passed to both extractors and processors.
        AtomicInteger dbExtractCompleted = new AtomicInteger(dbThreads);
        CountDownLatch schemaProcessingCompleted = new CountDownLatch(
                processorThreads);

        LinkedBlockingQueue<String> tableQueue = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<String> queryQueue = new LinkedBlockingQueue<>();
        MySQLDDLParser ddlParser = new MySQLDDLParser();

        // All names are queued, schema-qualified, before any worker starts.
        tables.forEach(s -> tableQueue.add(config.getSchemaName() + "." + s));

        ExecutorService es = Executors
                .newFixedThreadPool(dbThreads + processorThreads);

        for (int i = 0; i < dbThreads; i++) {
            Thread thread = new TableDDLExtractor(tableQueue, queryQueue,
                    config, dbExtractCompleted);
            es.execute(thread);
        }

        for (int i = 0; i < processorThreads; i++) {
            Thread thread = new SchemaProcessor(ddlParser, queryQueue,
                    ddlRecordQueue, config, dbExtractCompleted,
                    schemaProcessingCompleted, config.getConnectorName());
            es.execute(thread);
        }

        // Blocks until every SchemaProcessor has counted down the latch; an interrupt propagates
        // as InterruptedException, which getQualifiedTables wraps in ConnectException.
        schemaProcessingCompleted.await();
        es.shutdown();
    }

    private void setConnectorDatabaseStartTime(Connection connection)
            throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT UNIX_TIMESTAMP(CURRENT_TIMESTAMP) * 1000");) {

            try (final ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    startDatabaseTimestamp = resultSet.getLong(1);
                }
            }
        }
    }

    private void setStartPosition(Connection connection) throws SQLException {
        // Configured values are used only when both file name and position are set; the GTID comes
        // from config as well and may be null.
        if (config.getBinlogFileName() != null
                && config.getBinlogPosition() != null) {
            startPosition = new BinlogPosition(config.getBinlogFileName(),
                    config.getBinlogPosition(), config.getGtid());
        } else {
            try (PreparedStatement statement = connection
                    .prepareStatement("SHOW MASTER STATUS");) {
                try (ResultSet resultSet = statement.executeQuery();) {
                    while (resultSet.next()) {
                        startPosition = new BinlogPosition(
                                resultSet.getString("File"),
                                resultSet.getLong("Position"),
                                resultSet.getString("Executed_Gtid_Set"));
                    }
                }
            }
        }

    }

    /**
     * A global value of SYSTEM means the server follows its host zone, so the host zone is read on
     * the same connection instead.
     */
    private void getDatabaseTimeZone() throws SQLException {
        try (Connection connection = getConnection();
                PreparedStatement statement = connection
                        .prepareStatement("SELECT @@global.time_zone");) {
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    this.databaseTimezone = resultSet.getString(1);
                    if (this.databaseTimezone.equalsIgnoreCase("SYSTEM")) {
                        getSystemTimeZone(connection);
                    }
                }
            }

        } catch (final Exception e) {
            log.error("Error getting database timezone from MySQL", e);
            throw e;
        }
    }

    private void getSystemTimeZone(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection
                .prepareStatement("SELECT @@system_time_zone;");) {
            try (ResultSet resultSet = statement.executeQuery();) {
                while (resultSet.next()) {
                    this.databaseTimezone = resultSet.getString(1);
                }
            }

        } catch (final Exception e) {
            log.error("Error getting system timezone from MySQL", e);
            throw e;
        }
    }

    /**
     * This function filters the tables based on the given whitelist and
     * blacklist and returns the matched tables
     */
    private List<String> getQualifiedTables() {

        // Raw configuration strings are read; an absent whitelist defaults to "*" and an absent
        // blacklist to "", which together mean no filtering.
        final Map<String, String> configMap = config.originalsStrings();
        final String blacklist = configMap.getOrDefault("blacklist", "");
        final String whitelist = configMap.getOrDefault("whitelist", "*");

        final boolean isTableFilterAbsent = ("*".equals(whitelist)
                && "".equals(blacklist));

        Set<String> tables;
        try {
            // Table listing and schema auto-create run on the full unfiltered set before any
            // filter is applied; with no filter every table is returned and no emptiness check
            // happens here.
            tables = getSchemaTables();
            schemaAutoCreateProcessing(tables);
            if (isTableFilterAbsent) {
                return appendSchema(tables);
            }
        } catch (final Exception e) {
            log.error(
                    "Table filtering could not be applied as connection to the database failed");
            throw new ConnectException(e);
        }

        final Set<String> qualifiedTables = new HashSet<>();
        final Set<String> whiteListWithoutWildcard = new HashSet<>();

        // If whitelist is present, find the tables that are specified.
        if (!"*".equals(whitelist)) {
            // An entry containing a WILDCARDS character is a regex matched against whole table
            // names; any other entry is kept only if a table of exactly that name exists, and
            // unknown names are ignored.
            final String[] whitePatterns = whitelist.split(",");
            Arrays.stream(whitePatterns).forEach(pattern -> {
                final boolean isPattern = isPattern(pattern);
                if (isPattern) {
                    for (final String table : tables) {
                        if (match(table, pattern)) {
                            qualifiedTables.add(table);
                        }
                    }
                } else if (tables.contains(pattern)) {
                    whiteListWithoutWildcard.add(pattern);
                }
            });
        } else {
            qualifiedTables.addAll(tables);
        }

        // Every blacklist entry is a full-match regex applied only to regex-matched tables; exact
        // whitelist names are added afterwards, so they override the blacklist. With tables
        // orders, orders_tmp and users, a pattern entry "ord.*" plus "users" and blacklist
        // "users|orders_tmp" gives {orders, users}.
        if (!"".equals(blacklist)) {
            final String[] blackPatterns = blacklist.split(",");
            Arrays.stream(blackPatterns).forEach(pattern -> qualifiedTables
                    .removeIf(table -> match(table, pattern)));
        }
        qualifiedTables.addAll(whiteListWithoutWildcard);

        // An empty result stops initialisation here, before column types or topics are loaded.
        if (qualifiedTables.size() < 1) {
            log.error(
                    "No tables are present in the schema or no table matches the specified \"whitelist\" and \"blacklist\" configuration parameters.");
            throw new ConnectException("No tables are present in the schema "
                    + "or no table matches the specified \"whitelist\" and \"blacklist\""
                    + " configuration parameters.");
        }

        // Exclusions are computed against the full schema list, so both blacklisted and
        // never-whitelisted tables are recorded.
        updateInclusions(tables, qualifiedTables);

        return appendSchema(qualifiedTables);
    }

    private void updateInclusions(Set<String> tables,
            Set<String> qualifiedTables) {
        // Find excluded tables.
        Set<String> excludedTables = Sets.difference(tables, qualifiedTables);
        // Sets.difference is a view, so its elements are copied into excludedSet with the schema
        // prefix.
        excludedTables.forEach(s -> excludedSet.add(config.getSchemaName() + "." + s));
    }

    public Set<String> getExcludedTables() {
        // Returns the field itself, not a copy.
        return excludedSet;
    }

    private List<String> appendSchema(final Set<String> tablesSet) {
        // List order follows the set's iteration order.
        return tablesSet.stream()
                .map(s -> config.getSchemaName() + "." + s)
                .collect(Collectors.toList());
    }

    /**
     * This function checks the given string value for wildcard characters
     *
     * @param pattern
     *            input pattern
     * @return true if wildcard character is found or else false
     */
    private boolean isPattern(final String pattern) {
        // Returns true as soon as any WILDCARDS entry appears anywhere in the string.
        for (final String c : CommonConstants.WILDCARDS) {
            if (pattern.contains(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This function checks the given string value matches the regex pattern
     *
     * @param table
     *            string value to be checked
     * @param pattern
     *            regex pattern
     * @return true if string is matched or else false
     */
    private boolean match(final String table, final String pattern) {
        // Compiles the pattern on every call and requires a full match, so "ord" does not match
        // "orders"; an invalid regex throws PatternSyntaxException out of getQualifiedTables.
        final Pattern re = Pattern.compile(pattern);
        final Matcher matcher = re.matcher(table);
        return matcher.matches();
    }

    public void deleteCdlCache() {
        // Does nothing when no cache was created, as for job execution id "-1".
        if (cacheUtil != null) {
            cacheUtil.deleteTopic();
        }
    }

    public void deleteDdlTopic(final String topicName) {
        if (topicCreation != null) {
            topicCreation.deleteDdlTopic(topicName);
        }
    }

    void invalidateProcessor() {
        // Afterwards associatedTasks is null, which detachTask, resetProcessor and
        // getAssociatedTasks allow for; topicMap, qualifiedTables and topicPartitionNumber are
        // null too, and the producer is closed before the cache is released.
        qualifiedTables = null;
        associatedTasks = null;
        topicCreation = null;
        topicMap = null;
        if (cacheUtil != null) {
            cacheUtil.closeProducer();
            cacheUtil = null;
        }
        topicPartitionNumber = null;
    }

    private void processTopicTables(final Map<String, String> tableTopicMap,
            final Map<String, Integer> tableMultipleTopicPartitionMap) {
        // Expects a JSON array of objects with "topicName", "tableName" (comma-separated bare
        // names) and optional "noOfPartitions"; fills tableTopicMap with table to topic and
        // tableMultipleTopicPartitionMap with topic to highest partition index.
        final String tableTopicMapping = config.getTopicTableMapping();
        if (StringUtils.isBlank(tableTopicMapping)) {
            log.info("Topic Table Mapping is Empty. Discarding...");
            return;
        }
        JsonElement topicJsonElement = null;
        try {
            topicJsonElement = JsonParser.parseString(tableTopicMapping);
        } catch (final JsonSyntaxException e) {
            log.error(
                    "Error in parsing Topic Configuration: {}. Discarding topic table mapping",
                    tableTopicMapping, e);
        }

        // Both a syntax error and a JSON null end here, leaving every table on the global topic.
        if (topicJsonElement == null) {
            log.info("Topic Config is Empty. Discarding...");
            return;
        }

        JsonArray topicsJsonArray = topicJsonElement.getAsJsonArray();
        if (topicsJsonArray.size() == 0) {
            log.info("Topic Config is Empty. Discarding...");
            return;
        }
        Set<String> topics = new HashSet<>();
        Set<String> mappedTables = new HashSet<>();
        for (int topicIndex = 0; topicIndex < topicsJsonArray
                .size(); topicIndex++) {
            final JsonObject jsonElement = topicsJsonArray.get(topicIndex)
                    .getAsJsonObject();
            final String topicName = jsonElement.get("topicName")
                    .getAsString();
            final String tableNames = jsonElement.get("tableName")
                    .getAsString();
            // "*" is rejected because each table must be named explicitly.
            if ("*".equals(tableNames)) {
                log.info(
                        "Skipping Entry at index {} in Topic Table mapping. \"*\" "
                                + "cannot be assigned ",
                        topicIndex);
                continue;
            }
            if (StringUtils.isBlank(topicName)
                    || StringUtils.isBlank(tableNames)) {
                log.info(
                        "Skipping Entry at index {} in Topic Table mapping. Topic "
                                + "or table value is empty",
                        topicIndex);
                continue;
            }
            // A topic may own tables from only one entry; a later entry with the same topic is
            // skipped whole.
            if (topics.contains(topicName)) {
                log.info(
                        "Skipping Entry at index {} in Topic Table mapping. Topic already mapped",
                        topicIndex);
                continue;
            }

            // The global topic name is compared case-insensitively, so "CDC" and "cdc" are treated
            // as the same topic.
            if (config.getTopic().equalsIgnoreCase(topicName)) {
                log.info(
                        "Skipping Entry at index {} in Topic Table mapping. Global topic "
                                + "name cannot be used",
                        topicIndex);
                continue;
            }

            // noOfPartitions counts only when multiple topic partitions are enabled, and then the
            // entry must hold exactly one table; a violation aborts initialisation with
            // ConfigException.
            if (config.isMultipleTopicPartition()
                    && jsonElement.has("noOfPartitions")) {
                if (tableNames.split(",").length > 1) {
                    final String error = "Invalid Topic Table Mapping at index "
                            + topicIndex + ". Multiple partitions per table is "
                            + "possible only when the topic is exclusive to that topic.";
                    log.error(error);
                    throw new ConfigException(error);
                }

                int partitions = jsonElement.get("noOfPartitions").getAsInt();
                if (partitions <= 1) {
                    final String error = "Invalid Topic Table Mapping at index "
                            + topicIndex
                            + ". Number of partitions must be greater than one";
                    log.error(error);
                    throw new ConfigException(error);
                }
                // Stores the highest index, not the count: noOfPartitions 4 stores 3, and
                // processTablesForTopics later restores a count of 4.
                tableMultipleTopicPartitionMap.put(topicName, partitions - 1);
            }
            addValidTopicTables(topicIndex, tableNames, mappedTables, topicName,
                    topics, tableTopicMap);
        }
    }

    private void addValidTopicTables(int topicIndex, String tableNames,
            Set<String> mappedTables, String topicName, Set<String> topics,
            Map<String, String> tableTopicMap) {
        int index = topicIndex;
        // Names are not trimmed, so "a, b" looks up " b". The first topic to claim a table keeps
        // it, and a topic is recorded as used only once one of its tables is accepted.
        Arrays.stream(tableNames.split(",")).forEach(s -> {
            boolean valid = true;
            if (!this.qualifiedTables.contains(config.getSchemaName() + "." + s)) {
                log.info(
                        "Skipping table entry at index {} in Topic Table Mapping. Table "
                                + "is not present in the schema or does not match the current "
                                + "configuration",
                        index);
                valid = false;
            } else if (mappedTables.contains(s)) {
                log.info(
                        "Skipping table entry {} for topic {} at index {} in "
                                + "Topic Table Mapping. Table already mapped",
                        s, topicName, index);
                valid = false;
            }

            if (valid) {
                tableTopicMap.put(s, topicName);
                mappedTables.add(s);
                topics.add(topicName);
            }
        });
    }

    private void processTablesForTopics(
            final Map<String, String> tableTopicMap,
            final Map<String, Integer> tableMultipleTopicPartitionMap) {
        // The "*ddl*" entry takes partition 0 of the global topic; the post-increment leaves the
        // counter at 1, and the global topic's count starts at 1.
        topicMap.put("*ddl*", new TopicPartitionData(config.getTopic(), globalTopicPartitionCount++));
        topicPartitionNumber.put(config.getTopic(), globalTopicPartitionCount);
        for (final String qualifiedTable : this.qualifiedTables) {
            // Strips the schema and the dot: "shop.orders" with schema "shop" gives "orders", the
            // bare key used in topicMap.
            final String table = qualifiedTable
                    .substring(config.getSchemaName().length() + 1);
            final String topic = tableTopicMap.getOrDefault(table,
                    config.getTopic());
            int partitionNumber;
            // A table on a multi-partition topic is flagged true and keeps the highest index: for
            // noOfPartitions 4, index 3 is stored and the count after the increment below becomes
            // 4.
            if (tableMultipleTopicPartitionMap.containsKey(topic)) {
                partitionNumber = tableMultipleTopicPartitionMap.get(topic);
                topicMap.put(table, new TopicPartitionData(topic, partitionNumber, true));
            } else {
                // Other tables take the next free index of their topic and raise its count by one.
                // With DDL on 0 and tables a and b on the global topic, a gets 1, b gets 2, the
                // global count becomes 3 and globalTopicPartitionCount holds 3, the next free
                // index. If no table uses the global topic, globalTopicPartitionCount stays
                // 1.
                partitionNumber = topicPartitionNumber.getOrDefault(topic, 0);
                topicMap.put(table,
                        new TopicPartitionData(topic, partitionNumber));
                if (config.getTopic().equals(topic)) {
                    globalTopicPartitionCount = partitionNumber + 1;
                }
            }
            partitionNumber += 1;

            // Make sure the DDL topic has at least one partition.
            if (config.isSchemaAutoCreateEnabled()) {
                topicPartitionNumber
                        .put(CommonConfiguration.CDL_SCHEMA_DDL + "_"
                                + config.getConnectorName(), 1);
            }

            // The topic's count becomes the index just used plus one.
            topicPartitionNumber.put(topic, partitionNumber);
        }
    }

    /**
     * A table missing from the map, such as one created after initialisation, gets a new partition
     * under topicLock, checked again after locking: with a count of 3 the global topic grows to 4
     * partitions, the table takes index 3 and the count becomes 4. If topic alteration fails,
     * ConnectException is thrown and the table stays unmapped.
     */
    public TopicPartitionData getTopicPartitionForTable(final String table) {
        if (!topicMap.containsKey(table)) {
            synchronized (topicLock) {
                if (topicMap.containsKey(table)) {
                    return this.topicMap.get(table);
                }
                try {
                    this.topicPartitionNumber.put(config.getTopic(),
                            globalTopicPartitionCount + 1);
                    topicCreation.createOrAlterTopic(this.topicPartitionNumber);
                } catch (final Exception e) {
                    throw new ConnectException(e);
                }
                topicMap.put(table, new TopicPartitionData(config.getTopic(), globalTopicPartitionCount));
                globalTopicPartitionCount++;
            }
        }
        return this.topicMap.get(table);
    }

    public void updateTopicPartitionRename(String oldTable, String newTable) {
        // The new name shares the old name's TopicPartitionData object, and the old entry stays in
        // the map.
        if (oldTable != null && newTable != null
                && this.topicMap.containsKey(oldTable)) {
            topicMap.put(newTable, this.topicMap.get(oldTable));
        }
    }

    public TopicPartitionData getDDLTopicPartitionForTable(final String table) {
        // Unknown tables fall back to the "*ddl*" entry, partition 0 of the global topic, without
        // creating a partition.
        if (!topicMap.containsKey(table)) {
            return topicMap.get("*ddl*");
        }
        return this.topicMap.get(table);
    }

    /**
     * Each step needs the previous: filtering also sets the start timestamp, binlog position and
     * DDL extraction; column types and the topic mapping need qualifiedTables; topic creation
     * needs the counts built by processTablesForTopics. Any failure throws ConnectException.
     */
    private void preProcessor() {
        this.qualifiedTables = getQualifiedTables();

        try {
            this.qualifiedTablesColTypes = new ConcurrentHashMap<>(getSchemaTableColumnTypes());
        } catch (Exception e) {
            log.error("Error getting table columns from MySQL ", e);
            throw new ConnectException(e);
        }

        // Needed because the unfiltered path of getQualifiedTables returns without checking for an
        // empty schema.
        if (qualifiedTables.size() < 1) {
            log.error(
                    "No tables are present in the schema or no table matches the "
                            + "specified \"whitelist\" or \"blacklist\" configuration "
                            + "parameters.");
            throw new ConnectException(
                    "No tables are present in the schema or no table matches the "
                            + "specified \"whitelist\" or \"blacklist\" configuration "
                            + "parameters.");
        }

        if (config.isTimeZoneRequired()) {
            try {
                getDatabaseTimeZone();
            } catch (final SQLException e) {
                log.error("Error getting timezone from MySQL ", e);
                throw new ConnectException(e);
            }
        }

        final Map<String, String> tableTopicMap = new HashMap<>();
        final Map<String, Integer> tableMultipleTopicPartitionMap = new HashMap<>();
        processTopicTables(tableTopicMap, tableMultipleTopicPartitionMap);
        processTablesForTopics(tableTopicMap, tableMultipleTopicPartitionMap);

        processAlternatePrimaryKeys();

        try {
            // Creates or alters every topic in topicPartitionNumber, including the DDL topic entry
            // when schema auto-create is enabled.
            topicCreation.createOrAlterTopic(topicPartitionNumber);
        } catch (final Exception e) {
            log.error("Error during Topic Creation ", e);
            throw new ConnectException(e);
        }
    }
}
