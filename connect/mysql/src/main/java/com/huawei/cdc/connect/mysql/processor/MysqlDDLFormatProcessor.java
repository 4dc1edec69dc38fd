/*
 * Turns one schema-change source record into a list of DDL structs. The record's ddl text is split
 * into statements and each is parsed. The parsed operations then update the shared assigned-table
 * set and the task processor (schema reloads, topic-partition renames) before anything is emitted.
 * Dropped tables, and tables renamed to a name the whitelist/blacklist rejects, wait in
 * disqualifiedTables. They leave the assigned set only after the record's tables are checked
 * against it, so the record that removes a table is still emitted. One struct per operation comes
 * back only when DDL capture is on and at least one touched table is assigned.
 */
package com.huawei.cdc.connect.mysql.processor;

import com.huawei.cdc.common.util.WhitelistBlacklistHandler;
import com.huawei.cdc.connect.mysql.config.ConnectorConfig;
import com.huawei.cdc.parser.java.mysql.MySQLDDLParser;
import com.huawei.cdc.parser.operations.ddl.AlterTable;
import com.huawei.cdc.parser.operations.ddl.CreateIndex;
import com.huawei.cdc.parser.operations.ddl.CreateTable;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;
import com.huawei.cdc.parser.operations.ddl.DropIndex;
import com.huawei.cdc.parser.operations.ddl.DropTable;
import com.huawei.cdc.parser.operations.ddl.RenameObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MysqlDDLFormatProcessor {
    public static final Logger log = LoggerFactory.getLogger(MysqlDDLFormatProcessor.class);
    /**
     * Shared by every struct built from one record. It is built in the constructor as a list of
     * txnPropertySchema name/value pairs.
     */
    private final Schema transactionSchema;
    /**
     * The name is required and the value optional; getTransactionStruct fills three entries in the
     * order file, pos, gtid.
     */
    private final Schema txnPropertySchema =
            SchemaBuilder.struct()
                    .field("name", Schema.STRING_SCHEMA)
                    .field("value", Schema.OPTIONAL_STRING_SCHEMA)
                    .build();
    private final TaskProcessor taskProcessor;
    private final MySQLDDLParser mySQLDDLParser;
    /**
     * This set comes from the caller and is changed in place: creates of accepted tables add to
     * it, renames move entries, and drained disqualified tables leave it.
     */
    private final Set<String> assignedTables;
    /**
     * Tables waiting to be dropped from assignedTables once the current record has been checked.
     * Drops and renames to a rejected name fill it, and isDDLOperationSkipped empties it.
     */
    private final Set<String> disqualifiedTables;
    private final ConnectorConfig config;

    public MysqlDDLFormatProcessor(
            TaskProcessor taskProcessor,
            Set<String> assignedTables,
            ConnectorConfig config) {
        Schema txnPropertyListSchema = SchemaBuilder.array(txnPropertySchema).build();
        this.transactionSchema = SchemaBuilder.struct()
                .name("transaction")
                .field("properties", txnPropertyListSchema)
                .build();
        this.taskProcessor = taskProcessor;
        this.assignedTables = assignedTables;
        this.disqualifiedTables = new HashSet<>();
        this.config = config;
        this.mySQLDDLParser = new MySQLDDLParser();
    }

    /**
     * Order matters: the task processor and table sets are updated before the skip check, so
     * reloads and renames happen even when nothing is returned. Returns null, not an empty list,
     * when no assigned table is touched or DDL capture is off.
     */
    public List<Struct> getDDLKafkaRecord(SourceRecord debeziumRecord) {
        List<DDLOperation> ddlOperationList = processDDL(debeziumRecord);
        Set<String> currentTables = updateTaskProcessor(ddlOperationList);
        if (!isDDLOperationSkipped(currentTables) && config.isDDLCaptured()) {
            return getCDCDDLRecord(debeziumRecord, ddlOperationList);
        }
        return null;
    }

    /**
     * Strips everything up to the first dot: db.orders becomes orders and a.b.c becomes b.c. Null,
     * blank or dot-free names come back unchanged.
     */
    private String getTableWithoutSchemaName(String tableName) {
        if (StringUtils.isNotBlank(tableName) && tableName.contains(".")) {
            tableName = tableName.substring(tableName.indexOf(".") + 1);
        }
        return tableName;
    }

    /**
     * retainAll narrows the caller's set in place, and only afterwards are disqualified tables
     * removed from assignedTables. So for a DROP TABLE on an assigned orders, orders still
     * survives the intersection and the record is not skipped. Then orders is unassigned for later
     * records.
     */
    private boolean isDDLOperationSkipped(Set<String> tables) {
        tables.retainAll(assignedTables);
        if (disqualifiedTables != null) {
            assignedTables.removeAll(disqualifiedTables);
            disqualifiedTables.clear();
        }
        return tables.size() == 0;
    }

    /**
     * Returns an empty list when the record has no value. Statements the parser returns null for
     * are dropped, and the source block's database is passed as the default schema.
     */
    private List<DDLOperation> processDDL(SourceRecord debeziumRecord) {
        List<DDLOperation> ddlOperationList = new ArrayList<>();
        Struct value = (Struct) debeziumRecord.value();
        if (value != null) {
            String ddlCollection = value.getString("ddl");
            // Only a semicolon outside quoted text ends a statement.
            String[] ddlStatements = ddlCollection.split(
                    ";(?=(?:[^'\"]++|'(?:[^'\\\\]|\\\\.)*+'|\"(?:[^\"\\\\]|\\\\.)*+\")*+$)");
            for (String ddlStatement : ddlStatements) {
                if (StringUtils.isNotBlank(ddlStatement)) {
                    // split drops the delimiter, so it is added back. For example, ALTER TABLE t
                    // ADD c INT; DROP TABLE u yields ALTER TABLE t ADD c INT; and " DROP TABLE
                    // u;". A trailing semicolon leaves an empty last piece, which split discards.
                    String ddl = ddlStatement.endsWith(";") ? ddlStatement : ddlStatement + ";";
                    DDLOperation operation = (DDLOperation) mySQLDDLParser.parseStatement(ddl, getDatabaseName(value));
                    if (operation != null) {
                        ddlOperationList.add(operation);
                    }
                }
            }
        }
        return ddlOperationList;
    }

    /**
     * Collects the short name of every table an operation touches and asks the task processor to
     * reload them all in one call. The set is returned for the skip check.
     */
    private Set<String> updateTaskProcessor(List<DDLOperation> ddlOperationList) {
        Set<String> tables = new HashSet<>();
        for (DDLOperation ddlOperation : ddlOperationList) {
            String operation = ddlOperation.getOperation();
            switch (operation) {
                case "CREATE_TABLE":
                    processCreate(ddlOperation, tables);
                    break;

                case "ALTER_TABLE":
                    processAlter(ddlOperation, tables);
                    break;

                case "RENAME_OBJECT":
                    processRename(ddlOperation, tables);
                    break;

                case "DROP_TABLE":
                    processDrop(ddlOperation, tables);
                    break;

                case "CREATE_INDEX":
                    processCreateIndex(ddlOperation, tables);
                    break;

                case "DROP_INDEX":
                    processDropIndex(ddlOperation, tables);
                    break;

                default:
                    // Unrecognised operations touch no table, so a record holding only these
                    // causes no reload and is skipped.
                    log.info("Unknown DDL {}", ddlOperation);
                    break;
            }
        }

        if (tables.size() > 0) {
            log.info("Reloading schema: {}", tables);
            taskProcessor.updateTable(tables);
        }
        return tables;
    }

    /**
     * Index operations add their table only for a schema reload and never change assignment.
     */
    private void processDropIndex(DDLOperation ddlOperation, Set<String> tables) {
        DropIndex dropIndex = (DropIndex) ddlOperation;
        String table = getTableWithoutSchemaName(dropIndex.getAssociatedTableName());
        if (StringUtils.isNotBlank(table)) {
            tables.add(table);
        }
    }

    private void processCreateIndex(DDLOperation ddlOperation, Set<String> tables) {
        CreateIndex createIndex = (CreateIndex) ddlOperation;
        String table = getTableWithoutSchemaName(createIndex.indexMetadata.getTableName());
        if (StringUtils.isNotBlank(table)) {
            tables.add(table);
        }
    }

    /**
     * The dropped table is both reloaded and queued for removal from assignedTables.
     */
    private void processDrop(DDLOperation ddlOperation, Set<String> tables) {
        DropTable dropTable = (DropTable) ddlOperation;
        String table = getTableWithoutSchemaName(dropTable.getName());
        if (StringUtils.isNotBlank(table)) {
            disqualifiedTables.add(table);
            tables.add(table);
        }
    }

    /**
     * The topic-partition rename is requested before any check, and assignment moves to the new
     * name only if the old name was assigned. A new name the whitelist/blacklist rejects stays
     * assigned for this record, then isDDLOperationSkipped removes it.
     */
    private void processRename(DDLOperation ddlOperation, Set<String> tables) {
        RenameObject renameObject = (RenameObject) ddlOperation;
        String table = getTableWithoutSchemaName(renameObject.getName());
        String newTable = getTableWithoutSchemaName(renameObject.getNewObjectName());
        taskProcessor.updateTopicPartitionRename(table, newTable);
        if (assignedTables.contains(table)) {
            assignedTables.remove(table);
            assignedTables.add(newTable);
        }
        if (StringUtils.isNotBlank(newTable)) {
            if (!WhitelistBlacklistHandler.isValidTable(newTable, config)) {
                disqualifiedTables.add(newTable);
            }
            tables.add(newTable);
        }
    }

    /**
     * Only a RENAME_TABLE alter moves assignment and topic partitions; every other alter just
     * reloads the table's schema.
     */
    private void processAlter(DDLOperation ddlOperation, Set<String> tables) {
        AlterTable alterTable = (AlterTable) ddlOperation;
        String table = getTableWithoutSchemaName(alterTable.getAssociatedTableName());
        if ("RENAME_TABLE".equals(alterTable.alterOperation)) {
            String newTable = getTableWithoutSchemaName(alterTable.tableMetadata.getNewName());
            if (assignedTables.contains(table)) {
                assignedTables.add(newTable);
                assignedTables.remove(table);
            }
            taskProcessor.updateTopicPartitionRename(table, newTable);
            if (StringUtils.isNotBlank(newTable)) {
                tables.add(newTable);
            }
            if (!WhitelistBlacklistHandler.isValidTable(newTable, config)) {
                disqualifiedTables.add(newTable);
            }
        } else if (StringUtils.isNotBlank(table)) {
            tables.add(table);
        }
    }

    /**
     * A created table joins assignedTables only if the whitelist/blacklist accepts it, but its
     * schema is reloaded either way.
     */
    private void processCreate(DDLOperation ddlOperation, Set<String> tables) {
        CreateTable createTable = (CreateTable) ddlOperation;
        String table = getTableWithoutSchemaName(createTable.tableMetadata.getTableName());
        if (StringUtils.isNotBlank(table)) {
            if (WhitelistBlacklistHandler.isValidTable(table, config)) {
                assignedTables.add(table);
            }
            tables.add(table);
        }
    }

    /**
     * Builds one struct per parsed operation, in parse order, all sharing one transaction struct.
     * The list is empty when the record has no value.
     */
    private List<Struct> getCDCDDLRecord(SourceRecord debeziumRecord,
                                         List<DDLOperation> ddlOperationList) {
        List<Struct> ddlStructs = new ArrayList<>();
        Struct value = (Struct) debeziumRecord.value();
        if (value != null) {
            Struct transaction = getTransactionStruct(value);
            for (DDLOperation ddlOperation : ddlOperationList) {
                Struct ddlStruct = getCDCMessage(value, transaction, ddlOperation);
                ddlStructs.add(ddlStruct);
            }
        }
        return ddlStructs;
    }

    /**
     * Joins the source block's db and table fields with a dot; the result becomes the name of each
     * struct's schema.
     */
    private String getSchemaName(Struct value) {
        Struct source = value.getStruct("source");
        return source.getString("db") + "." + source.getString("table");
    }

    private String getDatabaseName(Struct value) {
        Struct source = value.getStruct("source");
        return source.getString("db");
    }

    /**
     * For a RENAME_TABLE alter or a RENAME_OBJECT, the name comes from the operation itself.
     * Otherwise the source block's table field is used, and the operation's associated table only
     * when that field is null.
     */
    private String getTable(Struct value, DDLOperation ddlOperation) {
        if ("ALTER_TABLE".equals(ddlOperation.getOperation())) {
            AlterTable alterTable = (AlterTable) ddlOperation;
            String alterOperation = alterTable.alterOperation;
            if ("RENAME_TABLE".equals(alterOperation)) {
                return alterTable.getName();
            }
        } else if ("RENAME_OBJECT".equals(ddlOperation.getOperation())) {
            RenameObject renameObject = (RenameObject) ddlOperation;
            return renameObject.getAssociatedTableName();
        }
        Struct source = value.getStruct("source");
        String table = source.getString("table");
        if (table != null) {
            return table;
        }
        return ddlOperation.getAssociatedTableName();
    }


    /**
     * The Timestamp(long) constructor reads ts_ms as milliseconds since the epoch.
     */
    private Timestamp getTimeStamp(Struct value) {
        Struct source = value.getStruct("source");
        return new Timestamp(source.getInt64("ts_ms"));
    }

    /**
     * Backticks are stripped first. Every comment is then replaced by one space, double-quoted
     * text is kept, and the result is trimmed.
     */
    private String processSql(String originalSql) {
        originalSql = originalSql.replace("`", "");
        String commentRegularExpression = "//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/";
        return Pattern.compile(commentRegularExpression).matcher(originalSql)
                .replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : " ").trim();
    }

    /**
     * SQL_REDO holds the cleaned text of the whole ddl field, so each struct from a
     * multi-statement record repeats the full text. The schema is rebuilt on each call because its
     * name and its data field depend on the record and the operation.
     */
    private Struct getCDCMessage(Struct debeziumValue, Struct transaction, DDLOperation ddlOperation) {
        Struct ddlStruct = ddlOperation.toStruct();
        String sql = debeziumValue.getString("ddl");
        Schema ddlSchema =
                SchemaBuilder.struct()
                        .name(this.getSchemaName(debeziumValue))
                        .field("DATA_STORE", Schema.STRING_SCHEMA)
                        .field("SEG_OWNER", Schema.STRING_SCHEMA)
                        .field("OBJECT_NAME", Schema.STRING_SCHEMA)
                        .field("SQL_REDO", Schema.STRING_SCHEMA)
                        .field("TIMESTAMP", org.apache.kafka.connect.data.Timestamp.SCHEMA)
                        .field("OPERATION", Schema.STRING_SCHEMA)
                        .field("transaction", transaction.schema())
                        .field("data", ddlStruct.schema())
                        .build();
        return new Struct(ddlSchema)
                .put("DATA_STORE", "MYSQL")
                .put("SEG_OWNER", getDatabaseName(debeziumValue))
                .put("OBJECT_NAME", getTable(debeziumValue, ddlOperation))
                .put("SQL_REDO", processSql(sql))
                .put("TIMESTAMP", getTimeStamp(debeziumValue))
                .put("OPERATION", ddlOperation.getOperation())
                .put("transaction", transaction)
                .put("data", ddlStruct);
    }


    /**
     * A null file, pos or gtid becomes an empty string through getValue. pos is a Long rendered in
     * decimal, so 154 becomes "154".
     */
    private Struct getTransactionStruct(Struct value) {
        Struct source = value.getStruct("source");
        String gtid = source.getString("gtid");
        Long position = source.getInt64("pos");
        String file = source.getString("file");
        List<Struct> properties_array = Arrays.asList(
                new Struct(this.txnPropertySchema).put("name", "file").put("value", this.getValue(file)),
                new Struct(this.txnPropertySchema).put("name", "pos").put("value", this.getValue(position)),
                new Struct(this.txnPropertySchema).put("name", "gtid").put("value", this.getValue(gtid)));
        return new Struct(this.transactionSchema).put("properties", properties_array);
    }


    private String getValue(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            return (String) value;
        } else {
            return String.valueOf(value);
        }
    }

}
