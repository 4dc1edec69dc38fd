/*
 * Holds one table's metadata and converts it into a Kafka Connect Struct with a fixed schema,
 * handing each column and each constraint to its own toStruct and SCHEMA.
 */
package com.huawei.cdc.parser.operations.metadata;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * A table's name, its new name after a rename (else null), columns and constraints (either list
 * may be null).
 */
public class TableMetadata {
  /**
   * Every field is optional, so a null name, new name or list is stored as null. Struct.put checks
   * each value against these field schemas, so the array element schemas must match the Structs
   * that ColumnMetadata and ConstraintMetadata build.
   */
  public static final Schema SCHEMA = SchemaBuilder.struct().name("tableMetadata")
      .field("TABLE_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("NEW_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("COLUMNS", SchemaBuilder.array(ColumnMetadata.SCHEMA).optional().build())
      .field("CONSTRAINTS", SchemaBuilder.array(ConstraintMetadata.SCHEMA).optional().build())
      .build();

  private final String tableName;
  private final String newName;
  private final List<ColumnMetadata> columns;
  private final List<ConstraintMetadata> constraints;

  public TableMetadata(String tableName, List<ColumnMetadata> columns,
      List<ConstraintMetadata> constraints) {
    // Delegates with a null new name, for a table that is not being renamed.
    this(tableName, null, columns, constraints);
  }

  public TableMetadata(String tableName, String newName, List<ColumnMetadata> columns,
      List<ConstraintMetadata> constraints) {
    this.tableName = tableName;
    this.newName = newName;
    this.columns = columns;
    this.constraints = constraints;
  }

  public String getTableName() {
    return tableName;
  }

  public String getNewName() {
    return newName;
  }

  public Struct toStruct() {
    // A null list stays null rather than becoming an empty array. A non-null list is mapped
    // element by element in the same order, so two columns give a two-element COLUMNS array.
    return new Struct(SCHEMA).put("TABLE_NAME", tableName).put("NEW_NAME", newName)
        .put("COLUMNS", columns == null ? null
            : columns.stream().map(ColumnMetadata::toStruct).collect(Collectors.toList()))
        .put("CONSTRAINTS", constraints == null ? null
            : constraints.stream().map(ConstraintMetadata::toStruct).collect(Collectors.toList()));
  }
}
