package com.huawei.cdc.connect.oracle.models;

import org.apache.kafka.connect.data.Schema;

/**
 * One column of a captured table as read from the data dictionary: its Oracle data type (length
 * suffixes removed, e.g. "TIMESTAMP WITH TIME ZONE"), whether it is part of the primary key or of a
 * unique key, and the Kafka Connect schema its values are written with.
 */
public class Column {
  private final String dataType;
  private final boolean pkColumn;
  private final boolean uqColumn;
  private final Schema columnSchema;

  public Column(String dataType, boolean pkColumn, boolean uqColumn, Schema columnSchema) {
    this.dataType = dataType;
    this.pkColumn = pkColumn;
    this.uqColumn = uqColumn;
    this.columnSchema = columnSchema;
  }

  public String getDataType() {
    return dataType;
  }

  public boolean getPkColumn() {
    return pkColumn;
  }

  public boolean getUqColumn() {
    return uqColumn;
  }

  public Schema getColumnSchema() {
    return columnSchema;
  }
}
