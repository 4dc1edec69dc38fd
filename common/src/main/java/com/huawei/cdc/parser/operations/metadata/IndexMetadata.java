/*
 * Holds one index's definition. CreateIndex reads its table name as the associated table and nests
 * its struct, built by the public toStruct, under INDEX_METADATA.
 */
package com.huawei.cdc.parser.operations.metadata;

import java.util.List;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * An index: its name, table, type (UNIQUE, BITMAP, an access method, or null) and columns (may be
 * null).
 */
public class IndexMetadata {
  /**
   * Public since CreateIndex, outside this package, nests it.
   */
  public static final Schema SCHEMA = SchemaBuilder.struct().name("indexMetadata")
      .field("INDEX_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("TABLE_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("INDEX_TYPE", Schema.OPTIONAL_STRING_SCHEMA)
      .field("COLUMNS", SchemaBuilder.array(Schema.STRING_SCHEMA).optional().build())
      .build();

  private final String name;
  private final String tableName;
  private final String type;
  private final List<String> columns;

  public IndexMetadata(String name, String tableName, String type, List<String> columns) {
    this.name = name;
    this.tableName = tableName;
    this.type = type;
    this.columns = columns;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * columns may be null as a whole, but a list holding a null entry is rejected by the put,
   * because the array elements are required strings.
   */
  public Struct toStruct() {
    return new Struct(SCHEMA).put("INDEX_NAME", name).put("TABLE_NAME", tableName)
        .put("INDEX_TYPE", type).put("COLUMNS", columns);
  }
}
