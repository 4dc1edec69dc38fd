/*
 * Holds the composite key of CdcJobDetailMetric, jobExecutionId and name, using the same field
 * names and types as that entity's two Id fields, and is Serializable.
 */
package com.huawei.cdc.metadata.models;

import java.io.Serializable;

public class CdcJobDetailMetricIds implements Serializable {
    private static final long serialVersionUID = 1L;
    private Integer jobExecutionId;
    private String name;

    public CdcJobDetailMetricIds(Integer jobExecutionId, String name){
        this.jobExecutionId = jobExecutionId;
        this.name = name;
    }

    @Override
    public String toString() {
        return "CdcJobDetailMetricIds{" +
                "jobExecutionId=" + jobExecutionId +
                ", name='" + name + '\'' +
                '}';
    }
}
