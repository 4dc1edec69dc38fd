/*
 * Field keys, status values and endpoint paths for recording a task's last processed and failed
 * record identifiers.
 */
package com.huawei.cdc.common.metadata.util;

public interface TaskConstants {

  String ID = "id";
  String CONNECTOR_NAME = "connectorName";
  String TASK_ID = "taskId";
  String CREATE_DATE = "createDate";
  String CREATE_USER = "createdUser";
  String UPDATE_DATE = "updateDate";
  String UPDATE_USER = "updatedUser";
  String TYPE = "type";
  String LAST_PROCESSED_IDENTIFIER = "lastProcessedRecordIdentifier";
  String FAILED_RECORD_IDENTIFIER = "failedRecordIdentifier";
  String TASK_STATUS = "taskStatus";
  /**
   * Absolute paths under /api/v1/cdl, written out in full rather than built from
   * CommonConstants.CDL_BASE_URL.
   */
  String GET_IDENTIFIER_PATH = "/api/v1/cdl/getIdentifier";
  String FAILED_TASK_PATH = "/api/v1/cdl/failedTaskUpdate";
  String NEW = "NEW";
  String FAILED_TASK = "FAILED";
  String IDENTIFIER_JSON = "identifierJson";
  String START_RECORD_IDENTIFIER = "start_record_identifier";
  String FAILED_IDENTIFIER = "failed_identifier";
  String LAST_IDENTIFIER = "last_identifier";
  String STATUS = "status";
  /**
   * A single space, not the zero-length CommonConstants.EMPTY.
   */
  String EMPTY = " ";
  /**
   * The four-letter text null, not a null reference, so compare it with equals.
   */
  String NULL = "null";

}
