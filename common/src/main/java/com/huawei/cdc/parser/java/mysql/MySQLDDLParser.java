package com.huawei.cdc.parser.java.mysql;

import com.huawei.cdc.parser.java.DDLParser;

/**
 * Reads MySQL DDL: binlog statements (with or without backticks) and SHOW CREATE TABLE text.
 * Names keep their case. One instance may be shared by several threads.
 */
public class MySQLDDLParser extends DDLParser {
  @Override
  protected String bareName(String identifier) {
    return identifier;
  }
}
