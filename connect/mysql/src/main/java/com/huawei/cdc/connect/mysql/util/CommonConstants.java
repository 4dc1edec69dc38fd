package com.huawei.cdc.connect.mysql.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;

/**
 *
 * Constant values used across connectors
 *
 */
public class CommonConstants {

  public static final String ZERO = "0";

  public static final String DOT  = ".";

  public static final String COMMA = ",";

  public static final String COLON = ":";

  public static final String SEMICOLON = ";";

  public static final String QUESTION_MARK = "?";

  public static final String SLASH = "/";

  public static final String EMPTY = "";

  public static final String HYPHEN = "-";

  public static final String OPEN_BRACKET = "[";

  public static final String CLOSE_BRACKET = "]";

  public static final String MYSQL_DATA_STORE = "MYSQL";

  public static final String WHITELIST = "whitelist";

  public static final String DEBEZIUM_PREFIX = "dbz.";

  public static final String SPACE = " ";

  /**
   * Kept as a String, so compare it as text and not as a number.
   */
  public static final String UNDEFINED = "-1";

  /**
   * Same character as COMMA. Change this one alone to change the pattern separator.
   */
  public static final String PATTERN_DELIMITER = ",";

  /**
   * Read-only list. "\\" in Java source is a single backslash, so the list holds five
   * one-character strings.
   */
  public static final List<String> WILDCARDS = Collections.unmodifiableList(
      Arrays.asList(QUESTION_MARK, "*", "\\", DOT, "+"));

  /**
   * List of text (clob) types supported by MySQL
   */
  public static final List<String> CLOB_TYPE = Collections.unmodifiableList(
      Arrays.asList("tinytext", "text", "mediumtext", "longtext"));

  /**
   * List of blob types supported by MySQL
   */
  public static final List<String> BLOB_TYPE = Collections.unmodifiableList(
      Arrays.asList("tinyblob", "blob", "mediumblob", "longblob"));

  /**
   * Flag to indicate connector is the source of error
   */
  public static final String CONNECTOR_SOURCE = "CONNECTOR";

  /**
   * Flag to indicate task is the source of error
   */
  public static final String TASK_SOURCE = "TASK";

  /**
   * MySQL datatypes
   */
  public static final String TINY_BLOB = "tinyblob";

  /**
   * These names repeat the entries of BLOB_TYPE and CLOB_TYPE. Keep both in step.
   */
  public static final String MEDIUM_BLOB = "mediumblob";

  public static final String LONG_BLOB = "longblob";

  public static final String BLOB = "blob";

  public static final String TINY_TEXT = "tinytext";

  public static final String TEXT = "text";

  public static final String MEDIUM_TEXT = "mediumtext";

  public static final String LONG_TEXT = "longtext";

  public static final String VAL_TRUE = "true";

  public static final String VAL_FALSE = "false";

  /**
   * Contains "*", which is also listed in WILDCARDS.
   */
  public static final String DDL = "*ddl*";

  public static final String BACKTICK = "`";

  /**
   * Empty KafkaConnect schema used to create dummy Kafka records
   */
  public static final Schema EMPTY_SCHEMA = SchemaBuilder.struct()
      .name("EMPTY")
      .optional()
      .build();

  /**
   * Suffix used for the internal topic
   */
  public static final String INTERNAL_TOPIC_SUFFIX = "-int-topic";

  /**
   * Table name used as a marker value in place of a real table.
   */
  public static final String FALSE_TABLE = "CDL_FALSE_TABLE_NOT_EXIST";

}
