/*
 * JSON response body for one page of execution environments. It holds the total count, the
 * environment views on this page, and the page number and page size, kept as strings. Each value
 * is serialized under the snake_case key given in its annotation.
 */
package com.huawei.cdc.service.execution.env.element.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PagedExecutionEnvResponseView {


    @JsonProperty("total")
    public int total;

    @JsonProperty("environments")
    public List<ExecutionEnvResponseView> environments;

    @JsonProperty("page_no")
    public String pageNo;

    @JsonProperty("page_size")
    public String pageSize;

    /**
     * Stores each argument as given. The list reference is kept without copying, so later changes
     * to the caller's list show up in the response.
     */
    public PagedExecutionEnvResponseView(int total , List<ExecutionEnvResponseView> environments, String pageNo, String pageSize) {

        this.total = total;
        this.environments = environments;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public List<ExecutionEnvResponseView> getEnvironments() {
        return environments;
    }

    public String getPageNo() {
        return pageNo;
    }

    public String getPageSize() {
        return pageSize;
    }
}
