/*
 * Checked exception whose message is built from the given table name, for reporting that a table's
 * details were not found.
 */
package com.huawei.cdc.connect.mysql.exception;

public class TableDetailsNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public TableDetailsNotFoundException(String tableName) {
        super("table details not found for table " + tableName);
    }
}
