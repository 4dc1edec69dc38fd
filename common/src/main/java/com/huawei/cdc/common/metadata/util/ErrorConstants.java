/*
 * Severity levels and status labels for error reports; both failure labels contain a space.
 */
package com.huawei.cdc.common.metadata.util;

public interface ErrorConstants {
  String SEVERITY_HIGH = "HIGH";
  String SEVERITY_MEDIUM = "MEDIUM";
  String SEVERITY_LOW = "LOW";
  String CONNECTOR_STATUS_FAILED = "CONNECTOR FAILED";
  String TASK_STATUS_FAILED = "TASK FAILED";
  String STATUS_RUNNING = "RUNNING";
}
