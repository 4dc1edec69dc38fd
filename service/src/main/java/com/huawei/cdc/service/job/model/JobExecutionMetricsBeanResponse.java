/*
 * Wraps a list of execution metrics together with its count for JSON, under the keys count and
 * metrics.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class JobExecutionMetricsBeanResponse {

	private final Integer count;
	private final List<JobExecutionMetricsResponse> items;

	/**
	 * Jackson builds instances through this constructor when reading JSON; the count is taken as
	 * sent, not checked against the list size.
	 */
	@JsonCreator
	public JobExecutionMetricsBeanResponse(@JsonProperty("count") int count,
			@JsonProperty("metrics") List<JobExecutionMetricsResponse> items) {
		this.count = count;
		this.items = items;
	}

	/**
	 * Derives the count from the list, so three items give a count of 3; a null list throws
	 * NullPointerException.
	 */
	public JobExecutionMetricsBeanResponse(List<JobExecutionMetricsResponse> items) {
		this(items.size(), items);
	}

	@JsonProperty("count")
	public Integer count() {
		return count;
	}

	/**
	 * An empty list drops the metrics key while count remains, so the output shows only a count of
	 * 0.
	 */
	@JsonProperty("metrics")
	@JsonInclude(value = Include.NON_EMPTY)
	public List<JobExecutionMetricsResponse> items() {
		return items;
	}

}
