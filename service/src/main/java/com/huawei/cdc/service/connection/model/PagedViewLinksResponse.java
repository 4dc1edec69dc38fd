/*
 * One page of links for a list view. It holds the total count, the links on this page, and the
 * page number and size echoed back as strings under snake_case JSON keys.
 */
package com.huawei.cdc.service.connection.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PagedViewLinksResponse {
    @JsonProperty("total")
    public int total;

    @JsonProperty("links")
    public List<LinkResponse> links;

    @JsonProperty("page_no")
    public String pageNo;

    @JsonProperty("page_size")
    public String pageSize;

    /**
     * The list is stored as given, not copied, so later changes by the caller show in the
     * response.
     */
    public PagedViewLinksResponse(int total, List<LinkResponse> links, String pageNo, String pageSize) {
        this.total = total;
        this.links = links;
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }


    public List<LinkResponse> getLinks() {
        return links;
    }

    public String getPageNo() {
        return pageNo;
    }

    public String getPageSize() {
        return pageSize;
    }

}
