/*
 * Maps one row of COMPARE_EXECUTION_ROW_DETAILS as a JPA entity holding one row-level entry of a
 * comparison run. It records the compare pair and job execution the entry belongs to, and text for
 * the source, target and in-flight versions of the row. It also records an out-of-sync type. The
 * class extends BaseMetadata for audit values and declares its own description column. Access is
 * plain getters and setters, plus a toString built from own fields and inherited audit getters.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.BaseMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "COMPARE_EXECUTION_ROW_DETAILS")
public class DcJobCompareExecutionRow extends BaseMetadata {

    private static final long serialVersionUID = 1L;

    /**
     * The database identity column assigns the key on insert, so id is null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * Both references are kept as text rather than numeric ids, so they match by exact string. For
     * example, "7" and "07" count as different values.
     */
    @Column(name = "COMPARE_PAIR_ID")
    private String comparePairId;

    @Column(name = "JOB_EXECUTION_ID")
    private String jobExecutionId;

    /**
     * Row contents for source, target and in-flight versions are stored as opaque strings; the
     * entity does not parse or validate their format.
     */
    @Column(name = "SOURCE_ROW_DETAILS")
    private String sourceRowDetails;

    @Column(name = "TARGET_ROW_DETAILS")
    private String targetRowDetails;

    @Column(name = "IN_FLIGHT_ROW_DETAILS")
    private String inFlightRowDetails;

    /**
     * Free text: no enum or check limits the value, so any string the caller sets is persisted as
     * given.
     */
    @Column(name = "OUT_OF_SYNC_TYPE")
    private String outOfSyncType;

    public String getOutOfSyncType() {
        return outOfSyncType;
    }

    public void setOutOfSyncType(String outOfSyncType) {
        this.outOfSyncType = outOfSyncType;
    }

    public String getComparePairId() {
        return comparePairId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setComparePairId(String comparePairId) {
        this.comparePairId = comparePairId;
    }

    public void setJobExecutionId(String jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
    }

    public String getJobExecutionId() {
        return jobExecutionId;
    }

    public String getSourceRowDetails() {
        return sourceRowDetails;
    }

    public void setSourceRowDetails(String sourceRowDetails) {
        this.sourceRowDetails = sourceRowDetails;
    }

    public String getTargetRowDetails() {
        return targetRowDetails;
    }

    public void setTargetRowDetails(String targetRowDetails) {
        this.targetRowDetails = targetRowDetails;
    }

    public String getInFlightRowDetails() {
        return inFlightRowDetails;
    }

    public void setInFlightRowDetails(String inFlightRowDetails) {
        this.inFlightRowDetails = inFlightRowDetails;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Lists own fields directly, then the audit values through the getters inherited from
     * BaseMetadata.
     */
    @Override
    public String toString() {
        return "DcJobCompareExecutionRow{" +
                "id=" + id +
                ", description='" + description + '\'' +
                ", comparePairId='" + comparePairId + '\'' +
                ", sourceRowDetails='" + sourceRowDetails + '\'' +
                ", targetRowDetails='" + targetRowDetails + '\'' +
                ", inFlightRowDetails='" + inFlightRowDetails + '\'' +
                ", outOfSyncType='" + outOfSyncType + '\'' +
                "createDate=" + this.getCreateDate() + '\'' +
                "createUser=" + this.getCreateUser() + '\'' +
                "updateDate=" + this.getUpdateDate() + '\'' +
                "updateUser=" + this.getUpdateUser() + '\'' +
                '}';
    }
}
