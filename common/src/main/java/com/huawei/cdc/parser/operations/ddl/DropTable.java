package com.huawei.cdc.parser.operations.ddl;

/**
 * DROP TABLE: the name is the dropped table.
 */
public class DropTable extends DDLOperation {
  public DropTable(String schema, String table) {
    super("DROP_TABLE", schema, table, table);
  }
}
