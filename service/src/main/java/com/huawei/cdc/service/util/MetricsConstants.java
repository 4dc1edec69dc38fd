/*
 * Display labels for job execution metrics, kept as constants in an interface so every field is
 * implicitly public, static and final; code refers to these names instead of repeating the label
 * text.
 */
package com.huawei.cdc.service.util;

public interface MetricsConstants {
    String ERROR_COUNT_NUMBER = "Error Counts in Execution";
    String EXECUTION_STATUS = "Job Execution Status";
    String HEARTBEAT_LAG_INST = "Average source to target heartbeat lag (instantaneous)";
    String HEARTBEAT_LAG_HIST = "Average source to target heartbeat lag (historical)";
    String EXECUTION_DURATION = "Job Execution Duration";
    String PAUSE_START_TIME = "Job Execution Pause Start Time";
    String TOTAL_PAUSE_TIME = "Job Execution Total Pause Time";
    String AVERAGE_DATA_PROCESSED = "Average Data Processed";
    String SOURCE_TABLES_PROCESSED = "Replicated Tables Count";
    String TOTAL_RECORDS_PROCESSED = "Records Count";
    String TOTAL_DATA_PROCESSED = "Data processed";
}
