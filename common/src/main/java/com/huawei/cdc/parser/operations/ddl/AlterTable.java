package com.huawei.cdc.parser.operations.ddl;

import com.huawei.cdc.parser.operations.metadata.TableMetadata;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * ALTER TABLE. alterOperation names what the statement does: RENAME_TABLE for a rename (the new
 * name is then in tableMetadata), otherwise the first clause's kind (ADD, DROP, MODIFY, CHANGE,
 * ...). tableMetadata holds the columns and constraints the statement adds or changes.
 */
public class AlterTable extends DDLOperation {
  private static final Schema ALTER_SCHEMA = SchemaBuilder.struct().name("alterTable")
      .field("SCHEMA", Schema.OPTIONAL_STRING_SCHEMA)
      .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("ALTER_OPERATION", Schema.OPTIONAL_STRING_SCHEMA)
      .field("TABLE_METADATA", TableMetadata.SCHEMA)
      .build();

  public String alterOperation;
  public TableMetadata tableMetadata;

  public AlterTable(String schema, String table, String alterOperation, TableMetadata tableMetadata) {
    super("ALTER_TABLE", schema, table, table);
    this.alterOperation = alterOperation;
    this.tableMetadata = tableMetadata;
  }

  public String getNewName() {
    return tableMetadata.getNewName();
  }

  @Override
  public Struct toStruct() {
    return new Struct(ALTER_SCHEMA).put("SCHEMA", schema).put("NAME", name)
        .put("ALTER_OPERATION", alterOperation)
        .put("TABLE_METADATA", tableMetadata.toStruct());
  }
}
