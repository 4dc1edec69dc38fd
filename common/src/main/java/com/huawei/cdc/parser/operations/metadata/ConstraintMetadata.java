package com.huawei.cdc.parser.operations.metadata;

import java.util.List;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * A table constraint: name (null when unnamed), type (PRIMARY KEY, UNIQUE, FOREIGN KEY, CHECK,
 * ...), the referenced table of a foreign key (else null) and the constrained columns (may be
 * null).
 */
public class ConstraintMetadata {
  static final Schema SCHEMA = SchemaBuilder.struct().name("constraintMetadata")
      .field("CONSTRAINT_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("CONSTRAINT_TYPE", Schema.OPTIONAL_STRING_SCHEMA)
      .field("REFERENCED_TABLE", Schema.OPTIONAL_STRING_SCHEMA)
      .field("COLUMNS", SchemaBuilder.array(Schema.STRING_SCHEMA).optional().build())
      .build();

  private final String name;
  private final String type;
  private final String referencedTable;
  private final List<String> columns;

  public ConstraintMetadata(String name, String type, String referencedTable, List<String> columns) {
    this.name = name;
    this.type = type;
    this.referencedTable = referencedTable;
    this.columns = columns;
  }

  Struct toStruct() {
    return new Struct(SCHEMA).put("CONSTRAINT_NAME", name).put("CONSTRAINT_TYPE", type)
        .put("REFERENCED_TABLE", referencedTable).put("COLUMNS", columns);
  }
}
