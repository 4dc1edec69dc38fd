package com.huawei.cdc.parser.operations.ddl;

/**
 * DROP INDEX: the name is the index; the table is known only when the statement names it (MySQL
 * "DROP INDEX i ON t").
 */
public class DropIndex extends DDLOperation {
  public DropIndex(String schema, String index, String table) {
    super("DROP_INDEX", schema, index, table);
  }
}
