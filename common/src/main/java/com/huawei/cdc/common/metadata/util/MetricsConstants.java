/*
 * Field keys and display names for job metrics, and a helper that lists the three count metrics.
 */
package com.huawei.cdc.common.metadata.util;

import java.util.Arrays;
import java.util.List;

public interface MetricsConstants {
  String METRICS = "metrics";
  String SUBMISSION_ID = "submission-id";
  String NAME = "name";
  String DESCRIPTION = "description";
  String CATEGORY = "category";
  String SUB_CATEGORY = "sub-category";
  String VALUE = "value";
  String UNIT = "unit";
  String TIME_INSERTED = "time-inserted";
  String SOURCE_TABLES_PROCESSED = "Replicated Tables Count";
  String TOTAL_RECORDS_PROCESSED = "Records Count";
  String TOTAL_DATA_PROCESSED = "Data processed";
  String HEARTBEAT_LAG_HIST = "Average source to target heartbeat lag (historical)";
  String HEARTBEAT_LAG = "Average source to target heartbeat lag";
  String EXECUTION_DURATION = "Job Execution Duration";

  /**
   * Returns a new fixed-size list of three names on each call, leaving out the heartbeat-lag and
   * duration names. Calling add or remove on it throws UnsupportedOperationException.
   */
  static List<String> getMetricNames() {
    return Arrays.asList(SOURCE_TABLES_PROCESSED, TOTAL_RECORDS_PROCESSED,
        TOTAL_DATA_PROCESSED);
  }
}
