/*
 * Carries a parsed CREATE TABLE whose name and associated table are both the created table.
 * toStruct nests the table metadata's struct under TABLE_METADATA, reading the public field at the
 * time of the call.
 */
package com.huawei.cdc.parser.operations.ddl;

import com.huawei.cdc.parser.operations.metadata.TableMetadata;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * CREATE TABLE with the table's columns and constraints.
 */
public class CreateTable extends DDLOperation {
  private static final Schema CREATE_SCHEMA = SchemaBuilder.struct().name("createTable")
      .field("SCHEMA", Schema.OPTIONAL_STRING_SCHEMA)
      .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("TABLE_METADATA", TableMetadata.SCHEMA)
      .build();

  /**
   * Must be non-null whenever toStruct runs, since toStruct calls its toStruct.
   */
  public TableMetadata tableMetadata;

  public CreateTable(String schema, String table, TableMetadata tableMetadata) {
    super("CREATE_TABLE", schema, table, table);
    this.tableMetadata = tableMetadata;
  }

  @Override
  public Struct toStruct() {
    return new Struct(CREATE_SCHEMA).put("SCHEMA", schema).put("NAME", name)
        .put("TABLE_METADATA", tableMetadata.toStruct());
  }
}
