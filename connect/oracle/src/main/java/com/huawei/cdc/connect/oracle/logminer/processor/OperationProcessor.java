/*
 * Turns one Oracle redo SQL statement for a single table into Kafka Connect schemas and Struct
 * values that describe the change. A public create method first parses the SQL with Calcite,
 * falling back to DMLParser, into column-to-text maps: one for the new values and one for the
 * WHERE-clause values. createDataSchemaStruct then types each text value through setValue, using
 * the column schemas in TableMetadata. It also picks the unique-key columns and builds the message
 * schema in either the "ogg" layout or the default layout. Character-set names copied from the
 * TaskProcessor drive how LONG, CHAR-like and NCHAR-like text is converted. Either init after the
 * no-argument constructor, or the four-argument constructor, must run before any create method.
 */
package com.huawei.cdc.connect.oracle.logminer.processor;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.lob.LobUtils;
import com.huawei.cdc.common.models.oracle.DataSchemaStruct;
import com.huawei.cdc.connect.oracle.core.TaskProcessor;
import com.huawei.cdc.connect.oracle.models.Column;
import com.huawei.cdc.parser.java.oracle.DMLParser;
import com.huawei.cdc.parser.operations.dml.DMLOperation;

import io.debezium.data.VariableScaleDecimal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.sql.CharacterSet;

import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlCharStringLiteral;
import org.apache.calcite.sql.SqlDelete;
import org.apache.calcite.sql.SqlInsert;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlUpdate;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-table state: owner, table, metadata and key columns are fixed by init or the
 * constructor and read by every conversion, so one instance serves one table.
 */
public class OperationProcessor {

    /**
     * Logger object.
     */
    static final Logger log = LoggerFactory.getLogger(OperationProcessor.class);

    /**
     * Database character-set name; only "UTF8", "AL16UTF16" and "AL32UTF8" give a decoded LONG
     * value in byteArrToString, and any other name yields null.
     */
    private String dbCharSet;
    /**
     * National character-set name; decodeEncodedStr picks radix 16 when it contains "UTF16", else
     * 8 when it contains "UTF8", and returns its input unchanged when this is null.
     */
    private String dbNcharSet;
    /**
     * Overwritten by every getCharSet call, including the calls made inside the byte and string
     * conversion helpers, so it holds the result of the most recent lookup.
     */
    CharacterSet charset;
    /**
     * Target character-set names for CHAR/VARCHAR and LONG values (encodingCharSet) and for
     * NCHAR/NVARCHAR values (nEncodingCharSet); when getCharSet does not recognise a name, the
     * text value is emitted unchanged.
     */
    private String encodingCharSet;
    private String nEncodingCharSet;
    private String owner;
    private String tableName;
    private TableMetadata metadata;
    /**
     * Alternative key column names from the TaskProcessor, used by buildUniqueField only when the
     * metadata has no declared primary key.
     */
    private Set<String> primaryKeyCols;
    /**
     * When false, setValue drops every SDO_GEOMETRY value.
     */
    private boolean isGisDbVersion;
    /**
     * Both time-zone fields are set only by init; when the flag is true, time-like STRING values
     * get zoneIdString appended in brackets.
     */
    private boolean isTimeZoneRequired;
    private String zoneIdString;

    /**
     * Leaves every field unset; init must be called before any create method, otherwise metadata
     * is null and the first conversion throws NullPointerException.
     */
    OperationProcessor() {}

    /**
     * Initializes the processor for a table.
     * @param metadata Schema.
     * @param taskProcessor taskProcessor
     */
    void init(String owner, String tableName, TableMetadata metadata, TaskProcessor taskProcessor) {
        this.owner = owner;
        this.tableName = tableName;
        this.metadata = metadata;
        this.dbCharSet = taskProcessor.getDbCharSet();
        this.dbNcharSet = taskProcessor.getDbNcharSet();
        this.encodingCharSet = taskProcessor.getEncodingCharSet();
        this.nEncodingCharSet = taskProcessor.getnEncodingCharSet();
        this.primaryKeyCols = taskProcessor.getAltPrimaryKeyCols(tableName);
        this.isGisDbVersion = taskProcessor.getIsGisDbVersion();
        this.isTimeZoneRequired = taskProcessor.isTimeZoneRequired();
        this.zoneIdString = taskProcessor.getDatabaseTimezone();
    }

    /**
     * Class Constructor.
     * @param metadata Schema.
     * @param taskProcessor taskProcessor
     */
    OperationProcessor(String owner, String tableName, TableMetadata metadata, TaskProcessor taskProcessor) {
        this.owner = owner;
        this.tableName = tableName;
        this.metadata = metadata;
        this.dbCharSet = taskProcessor.getDbCharSet();
        this.dbNcharSet = taskProcessor.getDbNcharSet();
        this.encodingCharSet = taskProcessor.getEncodingCharSet();
        this.nEncodingCharSet = taskProcessor.getnEncodingCharSet();
        this.primaryKeyCols = taskProcessor.getAltPrimaryKeyCols(tableName);
        // Unlike init, this constructor does not set isTimeZoneRequired or zoneIdString, so they
        // stay false and null and setValueForSchemaTypeDefault never takes its bracketed-zone
        // branch for instances built this way.
        this.isGisDbVersion = taskProcessor.getIsGisDbVersion();
    }

