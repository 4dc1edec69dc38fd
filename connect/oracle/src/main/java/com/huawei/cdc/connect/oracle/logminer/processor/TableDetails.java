/*
 * Holds one version of a table's structure: its Kafka Connect schema, its columns keyed by name,
 * flags for whether it has LOB or spatial columns, and the SCN from which the version applies.
 */
package com.huawei.cdc.connect.oracle.logminer.processor;

import com.huawei.cdc.connect.oracle.models.Column;

import java.util.Map;

import org.apache.kafka.connect.data.Schema;

public class TableDetails {
    /**
     * Left package-visible and non-final; TableSchema reads it directly to order versions and to
     * choose the one in force at an SCN.
     */
    long startScn;
    private final Schema tableSchema;
    private final boolean containsLobFields;
    private final boolean containsSpatialFields;
    private final Map<String, Column> columns;

    public TableDetails(long startScn, Schema tableSchema, boolean containsLobFields, boolean containsSpatialFields,
                        Map<String, Column> columns) {
        this.startScn = startScn;
        this.tableSchema = tableSchema;
        this.containsLobFields = containsLobFields;
        this.columns = columns;
        this.containsSpatialFields = containsSpatialFields;
    }

    public boolean containsSpatialFields() {
        return containsSpatialFields;
    }

    public Schema getTableSchema() {
        return tableSchema;
    }

    public boolean containsLobFields() {
        return containsLobFields;
    }

    public Map<String, Column> getColumns() {
        return columns;
    }
}
