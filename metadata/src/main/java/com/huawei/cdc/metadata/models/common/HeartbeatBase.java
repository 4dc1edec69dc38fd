/*
 * Holds the heartbeat figures of a source-to-target pipeline as JPA columns. Each side has a
 * datastore, schema, entity, task id and commit time, and there are lag counts between source,
 * Kafka and target, plus audit fields, a Kafka commit time and submission identifiers. As a mapped
 * superclass it has no table of its own; each extending entity stores these columns alongside the
 * connection ids it inherits from HeartbeatConnectionMetadata. The accessors are plain get/set
 * pairs with no checks. printObject renders every field, plus a caller-supplied entity name and
 * id, as one log line.
 */
package com.huawei.cdc.metadata.models.common;

import com.huawei.cdc.common.metadata.models.HeartbeatConnectionMetadata;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public class HeartbeatBase extends HeartbeatConnectionMetadata implements Serializable {

    /**
     * Fixed so that serialized forms of subclasses stay compatible as long as the field set does
     * not change.
     */
    private static final long serialVersionUID = 1L;

    @Column(name = "SOURCE_DATASTORE")
    private String sourceDatastore;
    @Column(name = "SOURCE_SCHEMA")
    private String sourceSchema;
    @Column(name = "SOURCE_ENTITY")
    private String sourceEntity;
    /**
     * Commit times are LocalDateTime and carry no zone or offset, so comparing source, Kafka and
     * target times only makes sense if every writer records them in the same zone.
     */
    @Column(name = "SOURCE_COMMIT_TIME")
    private LocalDateTime sourceCommitTime;
    @Column(name = "SOURCE_TASK_ID")
    private String sourceTaskId;
    @Column(name = "TARGET_DATASTORE")
    private String targetDatastore;
    @Column(name = "TARGET_SCHEMA")
    private String targetSchema;
    @Column(name = "TARGET_ENTITY")
    private String targetEntity;
    @Column(name = "TARGET_COMMIT_TIME")
    private LocalDateTime targetCommitTime;
    @Column(name = "TARGET_TASK_ID")
    private String targetTaskId;
    /**
     * The lag columns are boxed Integer, so an unset lag is stored as SQL NULL, not 0. Nothing in
     * this class derives totalLag from srcKafkaLag and kafkaTargetLag; callers must set all three
     * themselves.
     */
    @Column(name = "SRC_KAFKA_LAG")
    private Integer srcKafkaLag;
    @Column(name = "KAFKA_TARGET_LAG")
    private Integer kafkaTargetLag;
    @Column(name = "TOTAL_LAG")
    private Integer totalLag;
    /**
     * The audit columns are not filled in automatically anywhere in this class; whoever builds the
     * row sets the dates and user names before saving.
     */
    @Column(name = "CREATE_DATE")
    private LocalDateTime createDate;
    @Column(name = "CREATED_USER")
    private String createdUser;
    @Column(name = "UPDATE_DATE")
    private LocalDateTime updateDate;
    @Column(name = "UPDATED_USER")
    private String updatedUser;
    @Column(name = "KAFKA_COMMIT_TIME")
    private LocalDateTime kafkaCommitTime;
    /**
     * Stored as given in column LAZYUID; apart from its accessors, the only reader here is
     * printObject.
     */
    @Column(name = "LAZYUID")
    private String lazyUid;
    /**
     * Boxed, so it stays null until set; printObject writes it unquoted, like the lag and time
     * fields.
     */
    @Column(name = "SUBMISSION_ID")
    private Integer submissionId;

    public Integer getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(Integer submissionId) {
        this.submissionId = submissionId;
    }

    public String getLazyUid() {
        return lazyUid;
    }

    public void setLazyUid(String lazyUid) {
        this.lazyUid = lazyUid;
    }

    public void setSourceDatastore(String sourceDatastore) {
        this.sourceDatastore = sourceDatastore;
    }

    public String getSourceDatastore() {
        return this.sourceDatastore;
    }

    public void setSourceSchema(String sourceSchema) {
        this.sourceSchema = sourceSchema;
    }

    public String getSourceSchema() {
        return this.sourceSchema;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getSourceEntity() {
        return this.sourceEntity;
    }

    public void setSourceCommitTime(LocalDateTime sourceCommitTime) {
        this.sourceCommitTime = sourceCommitTime;
    }

    public LocalDateTime getSourceCommitTime() {
        return this.sourceCommitTime;
    }

    public void setSourceTaskId(String sourceTaskId) {
        this.sourceTaskId = sourceTaskId;
    }

    public String getSourceTaskId() {
        return this.sourceTaskId;
    }

    public void setTargetDatastore(String targetDatastore) {
        this.targetDatastore = targetDatastore;
    }

    public String getTargetDatastore() {
        return this.targetDatastore;
    }

    public void setTargetSchema(String targetSchema) {
        this.targetSchema = targetSchema;
    }

    public String getTargetSchema() {
        return this.targetSchema;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getTargetEntity() {
        return this.targetEntity;
    }

    public void setTargetCommitTime(LocalDateTime targetCommitTime) {
        this.targetCommitTime = targetCommitTime;
    }

    public LocalDateTime getTargetCommitTime() {
        return this.targetCommitTime;
    }

    public void setTargetTaskId(String targetTaskId) {
        this.targetTaskId = targetTaskId;
    }

    public String getTargetTaskId() {
        return this.targetTaskId;
    }

    public void setSrcKafkaLag(Integer srcKafkaLag) {
        this.srcKafkaLag = srcKafkaLag;
    }

    public Integer getSrcKafkaLag() {
        return this.srcKafkaLag;
    }

    public void setKafkaTargetLag(Integer kafkaTargetLag) {
        this.kafkaTargetLag = kafkaTargetLag;
    }

    public Integer getKafkaTargetLag() {
        return this.kafkaTargetLag;
    }

    public void setTotalLag(Integer totalLag) {
        this.totalLag = totalLag;
    }

    public Integer getTotalLag() {
        return this.totalLag;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public LocalDateTime getCreateDate() {
        return this.createDate;
    }

    public void setCreatedUser(String createdUser) {
        this.createdUser = createdUser;
    }

    public String getCreatedUser() {
        return this.createdUser;
    }

    public void setUpdateDate(LocalDateTime updateDate) {
        this.updateDate = updateDate;
    }

    public LocalDateTime getUpdateDate() {
        return this.updateDate;
    }

    public void setUpdatedUser(String updatedUser) {
        this.updatedUser = updatedUser;
    }

    public String getUpdatedUser() {
        return this.updatedUser;
    }

    public void setKafkaCommitTime(LocalDateTime kafkaCommitTime) {
        this.kafkaCommitTime = kafkaCommitTime;
    }

    public LocalDateTime getKafkaCommitTime() {
        return this.kafkaCommitTime;
    }

    /**
     * Takes the entity name and id from the caller because the id column is not declared in this
     * class. String fields are wrapped in single quotes; numbers and times are not. A null field
     * prints as the word null. The two connection ids are read through the inherited getters and
     * quoted as well. Example: printObject("Heartbeat", 7) begins Heartbeat{id=7,
     * sourceDatastore='...
     */
    public String printObject(String entityName, Integer id) {
        return entityName + "{" + "id=" + id + ", sourceDatastore='" + sourceDatastore + '\'' + ", sourceSchema='"
                + sourceSchema + '\'' + ", sourceEntity='" + sourceEntity + '\'' + ", sourceCommitTime="
                + sourceCommitTime + ", sourceTaskId='" + sourceTaskId + '\'' + ", targetDatastore='" + targetDatastore
                + '\'' + ", targetSchema='" + targetSchema + '\'' + ", targetEntity='" + targetEntity + '\''
                + ", targetCommitTime=" + targetCommitTime + ", targetTaskId='" + targetTaskId + '\'' + ", srcKafkaLag="
                + srcKafkaLag + ", kafkaTargetLag=" + kafkaTargetLag + ", totalLag=" + totalLag + ", createDate="
                + createDate + ", createdUser='" + createdUser + '\'' + ", updateDate=" + updateDate + ", updatedUser='"
                + updatedUser + '\'' + ", kafkaCommitTime=" + kafkaCommitTime + ", sourceConnectionId='"
                + getSourceConnectionId() + '\'' + ", targetConnectionId='" + getTargetConnectionId() + '\''
                + ", lazyUid='" + lazyUid + '\'' + ", submissionId=" + submissionId + '}';
    }

}
