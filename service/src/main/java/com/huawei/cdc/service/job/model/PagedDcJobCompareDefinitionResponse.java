/*
 * Carries one page of DcJobCompareDefinition records for JSON output, holding the total count, the
 * page number and the page size as the caller passed them. The list field links is written under
 * the key "jobs".
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;

import java.util.List;

public class PagedDcJobCompareDefinitionResponse {

  @JsonProperty("total")
  public int total;

  @JsonProperty("jobs")
  public List<DcJobCompareDefinition> links;

  @JsonProperty("page_no")
  public String pageNo;

  @JsonProperty("page_size")
  public String pageSize;


  public PagedDcJobCompareDefinitionResponse(int total, List<DcJobCompareDefinition> links,
      String pageNo, String pageSize) {
    this.total = total;
    // The caller's list is stored by reference, so changes the caller makes to it later show up in
    // the serialized page.
    this.links = links;
    this.pageNo = pageNo;
    this.pageSize = pageSize;
  }

  public int getTotal() {
    return total;
  }

  public List<DcJobCompareDefinition> getLinks() {
    return links;
  }

  public String getPageNo() {
    return pageNo;
  }

  public String getPageSize() {
    return pageSize;
  }
}
