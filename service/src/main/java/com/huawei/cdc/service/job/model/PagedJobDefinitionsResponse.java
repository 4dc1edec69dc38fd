/*
 * A generic page wrapper: the constructor stores a total, one page of items of any type T, and the
 * page number and size as strings. Jackson writes these as "total", "jobs", "page_no" and
 * "page_size", so this class can serve any item type.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * wraps the data model in a paged model object.
 */
public class PagedJobDefinitionsResponse<T> {

  @JsonProperty("total")
  public int total;

  @JsonProperty("jobs")
  public List<T> links;

  @JsonProperty("page_no")
  public String pageNo;

  @JsonProperty("page_size")
  public String pageSize;


  public PagedJobDefinitionsResponse(int total, List<T> links, String pageNo, String pageSize) {
    this.total = total;
    this.links = links;
    this.pageNo = pageNo;
    this.pageSize = pageSize;
  }

  public int getTotal() {
    return total;
  }

  public List<T> getLinks() {
    return links;
  }

  public String getPageNo() {
    return pageNo;
  }

  public String getPageSize() {
    return pageSize;
  }
}
