/*
 * Holds one page of execution log responses and exposes them through plain getters. Only total has
 * an explicit JSON name; the other values take Jackson's default names from their getters:
 * pageNumber, pageSize and responseList.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PagedExecutionLogsResponse {
  private final Integer total;
  private final String pageNumber;
  private final String pageSize;
  private final List<ExecutionLogResponse> responseList;

  /**
   * All four fields are final and are set only here, so a page cannot change after it is built;
   * the list is kept by reference.
   */
  public PagedExecutionLogsResponse(
      @JsonProperty("total") Integer total, String pageNumber, String pageSize,
      List<ExecutionLogResponse> responseList) {

    this.total = total;
    this.pageNumber = pageNumber;
    this.pageSize = pageSize;
    this.responseList = responseList;
  }

  @JsonProperty("total")
  public Integer getTotal() {
    return total;
  }

  public String getPageNumber() {
    return pageNumber;
  }

  public String getPageSize() {
    return pageSize;
  }


  public List<ExecutionLogResponse> getResponseList() {
    return responseList;
  }
}
