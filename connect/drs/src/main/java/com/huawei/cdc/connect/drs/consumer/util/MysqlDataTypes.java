/*
 * Upper-case MySQL type names plus shared Kafka Connect schemas, built once when the interface is
 * initialized and then reused by reference.
 */
package com.huawei.cdc.connect.drs.consumer.util;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;

/**
 * Constants with all the Mysql data types
 */
public interface MysqlDataTypes {

  String BIT_TYPE   = "BIT";
  String INT_TYPE   = "INT";
  String FLOAT_TYPE = "FLOAT";
  String DOUBLE_TYPE = "DOUBLE";
  String DECIMAL_TYPE = "DECIMAL";
  String BINARY_TYPE = "BINARY";
  String VARBINARY_TYPE = "VARBINARY";
  String TEXT_TYPE = "TEXT";
  String CHAR_TYPE = "CHAR";
  String VARCHAR_TYPE = "VARCHAR";
  String CLOB_TYPE = "CLOB";
  String BLOB_TYPE = "BLOB";
  String DATE_TYPE = "DATE";
  String TIME_TYPE = "TIME";
  String DATETIME_TYPE = "DATETIME";
  String TIMESTAMP_TYPE = "TIMESTAMP";
  /**
   * Kafka Connect's Timestamp logical type stores milliseconds since the epoch as INT64;
   * optional() lets a null value pass validation, unlike TIMESTAMP_SCHEMA below.
   */
  Schema OPTIONAL_TIMESTAMP_SCHEMA = Timestamp.builder().optional().build();
  Schema TIMESTAMP_SCHEMA = Timestamp.builder().build();
  /**
   * A struct schema named EMPTY with no fields, marked optional so a null value is accepted.
   */
  Schema EMPTY_SCHEMA = SchemaBuilder.struct().name("EMPTY").optional().build();

  String DOT = ".";

}
