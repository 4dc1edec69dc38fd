/*
 * Property keys that link a connector's configuration to its connection, job definition and
 * submission ids, plus a marker for an absent id.
 */
package com.huawei.cdc.common.metadata.util;

public interface CDCJobConnectorParams {
  String CONNECTION_ID = "connection.id";
  String JOB_DEFINITION_ID = "job.definition.id";
  String JOB_SUBMISSION_ID = "job.submission.id";
  String CONNECTOR_NAME = "name";
  String ID_NOT_PRESENT = "-1";
}
