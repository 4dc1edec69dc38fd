/*
 * Holds one column's definition as immutable values and flattens it, together with its
 * ColumnMetadataFields, into a single columnMetadata struct. toStruct is package-private, so only
 * classes of this package produce that struct, and it reads the flags directly from the fields
 * object's package-private members.
 */
package com.huawei.cdc.parser.operations.metadata;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * One column of a table: name, type with its length, precision and scale (0 when the type has
 * none), position (from 1) and key/null/unique/default fields.
 */
public class ColumnMetadata {
  /**
   * The numeric and boolean fields are required, so each column must supply them; only the name,
   * type and default may be null.
   */
  static final Schema SCHEMA = SchemaBuilder.struct().name("columnMetadata")
      .field("COLUMN_NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("DATA_TYPE", Schema.OPTIONAL_STRING_SCHEMA)
      .field("PRECISION", Schema.INT32_SCHEMA)
      .field("SCALE", Schema.INT32_SCHEMA)
      .field("CHAR_MAX_LENGTH", Schema.INT32_SCHEMA)
      .field("ORDINAL_POSITION", Schema.INT32_SCHEMA)
      .field("IS_KEY", Schema.BOOLEAN_SCHEMA)
      .field("IS_NULLABLE", Schema.BOOLEAN_SCHEMA)
      .field("IS_UNIQUE", Schema.BOOLEAN_SCHEMA)
      .field("DEFAULT_VALUE", Schema.OPTIONAL_STRING_SCHEMA)
      .build();

  private final String name;
  private final int precision;
  private final int scale;
  private final int charMaxLength;
  private final String dataType;
  private final int ordinalPosition;
  private final ColumnMetadataFields fields;

  /**
   * The three ints come before dataType and are easy to swap: a DECIMAL(10,2) column takes
   * precision 10, scale 2 and charMaxLength 0.
   */
  public ColumnMetadata(String name, int precision, int scale, int charMaxLength, String dataType,
      int ordinalPosition, ColumnMetadataFields fields) {
    this.name = name;
    this.precision = precision;
    this.scale = scale;
    this.charMaxLength = charMaxLength;
    this.dataType = dataType;
    this.ordinalPosition = ordinalPosition;
    this.fields = fields;
  }

  /**
   * fields must not be null, as its members are dereferenced here.
   */
  Struct toStruct() {
    return new Struct(SCHEMA).put("COLUMN_NAME", name).put("DATA_TYPE", dataType)
        .put("PRECISION", precision).put("SCALE", scale).put("CHAR_MAX_LENGTH", charMaxLength)
        .put("ORDINAL_POSITION", ordinalPosition).put("IS_KEY", fields.isKey)
        .put("IS_NULLABLE", fields.isNullable).put("IS_UNIQUE", fields.isUnique)
        .put("DEFAULT_VALUE", fields.defaultValue);
  }
}
