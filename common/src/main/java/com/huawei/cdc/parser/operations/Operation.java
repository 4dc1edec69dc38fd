package com.huawei.cdc.parser.operations;

import org.apache.kafka.connect.data.Struct;

/**
 * A statement read by one of the SQL parsers. The operation name is one of the strings the
 * connectors compare, such as CREATE_TABLE or ALTER_TABLE.
 */
public abstract class Operation {
  private final String operation;

  protected Operation(String operation) {
    this.operation = operation;
  }

  public String getOperation() {
    return operation;
  }

  /**
   * The statement's metadata as a Connect struct. Every call on operations of the same class
   * gives the same schema.
   *
   * @return the struct
   */
  public abstract Struct toStruct();
}
