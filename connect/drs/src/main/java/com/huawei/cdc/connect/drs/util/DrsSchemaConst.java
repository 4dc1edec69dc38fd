/*
 * Holds the comma used as the delimiter between patterns.
 */
package com.huawei.cdc.connect.drs.util;

public interface DrsSchemaConst {

    String PATTERN_DELIMITER = ",";
}
