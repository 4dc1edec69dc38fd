package com.huawei.cdc.parser.operations.ddl;

import com.huawei.cdc.parser.operations.Operation;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * A DDL statement on a named object. The name is the object the statement names (a table or an
 * index) as written, without quotes; it may carry its schema, as in "db.t". The associated table is
 * the table the statement concerns, or null when the statement does not tell.
 */
public class DDLOperation extends Operation {
  static final Schema SCHEMA = SchemaBuilder.struct().name("ddl")
      .field("SCHEMA", Schema.OPTIONAL_STRING_SCHEMA)
      .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("TABLE_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .build();

  protected final String schema;
  protected final String name;
  protected final String associatedTableName;

  public DDLOperation(String operation, String schema, String name, String associatedTableName) {
    super(operation);
    this.schema = schema;
    this.name = name;
    this.associatedTableName = associatedTableName;
  }

  public String getName() {
    return name;
  }

  public String getAssociatedTableName() {
    return associatedTableName;
  }

  @Override
  public Struct toStruct() {
    return new Struct(SCHEMA).put("SCHEMA", schema).put("NAME", name)
        .put("TABLE_NAME", associatedTableName);
  }

  @Override
  public String toString() {
    return getOperation() + " " + name;
  }
}
