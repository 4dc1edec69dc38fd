/*
 * Holds connector constants: an internal task id config key and a comma separator.
 */
package com.huawei.cdc.connect.drs.util;

public interface DrsConnectorConst {
    String INT_TASK_ID = "internal.task.id";

    String COMMA = ",";
}