    /**
     * Remove a leading TIMESTAMP keyword, surrounding ' or " quotes and all backticks,
     * and rewrite IS NULL as = NULL.
     * @param text The input string value
     * @return cleaned up string
     */
    private static String cleanString(String text) {
        // Null passes through, so callers can clean an optional value without a check.
        if (text == null) {
            return null;
        }
        // Handles Calcite renderings such as TIMESTAMP '2021-11-17 19:46:24'; replace removes
        // every occurrence of the keyword, not only the leading one, and trim drops the space
        // before the quote.
        if (text.startsWith("TIMESTAMP")) {
            text = text.replace("TIMESTAMP", "").trim();
        }
        // Strips one pair of matching single quotes and then one pair of double quotes, so 'abc'
        // becomes abc; a quote on only one side is kept.
        if (text.startsWith("\'") && text.endsWith("\'")) {
            text = text.substring(1, text.length() - 1);
        }
        if (text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        text = text.replace("`", "");
        // Same rewrite that parseSql applies, so text cleaned here stays consistent with the
        // comparisons Calcite produced.
        text = text.replace("IS NULL", "= NULL");
        return text.trim();
    }

    /**
     * When the string value is NULL, null value will be returned.
     * @param text The input string value
     * @return null if NULL
     */
    private static String nullCheckValue(String text) {
        // Case-insensitive, so the SQL literal NULL in any case becomes a Java null, which later
        // maps to a null field value.
        if ("NULL".equalsIgnoreCase(text)) {
            return null;
        }
        return text;
    }

    /**
     * Cleanup the column names: Remove the 'table.'/'"' prefixes.
     * @param column string value
     * @return Cleaned up column name.
     */
    private static String cleanColumnName(String column) {
        // Strips ASCII quotes, backticks, typographic quotes and the acute accent, then keeps only
        // the text after the first dot and upper-cases it: "T1"."col" becomes T1.col and then COL.
        // This gives WHERE-clause keys the same upper-case form parseSql uses for INSERT and
        // UPDATE column names.
        column = column.replace("'", "");
        column = column.replace("\"", "");
        column = column.replace("`", "");
        column = column.replace("\u201c", "");
        column = column.replace("\u2018", "");
        column = column.replace("\u2019", "");
        column = column.replace("\u201d", "");
        column = column.replace("\u00B4", "");
        if (column.contains(".")) {
            column = column.substring(column.indexOf(".") + 1);
        }
        return column.toUpperCase();
    }

    /**
     * en : Parses SQL into maps of new and before column values
     * cn : 解析sqlRedo，返回列值映射.
     *
     * @param sqlRedo sqlRedo
     */
    private Map<String, LinkedHashMap<String, String>> parseSql(String sqlRedo) {
        // Rewriting IS NULL to = NULL lets processWhereClause treat every WHERE term as a
        // two-operand comparison. Quoting Unsupported Type turns that placeholder into a quoted
        // identifier Calcite can parse.
        String modifiedSqlRedo = sqlRedo.replace("IS NULL", "= NULL").replace("Unsupported Type", "\"Unsupported Type\"");
        SqlParser parser = SqlParser.create(modifiedSqlRedo);
        SqlNode sqlNode = null;
        try {
            sqlNode = parser.parseQuery();
        } catch (SqlParseException e) {
            // On a Calcite parse failure the whole statement is handed to DMLParser, and its data
            // and before maps are returned under the same "data" and "before" keys; the casts
            // assume DMLParser returns LinkedHashMaps.
            log.info("Calcite could not parse SQL: {}", modifiedSqlRedo);

            DMLParser dmlParser = new DMLParser();
            DMLOperation dmlOperation = dmlParser.parseStatement(modifiedSqlRedo);
            LinkedHashMap<String, String> dataMap = (LinkedHashMap<String, String>) dmlOperation.getData();
            LinkedHashMap<String, String> beforeDataMap = (LinkedHashMap<String, String>) dmlOperation.getBeforeData();

            Map<String, LinkedHashMap<String, String>> allDataMap = new HashMap<>();
            allDataMap.put("data", dataMap);
            allDataMap.put("before", beforeDataMap);
            return allDataMap;

        }
        // Both maps keep insertion order, so columns appear in the order the SQL lists them. The
        // result always holds both keys: before stays empty for INSERT, and data stays empty for
        // DELETE.
        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>();
        LinkedHashMap<String, String> beforeDataMap = new LinkedHashMap<>();
        Map<String, LinkedHashMap<String, String>> allDataMap = new HashMap<>();

        switch (sqlNode.getKind()) {
            case INSERT:
                SqlInsert sqlInsert = (SqlInsert)sqlNode;
                List<SqlNode> insertColumns = sqlInsert.getTargetColumnList().getList();
                // In Calcite's SqlInsert operand list the source sits at index 2; that VALUES call
                // wraps one ROW call whose operands are the values, matched to the target columns
                // by position.
                SqlNode[] insertValues = ((SqlBasicCall)((SqlBasicCall)sqlInsert.getOperandList().get(2)).getOperands()[0]).getOperands();
                for (int i = 0, size = insertColumns.size(); i < size; i++) {
                    String value;
                    // String literals are unquoted through toValue and cleanString. Function calls
                    // are rebuilt as NAME(arg,arg) from the operands' SQL text, so a HEXTORAW call
                    // keeps its name for setValue to recognise. Anything else, including numbers,
                    // is taken as its text, with NULL mapped to null.
                    if (insertValues[i] instanceof SqlCharStringLiteral) {
                        value = cleanString(((SqlCharStringLiteral) insertValues[i]).toValue());
                    } else if (insertValues[i] instanceof SqlBasicCall) {
                        String sqlValue = cleanString(((SqlBasicCall) insertValues[i]).getOperator().getName()) +
                                "(" + Arrays.stream(((SqlBasicCall) insertValues[i]).operands).map(SqlNode::toString)
                                .collect(Collectors.joining(",")) + ")";
                        value = sqlValue;
                    } else {
                        value = nullCheckValue(insertValues[i].toString());
                    }
                    // Insert and update column keys are only upper-cased; unlike WHERE-clause
                    // keys, they do not pass through cleanColumnName.
                    dataMap.put(insertColumns.get(i).toString().toUpperCase(), value);
                }
                break;
            case UPDATE:
                SqlUpdate sqlUpdate = (SqlUpdate)sqlNode;
                List<SqlNode> updateColumns = sqlUpdate.getTargetColumnList().getList();
                // SET targets and source expressions are parallel lists, matched by index.
                List<SqlNode> updateValues = sqlUpdate.getSourceExpressionList().getList();
                for (int i = 0, size = updateColumns.size(); i < size; i++) {
                    String value;
                    if (updateValues.get(i) instanceof SqlCharStringLiteral) {
                        value = cleanString(((SqlCharStringLiteral ) updateValues.get(i)).toValue());
                    } else if (updateValues.get(i) instanceof SqlBasicCall) {
                        String sqlValue = cleanString((((SqlBasicCall) updateValues.get(i)).getOperator().getName()))
                                + "(" + Arrays.stream (((SqlBasicCall) updateValues.get(i)).operands)
                                .map(SqlNode::toString).collect(Collectors.joining(",")) + ")";
                        value = sqlValue;
                    } else {
                        value = nullCheckValue(updateValues.get(i).toString());
                    }
                    dataMap.put(updateColumns.get(i).toString().toUpperCase(), value);
                }
                // The WHERE clause supplies the before image; UPDATE and DELETE are expected to
                // carry one, because the condition is cast to SqlBasicCall and walked by
                // processWhereClause.
                processWhereClause((SqlBasicCall)sqlUpdate.getCondition(), beforeDataMap);

                break;
            case DELETE:
                SqlDelete sqlDelete = (SqlDelete) sqlNode;
                processWhereClause((SqlBasicCall)sqlDelete.getCondition(), beforeDataMap);
                break;
            default:
                // Any other statement kind, such as a query or a MERGE, is rejected.
                throw new IllegalArgumentException("It must be an insert SQL, sql:" + modifiedSqlRedo);
        }
        allDataMap.put("data", dataMap);
        allDataMap.put("before", beforeDataMap);
        return allDataMap;
    }

    /**
     * Walks a WHERE tree of ANDed comparisons and stores each column=value pair in map. Calcite
     * nests AND to the left, so A=1 AND B=2 AND C=3 parses as AND(AND(A=1, B=2), C=3). The first
     * put takes C=3 from the right operand, the loop descends the left side and takes B=2, and it
     * stops at A=1, whose first operand is an identifier; the final put records that pair.
     */
    private static void processWhereClause(SqlBasicCall node, Map<String, String> map) {
        if (node.operand(0).getKind().equals(SqlKind.IDENTIFIER)) {
            map.put(cleanColumnName(node.operand(0).toString()), processValue(node.operand(1)));
        } else {
            SqlBasicCall rightI = (SqlBasicCall)node.operand(1);
            SqlBasicCall leftI = (SqlBasicCall)node.operand(0);
            map.put(cleanColumnName(rightI.operand(0).toString()), processValue(rightI.operand(1)));
            // A node counts as a leaf comparison when its first operand is an identifier or its
            // second is a literal; any other node is treated as an AND whose right child is a
            // comparison.
            while (!(leftI.operand(0).getKind().equals(SqlKind.IDENTIFIER) || leftI.operand(1).getKind().equals(SqlKind.LITERAL))) {
                rightI = (SqlBasicCall)leftI.operand(1);
                map.put(cleanColumnName(rightI.operand(0).toString()), processValue(rightI.operand(1)));
                leftI = (SqlBasicCall)leftI.operand(0);
            }
            map.put(cleanColumnName(leftI.operand(0).toString()), processValue(leftI.operand(1)));
        }
    }

    /**
     * Renders a value the same way parseSql renders INSERT and SET values: unquoted string
     * literals, NAME(args) text for function calls, and plain text for the rest, with NULL mapped
     * to null.
     */
    private static String processValue(SqlNode operand) {
        String value;
        if (operand instanceof SqlCharStringLiteral) {
            value = cleanString(((SqlCharStringLiteral) operand).toValue());
        } else if (operand instanceof SqlBasicCall) {
            String operator = cleanString(((SqlBasicCall) operand).getOperator().getName());
            String operands = Arrays.stream(((SqlBasicCall) operand).operands)
                    .map(SqlNode::toString)
                    .collect(Collectors.joining(","));
            String sqlValue = operator + "(" + operands + ")";
            value = sqlValue;
        } else {
            value = nullCheckValue(operand.toString());
        }
        return value;
    }
    /**
     * Creates a Data Schema.
     *
     * @param sqlRedo Sql query
     * @return DataSchemaStruct Object.
     */
    private DataSchemaStruct createDataSchemaStruct(String operation, String sqlRedo, String segName,
                                                    Map<String, String> dataMap, Map<String, String> beforeDataMap)
            throws Exception {
        // Owner and table joined by a dot, used as the name of the message schema.
        String preSchemaName = owner + "." + tableName;
        Schema tableSchema = metadata.getSchema();
        SchemaBuilder dataSchemaBuilder = SchemaBuilder.struct().name("data");
        SchemaBuilder beforeSchemaBuilder = SchemaBuilder.struct().name("before");

        // The data and before structs copy every table field and schema, so both carry all columns
        // even when the SQL names only some; columns the SQL does not name stay null.
        for (Field field : tableSchema.fields()) {
            dataSchemaBuilder.field(field.name(), field.schema());
            beforeSchemaBuilder.field(field.name(), field.schema());
        }

        // Transaction properties are an array of structs, each holding a name and an INT64 value;
        // transactionStruct gets no values here.
        Schema arraySchema = SchemaBuilder.struct()
                .field("name", Schema.STRING_SCHEMA)
                .field("value", Schema.INT64_SCHEMA)
                .build();
        Schema propertiesSchema = SchemaBuilder.array(arraySchema).build();
        Schema transactionSchema = SchemaBuilder.struct()
                .name("transaction")
                .field("properties", propertiesSchema)
                .build();

        // Both wrappers are optional, so the message can carry null for the before image of an
        // INSERT or the data image of a DELETE.
        Schema dataSchema = dataSchemaBuilder.optional().build();
        Schema beforeSchema = beforeSchemaBuilder.optional().build();
        Struct dataStruct = new Struct(dataSchema);
        Struct beforeDataStruct = new Struct(beforeSchema);
        Struct transactionStruct = new Struct(transactionSchema);

        // The helper may replace either struct with null, so the returned pair is read back
        // instead of the local variables.
        Map<String, Struct> dataStructMap = buildDataStructByOperationType(operation, sqlRedo, dataMap,
            beforeDataMap, dataStruct, beforeDataStruct);

        dataStruct = dataStructMap.get("dataStruct");
        beforeDataStruct = dataStructMap.get("beforeDataStruct");

        SchemaBuilder primaryKeySchemaBuilder = SchemaBuilder.struct().name("unique");
        Map<String, Object> primaryKeyMap = new HashMap<>();
        // Key values come from the new image for INSERT and from the before image otherwise, which
        // is the image that is not null for that operation.
        if ("INSERT".equals(operation)) {
            buildUniqueField(primaryKeySchemaBuilder, primaryKeyMap, dataStruct);
        } else {
            buildUniqueField(primaryKeySchemaBuilder, primaryKeyMap, beforeDataStruct);
        }

        Schema primaryKeySchema = primaryKeySchemaBuilder.optional().build();
        Struct primaryKeyStruct = new Struct(primaryKeySchema);

        // Values are added after the schema is built; each key in primaryKeyMap has a matching
        // field, because buildUniqueField adds the field and the value together.
        for (Map.Entry<String, Object> primaryKeyEntry: primaryKeyMap.entrySet()) {
            String column = primaryKeyEntry.getKey();
            primaryKeyStruct.put(column, primaryKeyEntry.getValue());
        }

        String lobColumns = metadata.getLobFields();

        // With no configured format the default layout is used; getMessageSchema checks only for
        // "ogg", case-insensitively.
        String messageFormat = CommonConfiguration.MESSAGE_FORMAT != null ? CommonConfiguration.MESSAGE_FORMAT : "default";
        Map<String, String> params = new HashMap<String, String>() {{
            put("messageFormat", messageFormat);
            put("preSchemaName", preSchemaName);
            put("segName", segName);
        }};

        // segName must be non-null, because getMessageSchema checks it for a comma to decide on
        // PARTITION_NAME.
        Schema messageSchema = getMessageSchema(params, primaryKeySchema, beforeSchema, dataSchema, transactionSchema);

        return new DataSchemaStruct(messageSchema, dataStruct, beforeDataStruct, primaryKeyStruct, lobColumns, transactionStruct);
    }

    private Map<String, Struct> buildDataStructByOperationType(String operation, String sqlRedo, Map<String, String> dataMap,
                                           Map<String, String> beforeDataMap, Struct dataStruct,
                                           Struct beforeDataStruct) throws Exception {
        // Fills the structs from the text maps, converting each value through setValue with the
        // column's metadata; an empty or null text becomes a null field. Struct.put throws
        // DataException when a map key names no field in the table schema.
        switch (operation) {
            case "INSERT":
                // An INSERT has no before image; the null reaches the caller through the returned
                // map.
                beforeDataStruct = null;
                for (Map.Entry<String, String> dataEntry: dataMap.entrySet()) {
                    String col = dataEntry.getKey();
                    String value = dataEntry.getValue();
                    dataStruct.put(col, StringUtils.isEmpty(value) ?
                            null : setValue(value, metadata.getColumn(col)));
                }
                break;
            case "UPDATE":
                // A null before map, possible on the GIS path, leaves the before struct empty and
                // carries no old values into the new image.
                if (beforeDataMap != null) {
                    for (Map.Entry<String, String> beforeDataEntry: beforeDataMap.entrySet()) {
                        String col = beforeDataEntry.getKey();
                        String value = beforeDataEntry.getValue();
                        beforeDataStruct.put(col, StringUtils.isEmpty(value) ?
                                null : setValue(value, metadata.getColumn(col)));
                        // Before values are copied into both structs first, so columns absent from
                        // the SET clause keep their old values in the new image; the SET loop
                        // below then overwrites the changed columns. Example: UPDATE T SET B='2'
                        // WHERE A='1' AND B='1' yields before {A=1, B=1} and data {A=1, B=2}.
                        dataStruct.put(col, StringUtils.isEmpty(value) ?
                                null : setValue(value, metadata.getColumn(col)));
                    }
                }
                for (Map.Entry<String, String> dataEntry: dataMap.entrySet()) {
                    String col = dataEntry.getKey();
                    String value = dataEntry.getValue();
                    dataStruct.put(col, StringUtils.isEmpty(value) ?
                            null : setValue(value, metadata.getColumn(col)));
                }
                break;
            case "DELETE":
                // A DELETE has no new image; only the before struct is filled.
                dataStruct = null;
                if (beforeDataMap != null) {
                    for (Map.Entry<String, String> beforeDataEntry: beforeDataMap.entrySet()) {
                        String col = beforeDataEntry.getKey();
                        String value = beforeDataEntry.getValue();
                        beforeDataStruct.put(col, StringUtils.isEmpty(value) ?
                                null : setValue(value, metadata.getColumn(col)));
                    }
                }
                break;
            default:
                throw new Exception("Unsupported DML operation: "
                        + operation + " with SQL: " + sqlRedo);
        }

        // Both structs are returned in a map because either may have been replaced by null above.
        Map<String, Struct> dataStructMap = new HashMap<>();
        dataStructMap.put("dataStruct", dataStruct);
        dataStructMap.put("beforeDataStruct", beforeDataStruct);
        return dataStructMap;
    }

    /**
     * Takes the new values from the redo SQL, but builds the before image from beforeState through
     * LobUtils.convertStringToMap instead of from the WHERE clause. A null beforeState leaves the
     * before values empty for UPDATE and DELETE.
     */
    public DataSchemaStruct createGisDataSchema(String sqlRedo, String operation, String beforeState, String segName)
            throws Exception {
        Map<String, LinkedHashMap<String, String>> allDataMap = parseSql(sqlRedo);
        LinkedHashMap<String, String> dataMap = allDataMap.get("data");
        LinkedHashMap<String, String> beforeDataMap = beforeState != null ?
            (LinkedHashMap<String, String>) LobUtils.convertStringToMap(beforeState) : null;
        return createDataSchemaStruct(operation, sqlRedo, segName, dataMap, beforeDataMap);
    }

    /**
     * Function to create a DataSchema object.
     * @param sqlRedo SQL Query.
     * @param operation Operation type
     * @return DataSchema Object.
     * @throws Exception throw Exception
     */
    public DataSchemaStruct createDataSchema(String sqlRedo, String operation, String segName)
            throws Exception {
        // Both images come from the redo SQL: new values from VALUES or SET, and before values
        // from the WHERE clause.
        Map<String, LinkedHashMap<String, String>> allDataMap = parseSql(sqlRedo);
        LinkedHashMap<String, String> dataMap = allDataMap.get("data");
        LinkedHashMap<String, String> beforeDataMap = allDataMap.get("before");
        return createDataSchemaStruct(operation, sqlRedo, segName, dataMap, beforeDataMap);
    }

    /**
     * Builds the outer message schema in one of two layouts chosen by the "messageFormat" param.
     * "ogg" uses lower-case names with before and after fields; any other value uses upper-case
     * fields with unique, data and before, plus the transaction struct. Both layouts add
     * PARTITION_NAME only for partitioned tables.
     */
    public Schema getMessageSchema(Map<String, String> params, Schema primaryKeySchema,
                                   Schema beforeSchema, Schema dataSchema, Schema transactionSchema) {
        String preSchemaName = params.get("preSchemaName");
        // A segment name containing a comma is taken to mean a partitioned table, so a value such
        // as "T,P1" adds PARTITION_NAME while "T" does not.
        boolean isPartitionedTable = params.get("segName").contains(",");
        SchemaBuilder schemaBuilder;

        if (params.get("messageFormat").equalsIgnoreCase("ogg")) {
            schemaBuilder = SchemaBuilder.struct()
                    .name(preSchemaName)
                    .field("DATA_STORE", Schema.STRING_SCHEMA)
                    .field("table", Schema.STRING_SCHEMA);

            if (isPartitionedTable) {
                schemaBuilder.field("PARTITION_NAME", Schema.STRING_SCHEMA);
            }
            schemaBuilder.field("op_type", Schema.STRING_SCHEMA)
                    .field("op_ts", org.apache.kafka.connect.data.Timestamp.SCHEMA)
                    .field("current_ts", org.apache.kafka.connect.data.Timestamp.SCHEMA)
                    .field("primary_keys", primaryKeySchema)
                    .field("lob_columns", Schema.STRING_SCHEMA)
                    .field("before", beforeSchema)
                    .field("after", dataSchema);
        } else {
            schemaBuilder = SchemaBuilder.struct()
                    .name(preSchemaName)
                    .field("DATA_STORE", Schema.STRING_SCHEMA)
                    .field("transaction", transactionSchema)
                    .field("SEG_OWNER", Schema.STRING_SCHEMA)
                    .field("TABLE_NAME", Schema.STRING_SCHEMA);
            if (isPartitionedTable) {
                schemaBuilder.field("PARTITION_NAME", Schema.STRING_SCHEMA);
            }
            schemaBuilder.field("TIMESTAMP", org.apache.kafka.connect.data.Timestamp.SCHEMA)
                    .field("OPERATION", Schema.STRING_SCHEMA)
                    .field("LOB_COLUMNS", Schema.STRING_SCHEMA)
                    .field("unique", primaryKeySchema)
                    .field("data", dataSchema)
                    .field("before", beforeSchema);
        }
        return schemaBuilder.build();
    }

    /**
     * set unique Field.
     *
     * @param schemaBuilder builder
     */
    private void buildUniqueField(SchemaBuilder schemaBuilder, Map<String, Object> valueMap, Struct dataStruct) {
        // Picks the unique-key columns in priority order: declared primary key, then the
        // alternative key names from the TaskProcessor, then NOT NULL columns, then every column.
        // Declared key columns are always added, even when their values are null; the fallbacks
        // skip null values and BYTES columns.
        List<Field> primaryKeyColumns = metadata.getPrimaryKeyColumn();
        if (primaryKeyColumns != null) {
            for (Field primaryKeyColumn : primaryKeyColumns) {
                schemaBuilder.field(primaryKeyColumn.name(),
                        dataStruct.schema().field(primaryKeyColumn.name()).schema());
                valueMap.put(primaryKeyColumn.name(), dataStruct.get(primaryKeyColumn));
            }
        } else {
            // Example: with no declared key and alternative names {ID, CODE}, a row with ID=5 and
            // CODE null yields a unique struct holding only ID.
            List<Field> altPrimaryKeyCols = metadata.getColumns(primaryKeyCols);
            if (altPrimaryKeyCols.size() > 0) {
                for (Field field: altPrimaryKeyCols) {
                    Object val = dataStruct.get(field);
                    if (val != null && field.schema().type() != Schema.Type.BYTES) {
                        schemaBuilder.field(field.name(),
                                dataStruct.schema().field(field.name()).schema());
                        valueMap.put(field.name(), val);
                    }
                }
            } else {
                List<Field> notNullColumns = metadata.getNotNullColumns();
                buildUniqueFieldForNoPrimaryKeySchema(notNullColumns, schemaBuilder, valueMap, dataStruct);
            }
        }
    }

    /**
     * if no primary key exists then for constructing unique field.
     * @param notNullColumns not null columns
     * @param schemaBuilder schemaBuilder
     * @param valueMap valueMap
     * @param dataStruct  dataStruct
     */
    private void buildUniqueFieldForNoPrimaryKeySchema(List<Field> notNullColumns,
                                                       SchemaBuilder schemaBuilder,
                                                       Map<String, Object> valueMap, Struct dataStruct) {
        // With neither a key nor NOT NULL columns, every non-null, non-BYTES column of the row
        // forms the key, so the key's fields can differ from row to row.
        if (notNullColumns.size() > 0)  {
            for (Field field: notNullColumns) {
                Object val = dataStruct.get(field);
                if (val != null && field.schema().type() != Schema.Type.BYTES) {
                    schemaBuilder.field(field.name(),
                            dataStruct.schema().field(field.name()).schema());
                    valueMap.put(field.name(), val);
                }
            }
        } else {
            for (Field field : dataStruct.schema().fields()) {
                Object val = dataStruct.get(field);
                if (val != null && field.schema().type() != Schema.Type.BYTES) {
                    schemaBuilder.field(field.name(),
                            dataStruct.schema().field(field.name()).schema());
                    valueMap.put(field.name(), dataStruct.get(field));
                }
            }
        }
    }

    /**
     * set field value in struct.
     * @param value one of field String value
     * @param column column
     * @return one of field value
     */
    private Object setValue(String value, Column column) {
        Object result = new Object();

        if ("SDO_GEOMETRY".equals(column.getDataType()) && !isGisDbVersion) {
            // Geometry values are only kept when the database version supports GIS.
            return null;
        }

        // Dispatch relies on the schema's string form, "Schema{TYPE}" for unnamed schemas and
        // "Schema{name:TYPE}" for logical ones, so a schema that renders differently falls through
        // to the STRING handling. Numeric text that does not parse throws NumberFormatException to
        // the caller.
        Schema colSchema = column.getColumnSchema();
        switch (colSchema.toString()) {
            case "Schema{INT8}":
                result = Byte.parseByte(value);
                break;
            case "Schema{INT16}":
                result = Short.parseShort(value);
                break;
            case "Schema{INT32}":
                result = Integer.parseInt(value);
                break;
            case "Schema{INT64}":
                result = Long.parseLong(value);
                break;
            case "Schema{FLOAT64}":
                result = Double.parseDouble(value);
                break;
            case "Schema{BYTES}":
                result = setValueForSchemaTypeBytes(result, value);
                break;
            case "Schema{org.apache.kafka.connect.data.Timestamp:INT64}":
                if (value.contains("+")) {
                    // 为了兼容格式为YYYY-MM-DD HH:MM:SS.SSSS+TZH:TZM的数据库数据在同步到源端时的处理,参数值为从日志中解析得到
                    // 比如：2021-11-17 19:46:24.1644+05:00去掉+05:00
                    value = value.substring(0,value.indexOf("+"));
                }
                // After the offset is cut, cleanString removes the TIMESTAMP keyword and the
                // quotes. Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss[.f...] and throws
                // IllegalArgumentException on other text.
                result = java.sql.Timestamp.valueOf(cleanString(value));
                break;
            case "Schema{io.debezium.data.VariableScaleDecimal:STRUCT}":
                result = getVariableScaledValue(value, colSchema);
                break;
            // STRING and any unlisted schema go through the LOB-marker, time-zone, HEXTORAW and
            // character-set handling.
            case "Schema{STRING}":
            default:
                result = value;
                result = setValueForSchemaTypeDefault(result, value, column);
                break;
        }
        return result;
    }

    /**
     * set variable scaled value.
     * @param value value
     * @param colSchema  scale schema
     * @return values
     */
    private Object getVariableScaledValue(String value, Schema colSchema) {
        // Rebuilds the decimal from its digits: "123.45" gives scale 2 and the unscaled digits
        // "12345", precision 5, so the BigDecimal is 123.45, which
        // VariableScaleDecimal.fromLogical packs into the column's struct form. Text without a dot
        // gets scale 0.
        int scale = 0;
        if (value.contains(".")) {
            scale = value.substring(value.indexOf(".") + 1).length();
            value = value.replace(".", "");
        }
        int precision = value.length();
        return VariableScaleDecimal.fromLogical(colSchema,
            new BigDecimal(new BigInteger(value), scale, new MathContext(precision)));
    }

    /**
     * set value for BYTES column.
     * @param result column value of BYTES data type
     * @param value value
     * @return column value of BYTES data type.
     */
    private Object setValueForSchemaTypeBytes(Object result, String value) {
        // LOB placeholders become null, since their content is not in the redo SQL. HEXTORAW text
        // is turned into bytes through LobUtils, and any other text uses getBytes with the
        // platform default charset.
        if (StringUtils.isEmpty(value)) {
            result = null;
        } else if ("EMPTY_BLOB()".equalsIgnoreCase(value) || "EMPTY_BLOB".equalsIgnoreCase(value)) {
            result = null;
        } else if ("EMPTY_CLOB()".equalsIgnoreCase(value) || "EMPTY_CLOB".equalsIgnoreCase(value)) {
            result = null;
        } else if ("LONG DATA".equalsIgnoreCase(value)) {
            result = null;
        } else if (value.startsWith("HEXTORAW")) {
            result = LobUtils.getByteArray(LobUtils.getHexString(value));
        } else {
            result = value.getBytes();
        }
        return result;
    }

    /**
     * set value for default types.
     * @param result any value
     * @param value value
     * @param column column
     * @return values
     */
    private Object setValueForDefaultTypes(Object result, String value, Column column) {
        // Plain-text path: a LONG value is turned into bytes and decoded with the database
        // character set. When encodingCharSet is recognised, the result is the Arrays.toString
        // rendering of the re-encoded bytes, such as "[65, 66]".
        if (!isEncodedValue(value)) {
            if (isLongType(column)) {
                // convert string to byte array
                byte[] arr = LobUtils.getByteArray(value);
                //convert byte array to string, using db CharSet information.
                value = byteArrToString(arr, dbCharSet);
                result = value;
                //convert string to byte array, using tool CharSet information.
                //after converting to byte array again convert it to string
                if (getCharSet(encodingCharSet) != null) {
                    result = Arrays.toString(encodeStringtoBytes(value, encodingCharSet));
                }
            }
            // The NCHAR-like and CHAR-like checks run after the LONG handling and override its
            // result; they start from value, which for a LONG column is the decoded text. When no
            // recognised charset applies, result keeps its earlier value.
            if (getCharSet(nEncodingCharSet) != null && isNCharVarCharType(column)) {
                result = Arrays.toString(encodeStringtoBytes(value, nEncodingCharSet));
            } else if (getCharSet(encodingCharSet) != null && isCharVarCharType(column)) {
                result = Arrays.toString(encodeStringtoBytes(value, encodingCharSet));
            }
        } else {
            // UNISTR('...') text is decoded instead of being converted as plain text.
            result = setEncodedValueForSchemaTypeDefault(result, value, column);
        }
        return result;
    }

    /**
     * set value for default types.
     * @param result any value
     * @param value value
     * @param column column
     * @return values
     */
    private Object setValueForSchemaTypeDefault(Object result, String value, Column column) {
        // Case-insensitive set, so "empty_clob()" matches as well as "EMPTY_CLOB()".
        Set<String> lobTypeEntrySet = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        lobTypeEntrySet.add("EMPTY_CLOB()");
        lobTypeEntrySet.add("EMPTY_CLOB");
        lobTypeEntrySet.add("EMPTY_BLOB()");
        lobTypeEntrySet.add("EMPTY_BLOB");
        lobTypeEntrySet.add("LONG DATA");

        // Branch order matters: LOB placeholders first, then the zone suffix for time-like types
        // when init enabled it, then time-zone timestamp types cleaned only, then HEXTORAW, then
        // character-set conversion.
        if (StringUtils.isEmpty(value) || lobTypeEntrySet.contains(value)) {
            result = null;
        } else if (isTimeZoneRequired && isTimeZoneType(column.getDataType())) {
            // Example: with zoneIdString "UTC", TIMESTAMP '2021-11-17 19:46:24' becomes 2021-11-17
            // 19:46:24[UTC].
            result = cleanString(value) + "[" + zoneIdString +"]";
        } else if (column.getDataType().equals("TIMESTAMP WITH TIME ZONE") ||
                column.getDataType().equals("TIMESTAMP WITH LOCAL TIME ZONE")) {
            result = cleanString(value);
        } else if (value.startsWith("HEXTORAW")) {
            // HEXTORAW values in text columns keep the string form that LobUtils.getHexString
            // extracts, not bytes.
            result = LobUtils.getHexString(value);
        } else {
            result = setValueForDefaultTypes(result, value, column);
        }
        return result;
    }

    /**
     * Time-like Oracle types that receive the zone suffix; DATE is included.
     */
    private boolean isTimeZoneType(String dataType) {
        return "TIMESTAMP".equals(dataType) || "DATE".equals(dataType)
                || "TIMESTAMP WITH TIME ZONE".equals(dataType)
                || "TIMESTAMP WITH LOCAL TIME ZONE".equals(dataType);
    }

    /**
     * Expects UNISTR('...'): the substring starts two characters after "(" to skip the parenthesis
     * and the quote, and ends one before ")" to drop the closing quote. So UNISTR('\0041\0042')
     * yields \0041\0042, which decodeEncodedStr turns into text.
     */
    private Object setEncodedValueForSchemaTypeDefault(Object result, String value, Column column) {
        String encodedString = value;
        encodedString = encodedString.substring(encodedString.indexOf('(') + 2, encodedString.indexOf(')') - 1).trim();
        value = decodeEncodedStr(encodedString);

        // Only NCHAR-like columns are re-encoded, and only when nEncodingCharSet is recognised and
        // decoding produced text.
        if (getCharSet(nEncodingCharSet) != null
            && isNCharVarCharType(column)
                && value!=null) {
            result = Arrays.toString(encodeStringtoBytes(value, nEncodingCharSet));
        } else {
            result = value;
        }
        return result;
    }

    /**
     * Case-insensitive exact match on the metadata data type.
     */
    public boolean isLongType(Column column) {
        if (column.getDataType().equalsIgnoreCase("LONG")) {
            return true;
        }
        return false;
    }

    /**
     * function to convert byte array to String.
     * @param byteArr byteArr
     * @param dbCharSet DbCharSet
     * @return String value.
     */
    public String byteArrToString(byte[] byteArr, String dbCharSet) {
        // Returns null when the charset name is null or unrecognised, or when the conversion
        // throws SQLException, which is logged.
        String converted = null;
        if (dbCharSet == null) {
            return null;
        }

        try {
            if (dbCharSet.equals("UTF8")) {
                getCharSet(dbCharSet);
                converted = CharacterSet.UTFToString(byteArr, 0, byteArr.length);
            }
            if (dbCharSet.equals("AL16UTF16")) {
                getCharSet(dbCharSet);
                converted = CharacterSet.AL16UTF16BytesToString(byteArr, 16);
            }
            if (dbCharSet.equals("AL32UTF8")) {
                getCharSet(dbCharSet);
                converted = CharacterSet.AL32UTF8ToString(byteArr, 0, byteArr.length);
            }
        } catch (SQLException e) {
            log.error("byte array to String conversion failed with the following exception", e);
        }
        return  converted;
    }

    /**
     * function to convert String to byte array.
     * @param value String value
     * @param encodingCharSet encoding CharSet
     * @return byte array
     */
    public byte[] encodeStringtoBytes(String value, String encodingCharSet) {
        // Unrecognised names return null; callers check getCharSet first, and Arrays.toString then
        // renders the bytes as text.
        byte[] byteArr = null;
        if (encodingCharSet.equals("UTF8")) {
            getCharSet(encodingCharSet);
            byteArr = CharacterSet.stringToUTF(value);
        }
        if (encodingCharSet.equals("AL16UTF16")) {
            getCharSet(encodingCharSet);
            byteArr = CharacterSet.stringToAL16UTF16Bytes(value);
        }
        if (encodingCharSet.equals("AL32UTF8")) {
            getCharSet(encodingCharSet);
            byteArr = CharacterSet.stringToAL32UTF8(value);
        }
        return byteArr;
    }

    /**
     * Maps the three supported names to CharacterSet objects through fixed ids and stores the
     * result in the charset field. Any other name, or null, clears the field and returns null, and
     * callers use that null to skip conversion.
     */
    public CharacterSet getCharSet(String encodingCharSet) {
        charset = null;
        if (encodingCharSet == null) {
            return null;
        }
        if (encodingCharSet.equals("UTF8")) {
            charset = CharacterSet.make(871);
        }
        if (encodingCharSet.equals("AL16UTF16")) {
            charset = CharacterSet.make(2000);
        }
        if (encodingCharSet.equals("AL32UTF8")) {
            charset = CharacterSet.make(873);
        }
        return charset;
    }

    /**
     * Only values that start exactly with UNISTR(' count, so lower-case or spaced forms go through
     * the plain-text path.
     */
    private boolean isEncodedValue(String value) {
        if (value.startsWith("UNISTR('")) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the radix from the national charset name: names containing "UTF16" use 16, other
     * names containing "UTF8" use 8, and any other name returns null. A null name returns the
     * input unchanged.
     */
    public String decodeEncodedStr(String value) {
        String res = null;
        if (dbNcharSet == null) {
            return value;
        }

        if (dbNcharSet.contains("UTF16")) {
            res = decodeUniStr(value, 16);
        } else if (dbNcharSet.contains("UTF8")) {
            res = decodeUniStr(value, 8);
        }
        return res;
    }

    /**
     * Prefix match, so both NCHAR and NVARCHAR2 style types qualify.
     */
    public boolean isNCharVarCharType(Column column) {

        if (column.getDataType().startsWith("NCHAR") || column.getDataType().startsWith("NVARCHAR")) {
            return true;
        }
        return false;
    }

    /**
     * Prefix match on CHAR and VARCHAR, which also covers VARCHAR2; NCHAR types do not match
     * because they start with N.
     */
    public boolean isCharVarCharType(Column column) {

        if (column.getDataType().startsWith("CHAR") || column.getDataType().startsWith("VARCHAR")) {
            return true;
        }
        return false;
    }

    /**
     * Splits on backslashes and parses each piece as an integer in radix byteSize, appending it as
     * one char. arr[0], the text before the first backslash, is dropped, so "\0041\0042" with
     * radix 16 gives "AB"; a piece that is not a number throws NumberFormatException.
     */
    public String decodeUniStr(String value, int byteSize) {
        String input = value;
        String[] arr = input.split("\\\\");

        StringBuilder text = new StringBuilder();

        for (int i = 1; i < arr.length; i++) {
            int hexVal = Integer.parseInt(arr[i], byteSize);
            text.append((char) hexVal);
        }
        return text.toString();
    }
}
