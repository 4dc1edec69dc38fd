/*
 * Builds DataSchemaStruct records for one table from mined redo rows. The table's schema and
 * column map are loaded into a TableMetadata through the TaskProcessor. Each create call then
 * hands owner, table name, that metadata and the TaskProcessor to one shared OperationProcessor
 * before passing the row to it. With the single-argument constructor, init has to run before any
 * create call or getLobColumns, since the metadata starts empty.
 */
package com.huawei.cdc.connect.oracle.logminer.processor;

import com.huawei.cdc.common.models.oracle.DataSchemaStruct;
import com.huawei.cdc.connect.oracle.core.TaskProcessor;

import java.util.Map;

public class LogMinerProcessor {
    private final TableMetadata metadata;
    private final TaskProcessor taskProcessor;
    private final OperationProcessor operationProcessor;

    public LogMinerProcessor(TaskProcessor taskProcessor) {
        this.taskProcessor = taskProcessor;
        this.metadata = new TableMetadata();
        this.operationProcessor = new OperationProcessor();
    }

    public void init(String table, long scn) throws Exception {
        this.metadata.init(table, scn, taskProcessor);
    }

    public LogMinerProcessor(String table, long scn, TaskProcessor taskProcessor) throws Exception {
        this.metadata = new TableMetadata(table, scn, taskProcessor);
        this.taskProcessor = taskProcessor;
        this.operationProcessor = new OperationProcessor();
    }

    public DataSchemaStruct createDataSchema(String owner, String tableName, String sqlRedo, String operation,
                                             String segName) throws Exception {
        // Runs before every build so the shared processor is set up with this call's owner and
        // table before the row is processed.
        operationProcessor.init(owner, tableName, metadata, taskProcessor);
        return operationProcessor.createDataSchema(sqlRedo, operation, segName);
    }

    public DataSchemaStruct createGisDataSchema(String owner, String tableName, String segName, String sqlRedo,
                                                String operation, String beforeState)
            throws Exception {
        operationProcessor.init(owner, tableName, metadata, taskProcessor);
        return operationProcessor.createGisDataSchema(sqlRedo, operation, beforeState, segName);
    }

    public Map<String, String> getLobColumns() {
        return metadata.getLobColumns();
    }
}
