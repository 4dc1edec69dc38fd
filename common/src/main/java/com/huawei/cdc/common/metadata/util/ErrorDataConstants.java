/*
 * Request paths and JSON field names for error logs and metrics, plus the platform line separator.
 */
package com.huawei.cdc.common.metadata.util;

public interface ErrorDataConstants {
  String SUBMISSION = "$SUBMISSION$";
  String SUBMISSIONS = "/submissions/";
  String JOB = "/jobs/jobName";
  String LOG_ERROR_PATH = "/api/v1/cdl/submissions/$SUBMISSION$/logs";
  /**
   * Concatenates to /api/v1/cdl/jobs/jobName/submissions/$SUBMISSION$/metrics, with the SUBMISSION
   * placeholder left intact.
   */
  String METRIC_CREATE_PATH = "/api/v1/cdl" + JOB + SUBMISSIONS + SUBMISSION + "/metrics";
  String JOB_LOG_ID = "job-log-id";
  String SEVERITY = "severity";
  String MESSAGE = "message";
  String STACK = "stack";
  String STATUS = "status";
  String SOURCE = "source";
  /**
   * Read once when the interface is initialized; it is \r\n on Windows.
   */
  String NEWLINE = System.getProperty("line.separator");
}
