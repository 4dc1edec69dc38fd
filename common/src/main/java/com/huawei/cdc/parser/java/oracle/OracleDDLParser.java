package com.huawei.cdc.parser.java.oracle;

import com.huawei.cdc.parser.java.DDLParser;

import java.util.Locale;

/**
 * Reads Oracle DDL as LogMiner's SQL_REDO or DBMS_METADATA.GET_DDL gives it. Bare names are
 * upper-cased, as Oracle stores them. The recycle-bin suffix of a DROP (AS "BIN$...") is dropped,
 * and constraint states, USING INDEX clauses and storage clauses are left out of the definitions.
 */
public class OracleDDLParser extends DDLParser {
  @Override
  protected String bareName(String identifier) {
    return identifier.toUpperCase(Locale.ROOT);
  }

  @Override
  protected String prepare(String ddl) {
    return ddl.replaceFirst("(?i)\\s+AS\\s+\"BIN\\$[^\"]*\"\\s*$", "");
  }

  /**
   * NUMBER(*,s) gets Oracle's largest precision, 38.
   */
  @Override
  protected String prepareElement(String element) {
    return element.replaceFirst("(?is)\\s+USING\\s+INDEX\\b.*$", "")
        .replaceAll("(?i)\\s+(ENABLE|DISABLE|NOVALIDATE|VALIDATE|RELY|NORELY)\\b", "")
        .replaceAll("\\(\\s*\\*\\s*,", "(38,");
  }
}
