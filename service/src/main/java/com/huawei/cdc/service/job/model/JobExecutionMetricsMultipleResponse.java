/*
 * Wraps a list of execution metrics for JSON under the single key metrics, with no count.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class JobExecutionMetricsMultipleResponse {

	private final List<JobExecutionMetricsResponse> items;

	/**
	 * Jackson uses this constructor to read the metrics key back into the wrapper.
	 */
	@JsonCreator
	public JobExecutionMetricsMultipleResponse(@JsonProperty("metrics") List<JobExecutionMetricsResponse> items) {
		this.items = items;
	}

	/**
	 * A null or empty list leaves the key out, so the body can be an empty object.
	 */
	@JsonProperty("metrics")
	@JsonInclude(value = Include.NON_EMPTY)
	public List<JobExecutionMetricsResponse> items() {
		return items;
	}

}
