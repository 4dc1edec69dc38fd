package com.huawei.cdc.common.logging;

/**
 * The interface Logging constants.
 */
public interface LoggingConstants {

  /**
   * This constant holds the text for the header name that represents the Request ID in a CDC HTTP Request
   */
  String HPC_REQUEST_ID_HEADER_NAME = "hpc-request-id";

  /**
   * The constant CUSTOMER_ID_LOG_NAME.
   */
  String CUSTOMER_ID_LOG_NAME = "CustomerId";
  /**
   * The constant CALLSTACK_ID_LOG_NAME.
   */
  String CALLSTACK_ID_LOG_NAME = "CallStackId";
  /**
   * The constant REQUEST_ID_LOG_NAME.
   */
  String REQUEST_ID_LOG_NAME = "RequestId";

}
