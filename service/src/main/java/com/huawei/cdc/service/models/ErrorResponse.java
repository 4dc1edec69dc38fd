package com.huawei.cdc.service.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.service.exception.RestException;

/**
 * Wrapper object to return on error
 */
public class ErrorResponse {

  private final Integer errorCode;
  private final String errorMessage;
  private final String errorStack;

  /**
   * to support object mapper
   *
   * @param errorCode cdl error code
   * @param errorMessage error message
   * @param errorStack stack trace
   */
  @JsonCreator
  public ErrorResponse(
      @JsonProperty("cdl.error.code") Integer errorCode,
      @JsonProperty("cdl.error.message") String errorMessage,
      @JsonProperty("trace") String errorStack) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
    this.errorStack = errorStack;
  }

  /**
   * constructor set with exception
   *
   * @param exception RestException
   */
  public ErrorResponse(RestException exception) {
    this.errorCode = exception.getCode();
    this.errorMessage = exception.getMessage();
    this.errorStack = RestException.getTrace(exception.getStackTrace());
  }

  /**
   * Catch all exceptions
   *
   * @param exception general exception
   */
  public ErrorResponse(Exception exception) {
    // Code 101 marks any exception that is not a RestException. The monitor resource's generic 500
    // body uses the same code.
    this.errorCode = 101;
    this.errorMessage = exception.getMessage();
    this.errorStack = RestException.getTrace(exception.getStackTrace());
  }

  /**
   * NON_EMPTY leaves a null code out of the JSON. The message has no such rule, so it is written
   * even when null.
   */
  @JsonProperty("cdl.error.code")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Integer getErrorCode() {
    return errorCode;
  }

  @JsonProperty("cdl.error.message")
  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * A null or empty trace is left out of the JSON, so bodies built with a null trace carry no
   * stack.
   */
  @JsonProperty("trace")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public String getErrorStack() {
    return errorStack;
  }
}
