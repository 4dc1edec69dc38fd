package com.huawei.cdc.parser.operations.lob;

import com.huawei.cdc.parser.operations.Operation;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * One LOB write: the written column (upper case), the row condition as SQL text, the LOB type
 * (BLOB, CLOB, NCLOB or LONG RAW) and the written data (hex digits for binary types, text
 * otherwise).
 */
public class LOBOperation extends Operation {
  private static final Schema LOB_SCHEMA = SchemaBuilder.struct().name("lobWrite")
      .field("COLUMN_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("CONDITION", Schema.OPTIONAL_STRING_SCHEMA)
      .field("LOB_TYPE", Schema.OPTIONAL_STRING_SCHEMA)
      .field("DATA", Schema.OPTIONAL_STRING_SCHEMA)
      .build();

  private final String column;
  private final String condition;
  private final String type;
  private final String data;

  public LOBOperation(String column, String condition, String type, String data) {
    super("LOB_WRITE");
    this.column = column;
    this.condition = condition;
    this.type = type;
    this.data = data;
  }

  public String getColumn() {
    return column;
  }

  public String getCondition() {
    return condition;
  }

  public String getType() {
    return type;
  }

  public String getData() {
    return data;
  }

  @Override
  public Struct toStruct() {
    return new Struct(LOB_SCHEMA).put("COLUMN_NAME", column).put("CONDITION", condition)
        .put("LOB_TYPE", type).put("DATA", data);
  }
}
