package com.huawei.cdc.parser.operations.dml;

import com.huawei.cdc.parser.operations.Operation;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * An INSERT, UPDATE or DELETE. data maps each set or inserted column (upper case, unquoted) to its
 * value text; before maps the columns of the WHERE clause. Both maps keep statement order and are
 * empty, not null, when the statement has no such part. A value is null for SQL NULL, the bare text
 * of a string literal, and the SQL text of anything else (a number, a function call such as
 * HEXTORAW('0AFF'), a TIMESTAMP '...' literal).
 */
public class DMLOperation extends Operation {
  private static final Schema MAP_SCHEMA =
      SchemaBuilder.map(Schema.STRING_SCHEMA, Schema.OPTIONAL_STRING_SCHEMA).build();
  private static final Schema DML_SCHEMA = SchemaBuilder.struct().name("dml")
      .field("SCHEMA", Schema.OPTIONAL_STRING_SCHEMA)
      .field("TABLE_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("data", MAP_SCHEMA)
      .field("before", MAP_SCHEMA)
      .build();

  private final String schema;
  private final String table;
  private final LinkedHashMap<String, String> data;
  private final LinkedHashMap<String, String> beforeData;

  public DMLOperation(String operation, String schema, String table,
      LinkedHashMap<String, String> data, LinkedHashMap<String, String> beforeData) {
    super(operation);
    this.schema = schema;
    this.table = table;
    this.data = data;
    this.beforeData = beforeData;
  }

  public Map<String, String> getData() {
    return data;
  }

  public Map<String, String> getBeforeData() {
    return beforeData;
  }

  @Override
  public Struct toStruct() {
    return new Struct(DML_SCHEMA).put("SCHEMA", schema).put("TABLE_NAME", table)
        .put("data", data).put("before", beforeData);
  }
}
