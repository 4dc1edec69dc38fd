/*
 * Carries a parsed rename. The old name fills both the name and the associated table, and the new
 * name is kept separately and emitted by toStruct as NEW_NAME beside SCHEMA and NAME.
 */
package com.huawei.cdc.parser.operations.ddl;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * RENAME old TO new: the name and the associated table are the old name.
 */
public class RenameObject extends DDLOperation {
  /**
   * Leaves out the base TABLE_NAME field, since here it would only repeat NAME.
   */
  private static final Schema RENAME_SCHEMA = SchemaBuilder.struct().name("renameObject")
      .field("SCHEMA", Schema.OPTIONAL_STRING_SCHEMA)
      .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("NEW_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .build();

  private final String newObjectName;

  public RenameObject(String schema, String oldName, String newObjectName) {
    super("RENAME_OBJECT", schema, oldName, oldName);
    this.newObjectName = newObjectName;
  }

  public String getNewObjectName() {
    return newObjectName;
  }

  @Override
  public Struct toStruct() {
    return new Struct(RENAME_SCHEMA).put("SCHEMA", schema).put("NAME", name)
        .put("NEW_NAME", newObjectName);
  }
}
