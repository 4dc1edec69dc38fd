/*
 * Wraps one out-of-sync row from a data-compare run for JSON output. The factory copies the source
 * row data, the target row data and the out-of-sync type from a DcJobCompareExecutionRow, and the
 * getters publish them.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.metadata.models.DcJobCompareExecutionRow;

public class DataCompareExecutionRowDetailsResponse extends UserResponse{

	private String sourceRowDetails;
	private String targetRowDetails;
	private String outOfSyncType;
	
	
	/**
	 * Only the getters carry JSON names; a dotted key such as source.row.data is a literal
	 * property name, not a nested object.
	 */
	@JsonProperty("source.row.data")
	public String getSourceRowDetails() {
		return sourceRowDetails;
	}
	
	@JsonProperty("target.row.data")
	public String getTargetRowDetails() {
		return targetRowDetails;
	}
	
	@JsonProperty("out.sync.type")
	public String getOutOfSyncType() {
		return outOfSyncType;
	}
	
	public void setSourceRowDetails(String sourceRowDetails) {
		this.sourceRowDetails = sourceRowDetails;
	}

	public void setTargetRowDetails(String targetRowDetails) {
		this.targetRowDetails = targetRowDetails;
	}

	public void setOutOfSyncType(String outOfSyncType) {
		this.outOfSyncType = outOfSyncType;
	}
	
	/**
	 * Copies the three values unchanged; a null row argument throws NullPointerException.
	 */
	public static DataCompareExecutionRowDetailsResponse getDataCompareJobExecutionRowDetailsInstance(final DcJobCompareExecutionRow dcJobCompareExecutionRow) {
		final DataCompareExecutionRowDetailsResponse dataCompareExecutionDetailsResponse=new DataCompareExecutionRowDetailsResponse();
		dataCompareExecutionDetailsResponse.setSourceRowDetails(dcJobCompareExecutionRow.getSourceRowDetails());
		dataCompareExecutionDetailsResponse.setTargetRowDetails(dcJobCompareExecutionRow.getTargetRowDetails());
		dataCompareExecutionDetailsResponse.setOutOfSyncType(dcJobCompareExecutionRow.getOutOfSyncType());
		
		return dataCompareExecutionDetailsResponse;
	}

}
