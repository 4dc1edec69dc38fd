/*
 * Background thread that turns CREATE TABLE text taken from queryQueue into DDL source records on
 * ddlMessageQueue. Each statement is parsed against the configured schema and wrapped in a struct
 * with the same fields as MysqlDDLFormatProcessor's DDL struct. That struct carries empty
 * transaction properties and the current time, and is addressed to a per-connector DDL topic. The
 * thread keeps polling while stop is non-zero and exits once stop is zero and the queue is
 * drained. It then counts down completed so a waiting thread can proceed.
 */
package com.huawei.cdc.connect.mysql.processor;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.connect.mysql.config.ConnectorConfig;
import com.huawei.cdc.parser.java.mysql.MySQLDDLParser;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaProcessor extends Thread {
    public static final Logger log = LoggerFactory.getLogger(SchemaProcessor.class);
    private final LinkedBlockingQueue<String> queryQueue;
    private final LinkedBlockingQueue<SourceRecord> ddlMessageQueue;
    private final MySQLDDLParser ddlParser;
    /**
     * Built once and reused by every record; no file, pos or gtid exists for these statements, so
     * all three values are empty.
     */
    private final Struct transaction;
    private final String schema;
    /**
     * Zero here means no further statements will be put on queryQueue.
     */
    private final AtomicInteger stop;
    /**
     * Counted down once when run ends, whether the queue was drained or a failure stopped the
     * loop.
     */
    private final CountDownLatch completed;
    private final String connectorName;

    public SchemaProcessor(MySQLDDLParser ddlParser,
                           LinkedBlockingQueue<String> queryQueue,
                           LinkedBlockingQueue<SourceRecord> ddlMessageQueue,
                           ConnectorConfig config,
                           AtomicInteger stop,
                           CountDownLatch completed,
                           String connectorName) {
        this.ddlParser = ddlParser;
        this.queryQueue = queryQueue;
        this.ddlMessageQueue = ddlMessageQueue;
        this.stop = stop;
        this.schema = config.getSchemaName();
        this.transaction = prepareTransactionStruct();
        this.completed = completed;
        this.connectorName = connectorName;
    }

    /**
     * Unlike the binlog formatter's transaction schema, every field and the struct itself are
     * optional here.
     */
    private Struct prepareTransactionStruct() {
        Schema txnPropertySchema =
                SchemaBuilder.struct()
                        .field("name", Schema.OPTIONAL_STRING_SCHEMA)
                        .field("value", Schema.OPTIONAL_STRING_SCHEMA)
                        .build();
        Schema txnPropertyListSchema = SchemaBuilder.array(txnPropertySchema).optional().build();
        Schema transactionSchema = SchemaBuilder.struct()
                .optional().name("transaction")
                .field("properties", txnPropertyListSchema)
                .build();
        List<Struct> properties_array = Arrays.asList(
                new Struct(txnPropertySchema).put("name", "file").put("value", ""),
                new Struct(txnPropertySchema).put("name", "pos").put("value", ""),
                new Struct(txnPropertySchema).put("name", "gtid").put("value", ""));
        return new Struct(transactionSchema).put("properties", properties_array);
    }

    @Override
    public void run() {
        // Ends only when a poll finds the queue empty and stop read zero before that poll, so no
        // statement put by an extractor before it finished is left behind. While stop is non-zero,
        // an empty poll just loops again. Blank entries are dropped.
        try {
            while (true) {
                // stop is read before the poll. If it were read after, it could reach zero because
                // a producer put a statement and finished between the two reads, and that
                // statement would be abandoned.
                boolean extracted = stop.get() == 0;
                String ddl = queryQueue.poll();
                if (ddl == null && extracted) {
                    break;
                } else if (StringUtils.isNotBlank(ddl)) {
                    SourceRecord sourceRecord;
                    try {
                        // Backticks are removed before parsing, and the configured schema is the
                        // default database for unqualified names.
                        DDLOperation ddlOperation =
                                (DDLOperation) ddlParser.parseStatement(ddl.replace("`", ""), this.schema);
                        sourceRecord = processOperation(ddlOperation, ddl);
                    } catch (Exception exception) {
                        log.error("Error caught during the processing of schema statement: {}", ddl, exception);
                        continue;
                    }
                    // put waits for room if ddlMessageQueue is bounded; an interrupt there reaches
                    // the outer catch and ends the loop.
                    ddlMessageQueue.put(sourceRecord);
                }
            }
        } catch (Exception exception) {
            log.error("Error caught during the processing of auto schema creation", exception);
        }
        // Runs after both a normal exit and a caught failure, so a thread awaiting completed is
        // released either way.
        completed.countDown();
    }

    /**
     * Source partition and offset are constants, so these records carry no resumable position.
     * TIMESTAMP is the processing time, not a time read from the table.
     */
    private SourceRecord processOperation(DDLOperation ddlOperation, String ddl) {
        Struct ddlStruct = ddlOperation.toStruct();
        String table = ddlOperation.getName();
        Schema ddlSchema =
                SchemaBuilder.struct()
                        .name(this.schema + "." + table)
                        .field("DATA_STORE", Schema.STRING_SCHEMA)
                        .field("SEG_OWNER", Schema.OPTIONAL_STRING_SCHEMA)
                        .field("OBJECT_NAME", Schema.OPTIONAL_STRING_SCHEMA)
                        .field("SQL_REDO", Schema.OPTIONAL_STRING_SCHEMA)
                        .field("TIMESTAMP", Timestamp.SCHEMA)
                        .field("OPERATION", Schema.OPTIONAL_STRING_SCHEMA)
                        .field("transaction", transaction.schema())
                        .field("data", ddlStruct.schema())
                        .build();
        Struct struct = new Struct(ddlSchema)
                .put("DATA_STORE", "MYSQL")
                .put("SEG_OWNER", this.schema)
                .put("OBJECT_NAME", table)
                .put("SQL_REDO", processSql(ddl))
                .put("TIMESTAMP", new java.sql.Timestamp(System.currentTimeMillis()))
                .put("OPERATION", ddlOperation.getOperation())
                .put("transaction", transaction)
                .put("data", ddlStruct);
        return new SourceRecord(Collections.singletonMap("MYSQL", "ddl"),
                Collections.singletonMap("source-offset", "0"),
                getDDLTopicName(), struct.schema(), struct);
    }

    /**
     * One topic per connector: CDL_SCHEMA_DDL, an underscore, then the connector name.
     */
    private String getDDLTopicName() {
        return CommonConfiguration.CDL_SCHEMA_DDL + "_" + connectorName;
    }

    /**
     * Same cleanup as the binlog formatter. Backticks are stripped, each comment becomes one
     * space, double-quoted text is copied back literally through quoteReplacement, and the result
     * is trimmed.
     */
    private String processSql(String originalSql) {
        originalSql = originalSql.replace("`", "");
        String commentRegularExpression = "//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/";
        Matcher matcher = Pattern.compile(commentRegularExpression).matcher(originalSql);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            String quoted = matcher.group(1);
            matcher.appendReplacement(buffer, quoted != null ? Matcher.quoteReplacement(quoted) : " ");
        }
        matcher.appendTail(buffer);
        return buffer.toString().trim();
    }
}
