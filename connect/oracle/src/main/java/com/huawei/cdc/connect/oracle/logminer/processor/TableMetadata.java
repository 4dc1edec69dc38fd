/*
 * Answers column questions about one table version fetched with TaskProcessor.getTableDetails, by
 * walking the schema's fields in order and looking each field name up in the column map. Either
 * the loading constructor, or the no-argument constructor followed by init, fills both fields;
 * before that, getSchema returns null and the other queries throw. Each loop calls a method on the
 * map lookup without a null check, so every schema field needs a matching column entry.
 */
package com.huawei.cdc.connect.oracle.logminer.processor;

import com.huawei.cdc.connect.oracle.core.TaskProcessor;
import com.huawei.cdc.connect.oracle.models.Column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableMetadata {

    public static final Logger log = LoggerFactory.getLogger(TableMetadata.class);
    private Schema tableSchema = null;
    private Map<String, Column> tabColsMap;

    TableMetadata() {

    }

    void init(String table, long scn, TaskProcessor taskProcessor) throws Exception {
        TableDetails details = taskProcessor.getTableDetails(table, scn);
        // No version for the table at this SCN becomes a checked exception, and any previously
        // loaded fields stay unchanged.
        if (details == null) {
            throw new Exception("Table not found");
        }
        this.tableSchema = details.getTableSchema();
        this.tabColsMap = details.getColumns();
    }

    TableMetadata(String table, long scn, TaskProcessor taskProcessor) throws Exception {
        TableDetails details = taskProcessor.getTableDetails(table, scn);
        if (details == null) {
            throw new Exception("Table not found");
        }
        this.tableSchema = details.getTableSchema();
        this.tabColsMap = details.getColumns();
    }

    Schema getSchema() {
        return tableSchema;
    }

    Column getColumn(String column) {
        return tabColsMap.get(column);
    }

    /**
     * Upper-cases the field names and, unlike getLobFields, also counts SDO_GEOMETRY; e.g. fields
     * id NUMBER and shape SDO_GEOMETRY give {SHAPE=SDO_GEOMETRY}.
     */
    Map<String, String> getLobColumns() {
        Map<String, String> lobColumns = new HashMap<>();

        for (Field field : tableSchema.fields()) {
            String dataType = tabColsMap.get(field.name()).getDataType();
            if ("BLOB".equals(dataType) || "CLOB".equals(dataType) || "LONG RAW".equals(dataType) ||
                    "SDO_GEOMETRY".equals(dataType)
            ) {
                lobColumns.put(field.name().toUpperCase(), dataType);
            }
        }
        return lobColumns;
    }

    String getLobFields() {
        // Joins the BLOB, CLOB and LONG RAW field names with commas, keeping their case and schema
        // order; e.g. doc CLOB and img BLOB give "doc,img", and no such column gives an empty
        // string.
        String lobFields = tableSchema.fields().stream()
                .filter(field -> {
                    String dataType = tabColsMap.get(field.name()).getDataType();
                    return ("BLOB".equals(dataType) || "CLOB".equals(dataType) || "LONG RAW".equals(dataType));
                })
                .map(Field::name)
                .collect(Collectors.joining(","));

        return lobFields;
    }

    /**
     * Returns null rather than an empty list when no column is flagged as primary key, so callers
     * must check for null.
     */
    List<Field> getPrimaryKeyColumn() {
        Schema tSchema = tableSchema;
        List<Field> primaryKeyFields = null;
        for (Field field : tSchema.fields()) {
            String col = field.name();
            if (tabColsMap.get(col).getPkColumn()) {
                if (primaryKeyFields == null) {
                    primaryKeyFields = new ArrayList<>();
                }
                primaryKeyFields.add(field);
            }
        }
        return primaryKeyFields;
    }

    List<Field> getColumns(Set<String> columns) {
        List<Field> fields = new ArrayList<>();
        if (columns == null || columns.size() == 0) {
            return fields;
        }
        Schema tSchema = tableSchema;
        for (Field field : tSchema.fields()) {
            if (columns.contains(field.name())) {
                fields.add(field);
            }
        }
        return fields;
    }

    List<Field> getNotNullColumns() {
        List<Field> fields = new ArrayList<>();
        Schema tSchema = tableSchema;
        for (Field field : tSchema.fields()) {
            String col = field.name();
            // Selects by the column's getUqColumn flag; the list keeps schema order and is empty,
            // not null, when nothing matches.
            if (tabColsMap.get(col).getUqColumn()) {
                fields.add(field);
            }
        }
        return fields;
    }
}
