/*
 * Maps one row of COMPARE_EXECUTION_DETAILS as a JPA entity recording one comparison run. It holds
 * status and error details, the identifiers and timestamps of the first and last processed
 * records, and counts of out-of-sync updates, inserts and deletes. It also holds counts of
 * in-flight, repaired and processed rows, a row range and an entity-level consistency flag.
 * Several count getters and the correlation id getter turn null into 0, so callers can add them
 * without null checks, while the other counts pass null through. toString reads the raw fields, so
 * it shows null where those getters would report 0.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.CommonMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "COMPARE_EXECUTION_DETAILS")
public class DcJobCompareExecution extends CommonMetadata {

    private static final long serialVersionUID = 1L;

    /**
     * The database identity column assigns the key on insert, so id is null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    /**
     * Required: nullable = false, so a compare run must be named before it is persisted.
     */
    @Column(name = "NAME", nullable = false)
    private String name;

    /**
     * The job execution id is kept as text here, whereas CdcJobExecution uses an Integer id.
     * Linking the two needs a conversion, e.g. "42" against 42.
     */
    @Column(name = "JOB_EXECUTION_ID")
    private String jobExecutionId;

    @Column(name = "STATUS")
    private String status;

    @Column(name = "ERROR_CODE")
    private String errorCode;

    @Column(name = "ERROR_MESSAGE")
    private String errorMessage;

    /**
     * Processing positions and times are all stored as strings. The entity does no parsing or
     * ordering of them, so any comparison of these values is textual unless the caller converts
     * them.
     */
    @Column(name = "START_PROCESSED_IDENTIFIER")
    private String startProcessedIdentifier;

    @Column(name = "LAST_PROCESSED_IDENTIFIER")
    private String lastProcessedIdentifier;

    @Column(name = "START_PROCESSED_TIMESTAMP")
    private String startProcessedTimestamp;

    @Column(name = "LAST_PROCESSED_TIMESTAMP")
    private String lastProcessedTimestamp;

    /**
     * The three out-of-sync counters may be null in the table; their getters report null as 0.
     */
    @Column(name = "OUT_OF_SYNC_UPDATE")
    private Integer outOfSyncUpdate;

    @Column(name = "OUT_OF_SYNC_INSERT")
    private Integer outOfSyncInsert;

    @Column(name = "OUT_OF_SYNC_DELETE")
    private Integer outOfSyncDelete;

    /**
     * The getters for inFlightRecords, rowStartRange, rowEndRange and outOfSyncRepaired return the
     * stored Integer, so null reaches callers. Unboxing that null into an int throws
     * NullPointerException.
     */
    @Column(name = "IN_FLIGHT_RECORDS")
    private Integer inFlightRecords;

    @Column(name = "NO_OF_SOURCE_ROWS_PROCESSED")
    private Integer noOfSourceRowsProcessed;

    @Column(name = "NO_OF_TARGET_ROWS_PROCESSED")
    private Integer noOfTargetRowsProcessed;

    @Column(name = "ROW_START_RANGE")
    private Integer rowStartRange;

    @Column(name = "ROW_END_RANGE")
    private Integer rowEndRange;

    @Column(name = "OUT_OF_SYNC_REPAIRED")
    private Integer outOfSyncRepaired;

    /**
     * A primitive boolean, so a new instance starts as false and the field can never hold null,
     * unlike the Integer fields.
     */
    @Column(name = "ENTITY_LEVEL_CONSISTENCY_RESULT")
    private boolean entityConsistent;

    @Column(name = "JOB_EXECUTION_CORRELATION_ID")
    private Integer jobExecutionCorrelationId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isEntityConsistent() {
        return entityConsistent;
    }

    public void setEntityConsistent(boolean entityConsistent) {
        this.entityConsistent = entityConsistent;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getStartProcessedIdentifier() {
        return startProcessedIdentifier;
    }

    public void setStartProcessedIdentifier(String startProcessedIdentifier) {
        this.startProcessedIdentifier = startProcessedIdentifier;
    }

    public String getLastProcessedIdentifier() {
        return lastProcessedIdentifier;
    }

    public void setLastProcessedIdentifier(String lastProcessedIdentifier) {
        this.lastProcessedIdentifier = lastProcessedIdentifier;
    }

    public String getStartProcessedTimestamp() {
        return startProcessedTimestamp;
    }

    public void setStartProcessedTimestamp(String startProcessedTimestamp) {
        this.startProcessedTimestamp = startProcessedTimestamp;
    }

    public String getLastProcessedTimestamp() {
        return lastProcessedTimestamp;
    }

    public void setLastProcessedTimestamp(String lastProcessedTimestamp) {
        this.lastProcessedTimestamp = lastProcessedTimestamp;
    }

    /**
     * Null-safe: a row whose OUT_OF_SYNC_UPDATE is null reads as 0. For example, update 3, insert
     * null and delete 2 sum to 5 through the three getters.
     */
    public Integer getOutOfSyncUpdate() {
        return outOfSyncUpdate != null ? outOfSyncUpdate : 0;
    }

    public void setOutOfSyncUpdate(Integer outOfSyncUpdate) {
        this.outOfSyncUpdate = outOfSyncUpdate;
    }

    public Integer getOutOfSyncInsert() {
        return outOfSyncInsert != null ? outOfSyncInsert : 0;
    }

    public void setOutOfSyncInsert(Integer outOfSyncInsert) {
        this.outOfSyncInsert = outOfSyncInsert;
    }

    public Integer getOutOfSyncDelete() {
        return outOfSyncDelete != null ? outOfSyncDelete : 0;
    }

    public void setOutOfSyncDelete(Integer outOfSyncDelete) {
        this.outOfSyncDelete = outOfSyncDelete;
    }

    public Integer getInFlightRecords() {
        return inFlightRecords;
    }

    public void setInFlightRecords(Integer inFlightRecords) {
        this.inFlightRecords = inFlightRecords;
    }

    public Integer getRowStartRange() {
        return rowStartRange;
    }

    public void setRowStartRange(Integer rowStartRange) {
        this.rowStartRange = rowStartRange;
    }

    public Integer getRowEndRange() {
        return rowEndRange;
    }

    public void setRowEndRange(Integer rowEndRange) {
        this.rowEndRange = rowEndRange;
    }

    public Integer getOutOfSyncRepaired() {
        return outOfSyncRepaired;
    }

    public void setOutOfSyncRepaired(Integer outOfSyncRepaired) {
        this.outOfSyncRepaired = outOfSyncRepaired;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobExecutionId() {
        return jobExecutionId;
    }

    public void setJobExecutionId(String jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The correlation id appears under the label jobExecutionCorrelatedId, which differs from the
     * field name.
     */
    @Override
    public String toString() {
        return "DcJobCompareExecution{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", jobExecutionId='" + jobExecutionId + '\'' +
                ", status='" + status + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", lastProcessedIdentifier='" + lastProcessedIdentifier + '\'' +
                ", lastProcessedTimestamp='" + lastProcessedTimestamp + '\'' +
                ", outOfSyncUpdate=" + outOfSyncUpdate +
                ", outOfSyncInsert=" + outOfSyncInsert +
                ", outOfSyncDelete=" + outOfSyncDelete +
                ", inFlightRecords=" + inFlightRecords +
                ", noOfSourceRowsProcessed=" + noOfSourceRowsProcessed +
                ", noOfTargetRowsProcessed=" + noOfTargetRowsProcessed +
                ", rowStartRange=" + rowStartRange +
                ", rowEndRange=" + rowEndRange +
                ", outOfSyncRepaired=" + outOfSyncRepaired +
                ", entityConsistent=" + entityConsistent +
                ", jobExecutionCorrelatedId=" + jobExecutionCorrelationId +
                '}';
    }

    public Integer getId() {
        return id;
    }

    /**
     * Same null-to-0 rule as the out-of-sync counters. The setter still stores null, so the column
     * keeps null while readers see 0.
     */
    public Integer getNoOfSourceRowsProcessed() {
        return noOfSourceRowsProcessed != null ? noOfSourceRowsProcessed : 0;
    }

    public void setNoOfSourceRowsProcessed(Integer noOfSourceRowsProcessed) {
        this.noOfSourceRowsProcessed = noOfSourceRowsProcessed;
    }

    public Integer getNoOfTargetRowsProcessed() {
        return noOfTargetRowsProcessed != null ? noOfTargetRowsProcessed : 0;
    }

    public void setNoOfTargetRowsProcessed(Integer noOfTargetRowsProcessed) {
        this.noOfTargetRowsProcessed = noOfTargetRowsProcessed;
    }

    /**
     * An unset correlation id reads as 0, so a caller cannot tell a missing value from a stored 0.
     */
    public Integer getJobExecutionCorrelationId() {
        return jobExecutionCorrelationId != null ? jobExecutionCorrelationId : 0;
    }

    public void setJobExecutionCorrelationId(Integer jobExecutionCorrelationId) {
        this.jobExecutionCorrelationId = jobExecutionCorrelationId;
    }
}
