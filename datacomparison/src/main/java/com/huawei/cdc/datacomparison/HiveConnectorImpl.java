/*
 * Connects to Hive over JDBC and produces the Hive side of a row-level comparison: from DESCRIBE
 * output it builds per-row MD5 hash expressions, checksum aggregate expressions and projections of
 * the non-key columns, and it runs aggregate queries. It also loads Hive tables from change
 * records. A schema is fetched from a schema registry, an external table is created over a Kafka
 * topic or an HDFS text location, and a transactional managed table is built from the same schema.
 * A MERGE then inserts the newest row per key into the managed table. Each create method refills
 * the shared columnNameDatatypeMapping, which the matching merge method reads, so a create call
 * must come before its merge on the same instance. setHudiDb turns on skipping of Hudi metadata
 * columns, and addUDAFForAggregationChecksum must run on the same connection before a checksum
 * expression built here is executed.
 */
package com.huawei.cdc.datacomparison;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.datacomparison.util.DataTypeMapping;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveConnectorImpl implements DatabaseOperations {

    static final Logger log = LoggerFactory.getLogger(HiveConnectorImpl.class);
    /**
     * Ordered column name to type map, rebuilt from the registry schema by each create method and
     * read by both merge methods. The LinkedHashMap keeps schema order, which the positional
     * "insert values" lists rely on. It stays null until a create method runs.
     */
    Map<String, Object> columnNameDatatypeMapping;
    /**
     * Connection settings read by key. The keys used are env, uri, auth.type, auth.principal,
     * dbname, user and password. dbname also chooses the database for every DESCRIBE here; the
     * userSchema arguments are not used for that.
     */
    Map<String, String> envConfig;
    /**
     * Set only by setHudiDb. A null value is treated the same as false by every builder, so the
     * Hudi metadata filtering stays off until setHudiDb is called with true.
     */
    private Boolean isHudiDb;

    public HiveConnectorImpl(Map<String, String> envConfig) {
        this.envConfig = envConfig;
    }

    /**
     * Matched with List.contains, which is case-sensitive, while primary key comparisons use
     * equalsIgnoreCase. Columns listed here are left out of hash, checksum and non-key projections
     * when isHudiDb is true.
     */
    List<String> hudiMetadataColumnslist = Arrays.asList("_hoodie_commit_time","_hoodie_commit_seqno","_hoodie_record_key","_hoodie_partition_path","_hoodie_file_name","logical_is_deleted","_hoodie_event_time");

    /**
     * Connecting to Hive for target
     * @param config
     * @return
     * @throws SQLException
     */
    @Override
    public Connection getConnection(Map<String, String> config) throws SQLException, ClassNotFoundException {
        String driver = "org.apache.hive.jdbc.HiveDriver";
        String sourceURL;

        String hiveEnv = envConfig.getOrDefault("env","");
        String hiveUri = envConfig.get("uri");
        if(hiveEnv.equalsIgnoreCase("MRS")){
            // Kerberos mode adds auth-conf SASL protection and the configured service principal to
            // the ZooKeeper discovery URL. Any other auth.type value gets the plain discovery URL.
            if("kerberos".equals(envConfig.get("auth.type")))
                sourceURL = "jdbc:hive2://"+ hiveUri +"/;" + "serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2;sasl.qop=auth-conf;auth=KERBEROS;principal="+ envConfig.get("auth.principal");
            else{
                sourceURL = "jdbc:hive2://"+ hiveUri + "/;" + "serviceDiscoveryMode=zooKeeper;zooKeeperNamespace=hiveserver2";
            }
        }else{
            sourceURL = "jdbc:hive2://"+ hiveUri + "/" + envConfig.getOrDefault("dbname","default");
        }

        Connection conn = null;
        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(sourceURL, envConfig.getOrDefault("user","hive"), envConfig.getOrDefault("password","hive"));
            try (Statement stmt = conn.createStatement()) {
                // Turning off the query results cache makes repeated aggregate and hash queries
                // run against current table data instead of returning a cached result.
                stmt.executeUpdate("set hive.query.results.cache.enabled=false");
                stmt.executeUpdate("set hive.display.partition.cols.separately=false");
                // With unique column names off, result set labels are plain column names without a
                // table prefix. getDbPrimaryKeyDataType and dropTable depend on this, because they
                // read columns by the names col_name, data_type and tab_name.
                stmt.executeUpdate("set hive.resultset.use.unique.column.names=false");
            } catch (SQLException setException) {
                // If a session setting fails, the half-configured connection is closed before the
                // error is rethrown, and any close failure is attached as suppressed. The outer
                // catch then wraps the error again, so callers always get the wrapped
                // SQLException.
                try {
                    conn.close();
                } catch (SQLException closeException) {
                    setException.addSuppressed(closeException);
                }
                throw setException;
            }
        }  catch (SQLException sqlException) {
            log.error("Hive connection failed with the following exception: ", sqlException);
            throw new SQLException("Hive connection failed with the following exception ", sqlException);
        }  catch (ClassNotFoundException classNotFoundException) {
            log.error("Error While connecting to Hive: ", classNotFoundException);
            throw new ClassNotFoundException("Error While connecting to Hive ", classNotFoundException);
        }

        return conn;
    }

    /**
     * Always returns null. No primary key is looked up from Hive, so callers must supply the key
     * column for this target.
     */
    @Override
    public String getDbPrimaryKeyColumn(Connection connection, String tableName, String userSchema) throws SQLException {
        return null;
    }

    /**
     * To get the primary key column metadata from hive
     * @param connection
     * @param tableName
     * @param primaryKeyColumn
     * @return
     * @throws SQLException
     */
    @Override
    public String getDbPrimaryKeyDataType(Connection connection, String tableName, String primaryKeyColumn, String userSchema) throws SQLException {
        // Scans every DESCRIBE row and compares col_name case-insensitively, so the last matching
        // row wins. The method returns null when no column matches.
        String primaryKeyColumnDataType = null;

        try {
            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rset = stmt.executeQuery("DESCRIBE $USER_SCHEMA.$TABLE_NAME"
                        .replace("$USER_SCHEMA", envConfig.getOrDefault("dbname","default"))
                        .replace("$COL_NAME", primaryKeyColumn)
                        .replace("$TABLE_NAME", tableName))) {
                    while (rset.next()) {
                        if (rset.getString("col_name").equalsIgnoreCase(primaryKeyColumn))
                            primaryKeyColumnDataType = rset.getString("data_type");
                    }
                }
            }
        } catch (SQLException sqlException) {
            log.error("Error while creating a Statement or executing a query: ", sqlException);
            throw new SQLException("Error while creating a Statement or executing a query ", sqlException);
        }
        return primaryKeyColumnDataType;
    }

    @Override
    public String getNonPkColumnsQuery(Connection connection, String tableName, String primaryKeyColumn, String userSchema) throws SQLException {
        StringBuilder hiveHashBuilder = new StringBuilder();
        String hiveColumnsQuery = "DESCRIBE $USER_SCHEMA.$TABLE_NAME"
                .replace("$USER_SCHEMA", envConfig.getOrDefault("dbname","default"))
                .replace("$TABLE_NAME", tableName);

        try {
            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rset = stmt.executeQuery(hiveColumnsQuery)) {
                    // Hudi tables also drop the metadata columns here. Both branches read DESCRIBE
                    // columns by position: 1 is the name and 2 is the type.
                    if(isHudiDb != null && isHudiDb) {
                        while (rset.next()) {
                            if (!hudiMetadataColumnslist.contains(rset.getString(1)) && !rset.getString(1).equalsIgnoreCase(primaryKeyColumn))
                                hiveHashBuilder.append(columnConverter(rset.getString(1),rset.getString(2)))
                                        .append(",");
                        }
                    }else {
                        while (rset.next()) {
                            if (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn))
                                hiveHashBuilder.append(columnConverter(rset.getString(1),rset.getString(2)))
                                        .append(",");
                        }
                    }

                }
            }
        } catch (SQLException sqlException) {
            log.error("Error while creating a Statement or executing a query: ", sqlException);
            throw new SQLException("Error while creating a Statement or executing a query ", sqlException);
        }
        return StringUtils.chop(hiveHashBuilder.toString());
    }

    /**
     * Matches any type string that contains "decimal", so parameterised forms such as
     * decimal(10,2) are included. The alias keeps the original column name on the cast expression.
     */
    private String columnConverter(String columnName, String dataType) {
        if (dataType.contains("decimal")) {
            return "cast(" + columnName + " as string) as " + columnName;
        }
        else{
            return columnName;
        }
    }

    /**
     * Builds a single checksum_aggregate(...) call over the row's columns joined with "||". In the
     * Hudi case the key comes first as a bare cast, and the loop then skips the key and the
     * metadata columns. In the non-Hudi case every DESCRIBE column, including the key, goes
     * through buildColumnsForChecksum in table order. For example, on Hudi with key id, name
     * string and active boolean the result is checksum_aggregate(cast(id as
     * string)||COALESCE(cast(name as string), '')||COALESCE(LOWER(cast(active as string)), '')).
     */
    public String getChecksumAllColumnsQuery(Connection connection, String tableName, String primaryKey) throws SQLException {
        StringBuilder hiveChecksumColumnsBuilder = new StringBuilder();
        hiveChecksumColumnsBuilder.append("checksum_aggregate(");
        String hiveColumnsQuery = "DESCRIBE $USER_SCHEMA.$TABLE_NAME"
                .replace("$USER_SCHEMA", envConfig.getOrDefault("dbname","default"))
                .replace("$TABLE_NAME", tableName);

        try {
            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rset = stmt.executeQuery(hiveColumnsQuery)) {
                    if(isHudiDb != null && isHudiDb) {
                        hiveChecksumColumnsBuilder.append("cast(").append(primaryKey).append(" as string)").append("||");
                        while (rset.next()) {
                            if (!hudiMetadataColumnslist.contains(rset.getString(1)) && !rset.getString(1).equalsIgnoreCase(primaryKey))
                                hiveChecksumColumnsBuilder.append(buildColumnsForChecksum(rset.getString(1),rset.getString(2)));
                        }
                    }else {
                        while (rset.next()) {
                            hiveChecksumColumnsBuilder.append(buildColumnsForChecksum(rset.getString(1),rset.getString(2)));
                        }
                    }
                    // Removes the two-character "||" left by the last column before the call is
                    // closed.
                    hiveChecksumColumnsBuilder.replace(hiveChecksumColumnsBuilder.length() - 2, hiveChecksumColumnsBuilder.length(), "");
                    hiveChecksumColumnsBuilder.append(")");
                }
            }
        } catch (SQLException sqlException) {
            log.error("Error while creating a Statement or executing a query: ", sqlException);
            throw new SQLException("Error while creating a Statement or executing a query ", sqlException);
        }
        return hiveChecksumColumnsBuilder.toString();
    }

    /**
     * Every column is cast to string and nulls become empty strings, so one null column does not
     * make the whole concatenation null. Booleans are also lower-cased, so their text form is
     * fixed before the checksum is taken.
     */
    private String buildColumnsForChecksum(String columnName, String dataType) {
        if(dataType.equalsIgnoreCase("boolean")) {
            return "COALESCE(LOWER(cast(" + columnName + " as string)), '')||";
        }
        else {
            return "COALESCE(cast(" + columnName + " as string), '')||";
        }
    }

    @Override
    public String getHashKeyQuery(Connection connection, String tableName, String primaryKeyColumn, String userSchema) throws SQLException {
        StringBuilder hashBuilder = new StringBuilder();
        String hiveHashKeyQuery = "DESCRIBE $USER_SCHEMA.$TABLE_NAME"
                .replace("$USER_SCHEMA", envConfig.getOrDefault("dbname","default"))
                .replace("$TABLE_NAME", tableName);

        try {
            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rset = stmt.executeQuery(hiveHashKeyQuery)) {
                    if(isHudiDb != null && isHudiDb) {
                        while (rset.next()) {
                            if (!hudiMetadataColumnslist.contains(rset.getString(1)))
                                hashBuilder = buildColumns(rset, primaryKeyColumn, hashBuilder);
                        }
                    }else {
                        while (rset.next()) {
                            hashBuilder = buildColumns(rset, primaryKeyColumn, hashBuilder);
                        }
                    }
                }
            }
        } catch (SQLException sqlException) {
            log.error("Error while creating a Statement or executing hash key query: ", sqlException);
            throw new SQLException("Error while creating a Statement or executing hash key query ", sqlException);
        }
        // Removes the trailing "||" from the last appended column. For example, name string, price
        // decimal(10,2) and active boolean give "COALESCE(name, '')||COALESCE(cast(price as
        // string), '')||COALESCE(LOWER(cast(active as string)), '')".
        hashBuilder.replace(hashBuilder.length() - 2, hashBuilder.length(), "");
        return "md5($COALESCE_COLUMNS) as ROWHASH "
                .replace("$COALESCE_COLUMNS", hashBuilder.toString());
    }

    /**
     * Appends one "||"-terminated term per non-key column and returns the same builder unchanged
     * for the key. Only timestamp and decimal columns are explicitly cast to string, booleans are
     * cast and lower-cased, and all other types are passed to COALESCE as they are.
     */
    private StringBuilder buildColumns(ResultSet rset, String primaryKeyColumn, StringBuilder hashBuilder) throws SQLException {
        if (!rset.getString(1).equalsIgnoreCase(primaryKeyColumn)) {
            if (rset.getString(2).equalsIgnoreCase("timestamp") || rset.getString(2).contains("decimal"))
                return hashBuilder.append("COALESCE(cast(").append(rset.getString(1)).append(" as string), '')||");
            else if (rset.getString(2).equalsIgnoreCase("boolean"))
                return hashBuilder.append("COALESCE(LOWER(cast(").append(rset.getString(1)).append(" as string)), '')||");
            else
                return hashBuilder.append("COALESCE(").append(rset.getString(1)).append(", '')||");
        }
        else
            return hashBuilder;
    }


    @Override
    public Object executeAggQuery(Connection connection, String query, String columnName, String tableName, String userSchema) throws SQLException {
        Object value = null;
        try {
            try (Statement stmt = connection.createStatement()) {
                try (ResultSet rset = stmt.executeQuery(query
                        .replace("$USER_SCHEMA", envConfig.getOrDefault("dbname","default"))
                        .replace("$COL_NAME", columnName)
                        .replace("$TABLE_NAME", tableName))) {
                    while (rset.next())
                        value = rset.getObject(1);
                }
            }
        } catch (SQLException sqlException) {
            log.error("Error while creating a Statement or executing a aggregate query: ", sqlException);
            throw new SQLException("Error while creating a Statement or executing a aggregate query ", sqlException);
        }
        return value;
    }

    /**
     * Issues GET <registry>/subjects/<schema>.<table>/versions/1 and returns the "schema" field of
     * the response. That field is the JSON schema text the create methods parse. The response and
     * then the client are closed in finally blocks, including when an error is thrown.
     */
    public String getTableSchemaFromSchemaRegistry(String schema, String table){
        Client restClient = ClientBuilder.newClient();
        try {
            Response response = restClient.target("http://"+ CommonConfiguration.SCHEMA_REGISTRY_SERVER)
                    .path("/subjects/"+  schema + "." + table +"/versions/1")
                    .request().get();
            try {
                String responseBody = response.readEntity(String.class);
                // The body is sanitized and then parsed into a flat string map before the status
                // is checked. A non-200 body that is not such a map therefore fails with the JSON
                // error instead of the status error.
                String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
                ObjectMapper jsonMapper = new ObjectMapper();
                Map<String, String> responseMap;
                try {
                    responseMap = jsonMapper.readValue(sanitizedResponseBody, new TypeReference<Map<String, String>>() {
                    });
                } catch (JsonProcessingException jsonException) {
                    log.error("Json processing error while getting info from schema registry: ", jsonException);
                    throw new IllegalArgumentException("Json processing error while getting info from schema registry ", jsonException);
                }

                if(response.getStatus() != 200){
                    log.error("Error while accessing schema for '{}.{}' from schema registry", schema, table);
                    throw new IllegalArgumentException("Error while accessing schema for '{}.{}' from schema registry, with response status: " + response.getStatusInfo());
                }else
                    return responseMap.get("schema");
            } finally {
                response.close();
            }
        } finally {
            restClient.close();
        }
    }


    /**
     * Create external table using a Kafka topic as source
     * @param connection
     * @param topic
     * @param bootstrapServers
     * @throws SQLException - if anything fails
     */
    public void createExternalTable(Connection connection, String schema, String topic, String table, String bootstrapServers) throws SQLException {
        try {
            dropTable(connection, "external_tbl_" + table);
            String createExternalTableQuery = "CREATE EXTERNAL TABLE $TABLE_NAME STORED BY 'org.apache.hadoop.hive.kafka.KafkaStorageHandler'\n" +
                    "   TBLPROPERTIES\n" +
                    "   (\"kafka.topic\" = \"$TOPIC\", \"kafka.bootstrap.servers\"=\"$BOOTSTRAP_SERVERS\",\n" +
                    "   \"kafka.consumer.key.converter\"=\"io.confluent.connect.avro.AvroConverter\",\n" +
                    "   \"kafka.consumer.key.converter.schema.registry.url\"=\"http://$SCHEMA_REGISTRY\",\n" +
                    "   \"kafka.consumer.value.converter\"=\"io.confluent.connect.avro.AvroConverter\",\n" +
                    "   \"kafka.consumer.value.converter.schema.registry.url\"=\"http://$SCHEMA_REGISTRY\"," +
                    "\"avro.serde.type\"=\"skip\",\"avro.serde.skip.bytes\"=\"5\",\n" +
                    "   \"kafka.serde.class\"=\"org.apache.hadoop.hive.serde2.avro.AvroSerDe\", \n" +
                    "   \"avro.schema.literal\"='$SCHEMA')"
                    .replace("$TABLE_NAME", "external_tbl_" + table)
                    .replace("$TOPIC", topic)
                    .replace("$BOOTSTRAP_SERVERS", bootstrapServers)
                    .replace("$SCHEMA_REGISTRY", CommonConfiguration.SCHEMA_REGISTRY_SERVER)
                    .replace("$SCHEMA",schema);
            initializeStmtAndRset(connection, createExternalTableQuery);
        } catch (SQLException sqlException) {
            log.error("Error while creating hive external table {} for topic {}:", "external_tbl_" + table, topic, sqlException);
            throw new SQLException("Error while creating hive external table ", sqlException);
        }
    }

    /**
     * Drop table from hive target
     * @param connection
     * @param tableName
     * @throws SQLException
     */
    private void dropTable(Connection connection, String tableName) throws SQLException {
        try {
            try (PreparedStatement tableStmt = connection.prepareStatement("show tables")) {
                try (ResultSet resultSet = tableStmt.executeQuery()) {
                    while (resultSet.next()) {
                        if (resultSet.getString("tab_name").equalsIgnoreCase(tableName)) {
                            String dropTableQuery = "DROP TABLE $TABLE_NAME".replace("$TABLE_NAME", tableName);
                            initializeStmtAndRset(connection, dropTableQuery);
                        }
                    }
                }
            }
        } catch (SQLException sqlException) {
            log.error("Error while dropping hive external table {}: ", tableName, sqlException);
            throw new SQLException("Error while dropping hive external table ", sqlException);
        }
    }

    /**
     * Create managed table in hive target
     * @param connection
     * @param schema
     * @throws SQLException
     */
    public void createManagedTable(Connection connection, String schema, String table) throws SQLException {
        columnNameDatatypeMapping = new LinkedHashMap<>();
        String tableName = "managed_tbl_" + table;

        JSONObject json = new JSONObject(schema);
        JSONArray columnInfo = json.getJSONArray("fields").getJSONObject(8).getJSONArray("type").getJSONObject(1).getJSONArray("fields");

        JSONArray uniqueFields = json.getJSONArray("fields").getJSONObject(7).getJSONArray("type").getJSONObject(1).getJSONArray("fields");

        for(int i=0;i< columnInfo.length();i++){
            // A union type such as ["null","int"] contributes its second element, and any other
            // type value is taken as it is.
            if(columnInfo.getJSONObject(i).get("type") instanceof JSONArray) {
                columnNameDatatypeMapping.put(columnInfo.getJSONObject(i).getString("name"),columnInfo.getJSONObject(i).getJSONArray("type").get(1));
            }
            else {
                columnNameDatatypeMapping.put(columnInfo.getJSONObject(i).getString("name"),columnInfo.getJSONObject(i).get("type"));
            }
        }

        DataTypeMapping dataTypeMapping = new DataTypeMapping();
        // The return value, if any, is not used. The column list below is built from whatever
        // columnNameDatatypeMapping holds after this call.
        dataTypeMapping.dataTypeMapping(columnNameDatatypeMapping);

        StringJoiner colNamesJoiner = new StringJoiner(",");
        for (Map.Entry<String, Object> entry : columnNameDatatypeMapping.entrySet())
            colNamesJoiner.add(entry.getKey() + " " + entry.getValue());

        try {
            dropTable(connection, tableName);
            // MERGE in Hive needs a transactional ORC target, hence the table properties. The
            // primary key is declared "disable novalidate", so Hive records it but does not
            // enforce it.
            String createTableQuery = "CREATE TABLE $TABLE_NAME ($COLUMNS_WITH_DATATYPE, primary key($PRIMARY_KEY) disable novalidate) STORED AS ORC TBLPROPERTIES ('transactional' = 'true')"
                    .replace("$TABLE_NAME", tableName)
                    .replace("$COLUMNS_WITH_DATATYPE", colNamesJoiner.toString())
                    .replace("$PRIMARY_KEY", uniqueFields.getJSONObject(0).getString("name"));

            initializeStmtAndRset(connection, createTableQuery);
        } catch (SQLException sqlException) {
            log.error("Error while creating hive managed table for {}: ", "managed_tbl_" + table, sqlException);
            throw new SQLException("Error while creating hive managed table ", sqlException);
        }
    }

    /**
     * Requires createManagedTable to have filled columnNameDatatypeMapping for the same table,
     * because its entry order sets the positional insert values.
     */
    public void mergeDataFromExternalToManagedTable(Connection connection, String schema, String table, String targetPrimaryKeyColumn, String targetTimestampColumn) throws SQLException {
        String addJar = "add jar /opt/setup/apache-hive-4.0.0-SNAPSHOT-bin/lib/kafka-handler-4.0.0-SNAPSHOT.jar";
        try {
            // The jar is added to this session before the Kafka-backed external table is queried.
            try (PreparedStatement statement = connection.prepareStatement(addJar)) {
                statement.executeUpdate();

                // The DATA_STORE value of the first external row decides whether timestamp columns
                // are converted. A null result, for example from an empty table, takes the plain
                // branch.
                String sourceDbType = getSourceDbType(connection, "external_tbl_" + table);
                StringJoiner colNamesJoiner = new StringJoiner(",");
                if (sourceDbType != null && sourceDbType.equalsIgnoreCase("POSTGRESQL")) {
                    // PostgreSQL timestamps are shifted from GMT+8 to UTC
                    for (Map.Entry<String, Object> entry : columnNameDatatypeMapping.entrySet()) {
                        if (entry.getValue().toString().equalsIgnoreCase("timestamp")) {
                            colNamesJoiner.add("to_utc_timestamp(S.data." + entry.getKey()+",'GMT+8')");
                            continue;
                        }
                        colNamesJoiner.add("S.data." + entry.getKey());
                    }
                }
                else {
                    for (Map.Entry<String, Object> entry : columnNameDatatypeMapping.entrySet()) {
                        colNamesJoiner.add("S.data."+entry.getKey());
                    }
                }
                // S holds, for each key read from the nested `unique` record, the external rows
                // whose data timestamp equals that key's maximum. The statement has only a "when
                // not matched" clause, so it only inserts, and rows whose operation is DELETE are
                // never inserted.
                String mergeQuery = "merge into $MANAGED_TABLE_NAME as T using (select * from $EXTERNAL_TABLE_NAME JOIN (select `unique`.$PRIMARY_KEY_COL, max(data.$TIMESTAMP_COL) as t from $EXTERNAL_TABLE_NAME group by `unique`.$PRIMARY_KEY_COL) as C ON (data.$TIMESTAMP_COL=C.t) where data.$PRIMARY_KEY_COL=C.$PRIMARY_KEY_COL) as S on T.$PRIMARY_KEY_COL is not null \n"+
                        "when not matched AND S.operation != 'DELETE' then insert values ($COLUMNS)"
                        .replace("$MANAGED_TABLE_NAME", "managed_tbl_" + table)
                        .replace("$EXTERNAL_TABLE_NAME", "external_tbl_" + table)
                        .replace("$PRIMARY_KEY_COL",targetPrimaryKeyColumn)
                        .replace("$TIMESTAMP_COL",targetTimestampColumn)
                        .replace("$COLUMNS",colNamesJoiner.toString());
                initializeStmtAndRset(connection, mergeQuery);
            }
        } catch (SQLException sqlException) {
            log.error("Error while executing merge query to load data from external table {} to hive managed table {}: ", "external_tbl_" + table, "managed_tbl_" + table, sqlException);
            throw new SQLException("Error while executing merge query to load data from external table to hive managed table ", sqlException);
        }
    }

    public void createExternalTableForHdfs(Connection connection, String tableSchemaFromSchemaRegistry,  String tableName, String hdfsUrl, String path) throws SQLException {
        columnNameDatatypeMapping = new LinkedHashMap<>();

        JSONObject json = new JSONObject(tableSchemaFromSchemaRegistry);
        JSONArray columnInfo = json.getJSONArray("fields").getJSONObject(8).getJSONArray("type").getJSONObject(1).getJSONArray("fields");

        for(int i=0;i< columnInfo.length();i++){
            // Unlike createManagedTable, every column type here must be a JSON array, because a
            // plain string type makes getJSONArray throw.
            columnNameDatatypeMapping.put(columnInfo.getJSONObject(i).getString("name"),columnInfo.getJSONObject(i).getJSONArray("type").get(1));
        }

        DataTypeMapping dataTypeMapping = new DataTypeMapping();
        dataTypeMapping.dataTypeMapping(columnNameDatatypeMapping);

        StringJoiner colNamesJoiner = new StringJoiner(",");
        for (Map.Entry<String, Object> entry : columnNameDatatypeMapping.entrySet()){
            // Timestamp columns are declared as string because the text files hold them in a form
            // that mergeDataFromExternalToManagedTableHdfs parses back.
            if (entry.getValue().toString().equalsIgnoreCase("timestamp")) {
                    colNamesJoiner.add(entry.getKey() + " string");
                    continue;
            }
            colNamesJoiner.add(entry.getKey() + " " + entry.getValue());
        }
        try {
            dropTable(connection, "hdfs_external_tbl_" + tableName);
            String createExternalTableQuery = "CREATE EXTERNAL TABLE $TABLE_NAME ($COLUMNS_WITH_DATATYPE, \n" +
                    "source string,operation string,operationTimestamp timestamp,currentTimestamp timestamp,`before/after` string,transaction_identifier string) \n" +
                    "ROW FORMAT DELIMITED\n" +
                    "FIELDS TERMINATED BY \",\"\n" +
                    "LINES TERMINATED BY '\\n'\n" +
                    "LOCATION '$FILEPATH'"
                    .replace("$TABLE_NAME", "hdfs_external_tbl_"+tableName)
                    .replace("$COLUMNS_WITH_DATATYPE", colNamesJoiner.toString())
                    .replace("$FILEPATH",hdfsUrl + path);

            log.debug("HDFS - HIVE external table query = {}",createExternalTableQuery);
            initializeStmtAndRset(connection, createExternalTableQuery);
        } catch (SQLException sqlException) {
            log.error("Error while creating hive external table {}: ", "external_tbl_"+tableName, sqlException);
            throw new SQLException("Error while creating hive external table ", sqlException);
        }
    }

    /**
     * Rebuilds columnNameDatatypeMapping in the same way as createExternalTableForHdfs, but keeps
     * the mapped timestamp type, and creates hdfs_managed_tbl_<tableName> as a transactional ORC
     * table keyed on the first unique field.
     */
    public void createManagedTableForHdfs(Connection connection, String tableSchemaFromSchemaRegistry,  String tableName) throws SQLException, NoClassDefFoundError {
        columnNameDatatypeMapping = new LinkedHashMap<>();

        JSONObject json = new JSONObject(tableSchemaFromSchemaRegistry);
        JSONArray columnInfo = json.getJSONArray("fields").getJSONObject(8).getJSONArray("type").getJSONObject(1).getJSONArray("fields");

        JSONArray uniqueFields = json.getJSONArray("fields").getJSONObject(7).getJSONArray("type").getJSONObject(1).getJSONArray("fields");

        for(int i=0;i< columnInfo.length();i++){
            columnNameDatatypeMapping.put(columnInfo.getJSONObject(i).getString("name"),columnInfo.getJSONObject(i).getJSONArray("type").get(1));
        }

        DataTypeMapping dataTypeMapping = new DataTypeMapping();
        dataTypeMapping.dataTypeMapping(columnNameDatatypeMapping);

        StringJoiner colNamesJoiner = new StringJoiner(",");
        for (Map.Entry<String, Object> entry : columnNameDatatypeMapping.entrySet())
            colNamesJoiner.add(entry.getKey() + " " + entry.getValue());

        try {
            dropTable(connection, "hdfs_managed_tbl_" + tableName);
            String createExternalTableQuery = "CREATE TABLE $TABLE_NAME ($COLUMNS_WITH_DATATYPE, primary key($PRIMARY_KEY) disable novalidate) STORED AS ORC TBLPROPERTIES ('transactional' = 'true')"
                    .replace("$TABLE_NAME", "hdfs_managed_tbl_" + tableName)
                    .replace("$COLUMNS_WITH_DATATYPE", colNamesJoiner.toString())
                    .replace("$PRIMARY_KEY", uniqueFields.getJSONObject(0).getString("name"));
            log.debug("HDFS - HIVE managed table query = {}", createExternalTableQuery);
            initializeStmtAndRset(connection, createExternalTableQuery);
        } catch (SQLException sqlException) {
            log.error("Error while creating hive external table {}: ", "external_tbl_"+tableName, sqlException);
            throw new SQLException("Error while creating hive external table ", sqlException);
        }
    }

    /**
     * Reads columnNameDatatypeMapping as left by the last create call. Timestamp columns are
     * parsed with the pattern 'EEE MMM dd HH:mm:ss z yyyy', for example "Tue Mar 05 10:15:30 UTC
     * 2024", and a value that does not parse becomes null.
     */
    public void mergeDataFromExternalToManagedTableHdfs(Connection connection, String tableName, String primaryKeyColumn, String timestampColumn) throws SQLException {
        String addJar = "add jar /opt/setup/apache-hive-4.0.0-SNAPSHOT-bin/lib/kafka-handler-4.0.0-SNAPSHOT.jar";
        try {
            try (PreparedStatement statement = connection.prepareStatement(addJar)) {
                statement.executeUpdate();

                StringJoiner colNamesJoiner = new StringJoiner(",");
                // timestamp columns are stored as strings in the external table and parsed back here
                for (Map.Entry<String, Object> entry : columnNameDatatypeMapping.entrySet()) {
                    if (entry.getValue().toString().equalsIgnoreCase("timestamp")) {
                        colNamesJoiner.add("from_unixtime(unix_timestamp(S."+entry.getKey() + ",'EEE MMM dd HH:mm:ss z yyyy'))");
                        continue;
                    }
                    colNamesJoiner.add("S."+entry.getKey());
                }

                // The external table's columns are flat, so no nested data. or `unique`. prefixes
                // are used. The latest row per key is found by comparing parsed timestamps, not
                // the raw strings.
                String mergeQuery = ("merge into $MANAGED_TABLE_NAME as T using (select * from $EXTERNAL_TABLE_NAME as temp JOIN (select $PRIMARY_KEY_COL, max($TIMESTAMP_COL) as t \n" +
                        "from $EXTERNAL_TABLE_NAME group by $PRIMARY_KEY_COL) as C ON ($TIMESTAMP_COL=C.t) where C.$PRIMARY_KEY_COL=temp.$PRIMARY_KEY_COL) as S on T.$PRIMARY_KEY_COL is not null\n"+
                        "when not matched AND S.operation != 'DELETE' then insert values ($COLUMNS)")
                        .replace("$MANAGED_TABLE_NAME", "hdfs_managed_tbl_" + tableName)
                        .replace("$EXTERNAL_TABLE_NAME", "hdfs_external_tbl_" + tableName)
                        .replace("$PRIMARY_KEY_COL",primaryKeyColumn)
                        .replace("$TIMESTAMP_COL","from_unixtime(unix_timestamp("+timestampColumn+",'EEE MMM dd HH:mm:ss z yyyy'))")
                        .replace("$COLUMNS",colNamesJoiner.toString());
                log.debug("HDFS - HIVE Merge Query = {}",mergeQuery);
                initializeStmtAndRset(connection, mergeQuery);
            }
        } catch (SQLException sqlException) {
            log.error("Error while executing merge query to load data from external tableName {} to hive managed tableName {}: ", "external_tbl_" + tableName, "managed_tbl_" + tableName, sqlException);
            throw new SQLException("Error while executing merge query to load data from external tableName to hive managed tableName", sqlException);
        }
    }

    /**
     * Temporary functions last only for the session, so this must run on the same connection, and
     * before any query that uses the checksum_aggregate expression from
     * getChecksumAllColumnsQuery. The jar must be added first, because creating the function loads
     * its class from that jar.
     */
    public void addUDAFForAggregationChecksum(Connection connection) throws SQLException {
        try {
            try (PreparedStatement statement = connection.prepareStatement("add jar "+ CommonConfiguration.HIVE_CHECKSUM_UDAF_PATH)) {
                statement.executeUpdate();
            }
        } catch (SQLException sqlException) {
            log.error("Error while executing UDAF For Aggregation Checksum: ", sqlException);
            throw new SQLException("Error while executing UDAF For Aggregation Checksum ", sqlException);
        }
        final String createChecksumFunction = "create temporary function checksum_aggregate as 'madhumita.Main'";
        try {
            initializeStmtAndRset(connection, createChecksumFunction);
        } catch (SQLException sqlException) {
            log.error("Error while creating temporary function for Aggregation Checksum: ", sqlException);
            throw new SQLException("Error while creating temporary function for Aggregation Checksum ", sqlException);
        }
    }

    /**
     * Executing the query
     * @param connection
     * @param query
     * @throws SQLException
     */
    private void initializeStmtAndRset(Connection connection, String query) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            stmt.executeUpdate();
        }
    }

    /**
     * Reads DATA_STORE from an arbitrary single row, and returns null if the table is empty.
     */
    public String getSourceDbType(Connection connection, String tableName) throws SQLException {
        String dataStore = null;
        try {
            try (PreparedStatement stmt = connection.prepareStatement("select DATA_STORE from $TABLE_NAME limit 1".replace("$TABLE_NAME", tableName))) {
                try (ResultSet resultSet = stmt.executeQuery()) {
                    if (resultSet.next())
                        dataStore = resultSet.getString("DATA_STORE");
                }
            }
        } catch (SQLException sqlException) {
            log.error("Error while getting data store from external table: ", sqlException);
            throw new SQLException("Error while getting data store from external table ", sqlException);
        }
        return dataStore;
    }

    /**
     * The flag is stored before the session setting is run, so it stays set even if the setting
     * fails. The Hudi input format applies only to this connection's session.
     */
    public void setHudiDb(Connection connection, Boolean hudiDb) throws SQLException {
        isHudiDb = hudiDb;

        try {
            try (Statement stmt = connection.createStatement()) {
                stmt.executeUpdate("set hive.input.format=org.apache.hudi.hadoop.hive.HoodieCombineHiveInputFormat");
            }
        }catch (SQLException sqlException) {
            log.error("Error while setting hive input format: ", sqlException);
            throw new SQLException("Error while setting hive input format ", sqlException);
        }
    }
}
