/*
 * Declares three job columns for JPA: job type, a required name and a source connector id. Every
 * entity that extends this class gets them in its own table, next to whatever CommonMetadata
 * contributes.
 */
package com.huawei.cdc.metadata.models.common;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class CommonCdcJobMetadata extends CommonMetadata {

    private static final long serialVersionUID = 1L;

    @Column(name = "JOB_TYPE")
    private String jobType;
    /**
     * nullable = false only shapes the column definition (NOT NULL in a generated schema); the
     * setter accepts null and nothing here checks it before persisting.
     */
    @Column(name = "NAME", nullable = false)
    private String name;
    @Column(name = "SOURCE_CONNECTOR_ID")
    private Integer sourceConnectorId;

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public String getJobType() {
        return this.jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setSourceConnectorId(Integer sourceConnectorId) {
        this.sourceConnectorId = sourceConnectorId;
    }

    public Integer getSourceConnectorId() {
        return this.sourceConnectorId;
    }

}
