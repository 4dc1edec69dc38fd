/*
 * An immutable JSON result for a job's executions: a total plus a list of ExecutionResponse items
 * under "submissions". Its annotated constructor lets Jackson read this shape back, binding the
 * two keys to its parameters.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ViewJobExecutionsResponse {
  @JsonProperty("total")
  private final int total;

  @JsonProperty("submissions")
  private final List<ExecutionResponse> submissions;

  public ViewJobExecutionsResponse(
      @JsonProperty("total") int total,
      @JsonProperty("submissions") List<ExecutionResponse> submissions) {
    // Nothing here ties total to the size of submissions; each is stored exactly as passed.
    this.total = total;
    this.submissions = submissions;
  }

  @JsonProperty("total")
  public int getTotal() {
    return total;
  }

  @JsonProperty("submissions")
  public List<ExecutionResponse> getSubmissions() {
    return submissions;
  }
}
