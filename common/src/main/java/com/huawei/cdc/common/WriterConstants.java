/*
 * Shared writer settings: a retry limit and two file-name suffix strings.
 */
package com.huawei.cdc.common;

public class WriterConstants {
    public static final int MAX_RETRIES = 3;
    public static final String WRITING_SUFFIX = ".writing";
    public static final String CSV_FORMAT = ".csv";
}
