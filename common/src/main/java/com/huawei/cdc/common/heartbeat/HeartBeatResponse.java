/*
 * Carries one heartbeat record as a JSON bean whose Java fields are bound to upper-case JSON
 * names. Unknown incoming properties are ignored and null fields are left out of the output, so
 * the Integer wrappers let an unset lag or id disappear rather than print as zero. Reads go
 * through the annotated setters and writes through the plain getters, which Jackson joins to the
 * annotated fields by their shared property name.
 */
package com.huawei.cdc.common.heartbeat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.persistence.Column;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * HeartBeatResponse entity, holds the source, target and lag details
 */

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HeartBeatResponse {

    /**
     * Getters carry no annotation; Jackson renames the whole id property to ID because the field
     * does, so the same name is used for reading and writing.
     */
    @JsonProperty("ID")
    private Integer id;

    @JsonProperty("SOURCE_DATASTORE")
    private String sourceDatastore;

    @JsonProperty("SOURCE_SCHEMA")
    private String sourceSchema;

    @JsonProperty("SOURCE_ENTITY")
    private String sourceEntity;

    @JsonProperty("SOURCE_TASK_ID")
    private String sourceTaskId;

    @JsonProperty("TARGET_DATASTORE")
    private String targetDatastore;

    @JsonProperty("TARGET_SCHEMA")
    private String targetSchema;

    @JsonProperty("TARGET_ENTITY")
    private String targetEntity;

    @JsonProperty("TARGET_TASK_ID")
    private String targetTaskId;

    /**
     * Lag from source to Kafka; together with KAFKA_TARGET_LAG and TOTAL_LAG it is only stored,
     * never computed or checked by this class.
     */
    @JsonProperty("SRC_KAFKA_LAG")
    private Integer srcKafkaLag;

    @JsonProperty("KAFKA_TARGET_LAG")
    private Integer kafkaTargetLag;

    /**
     * TOTAL_LAG is taken as supplied; nothing here checks that it equals the sum of the two
     * partial lags.
     */
    @JsonProperty("TOTAL_LAG")
    private Integer totalLag;

    @JsonProperty("CREATED_USER")
    private String createdUser;

    @JsonProperty("UPDATED_USER")
    private String updatedUser;

    @JsonProperty("LAZYUID")
    private String lazyUid;

    /**
     * An Integer like ID, so a missing value stays null and is omitted on output.
     */
    @JsonProperty("SUBMISSION_ID")
    private Integer submissionId;

    /**
     * Unlike the other fields this has only a persistence column name and no JSON name, so Jackson
     * reads and writes it as targetCommitTime.
     */
    @Column(name = "TARGET_COMMIT_TIME")
    private String targetCommitTime;

    public Integer getId() {
        return this.id;
    }

    public String getSourceDatastore() {
        return this.sourceDatastore;
    }

    public String getSourceSchema() {
        return this.sourceSchema;
    }

    public String getSourceEntity() {
        return this.sourceEntity;
    }

    public String getSourceTaskId() {
        return this.sourceTaskId;
    }

    public String getTargetDatastore() {
        return this.targetDatastore;
    }

    public String getTargetSchema() {
        return this.targetSchema;
    }

    public String getTargetEntity() {
        return this.targetEntity;
    }

    public String getTargetTaskId() {
        return this.targetTaskId;
    }

    public Integer getSrcKafkaLag() {
        return this.srcKafkaLag;
    }

    public Integer getKafkaTargetLag() {
        return this.kafkaTargetLag;
    }

    public Integer getTotalLag() {
        return this.totalLag;
    }

    public String getCreatedUser() {
        return this.createdUser;
    }

    public String getUpdatedUser() {
        return this.updatedUser;
    }

    public String getLazyUid() {
        return this.lazyUid;
    }

    public Integer getSubmissionId() {
        return this.submissionId;
    }

    public String getTargetCommitTime() {
        return this.targetCommitTime;
    }

    /**
     * Each setter repeats its field's JSON name, so deserialization binds the upper-case keys;
     * setters assign the value as given, including null.
     */
    @JsonProperty("ID")
    public void setId(final Integer id) {
        this.id = id;
    }

    @JsonProperty("SOURCE_DATASTORE")
    public void setSourceDatastore(final String sourceDatastore) {
        this.sourceDatastore = sourceDatastore;
    }

    @JsonProperty("SOURCE_SCHEMA")
    public void setSourceSchema(final String sourceSchema) {
        this.sourceSchema = sourceSchema;
    }

    @JsonProperty("SOURCE_ENTITY")
    public void setSourceEntity(final String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    @JsonProperty("SOURCE_TASK_ID")
    public void setSourceTaskId(final String sourceTaskId) {
        this.sourceTaskId = sourceTaskId;
    }

    @JsonProperty("TARGET_DATASTORE")
    public void setTargetDatastore(final String targetDatastore) {
        this.targetDatastore = targetDatastore;
    }

    @JsonProperty("TARGET_SCHEMA")
    public void setTargetSchema(final String targetSchema) {
        this.targetSchema = targetSchema;
    }

    @JsonProperty("TARGET_ENTITY")
    public void setTargetEntity(final String targetEntity) {
        this.targetEntity = targetEntity;
    }

    @JsonProperty("TARGET_TASK_ID")
    public void setTargetTaskId(final String targetTaskId) {
        this.targetTaskId = targetTaskId;
    }

    @JsonProperty("SRC_KAFKA_LAG")
    public void setSrcKafkaLag(final Integer srcKafkaLag) {
        this.srcKafkaLag = srcKafkaLag;
    }

    @JsonProperty("KAFKA_TARGET_LAG")
    public void setKafkaTargetLag(final Integer kafkaTargetLag) {
        this.kafkaTargetLag = kafkaTargetLag;
    }

    @JsonProperty("TOTAL_LAG")
    public void setTotalLag(final Integer totalLag) {
        this.totalLag = totalLag;
    }

    @JsonProperty("CREATED_USER")
    public void setCreatedUser(final String createdUser) {
        this.createdUser = createdUser;
    }

    @JsonProperty("UPDATED_USER")
    public void setUpdatedUser(final String updatedUser) {
        this.updatedUser = updatedUser;
    }

    @JsonProperty("LAZYUID")
    public void setLazyUid(final String lazyUid) {
        this.lazyUid = lazyUid;
    }

    @JsonProperty("SUBMISSION_ID")
    public void setSubmissionId(final Integer submissionId) {
        this.submissionId = submissionId;
    }

    /**
     * Left without a JSON name, so incoming JSON must use targetCommitTime for this value to be
     * set; an upper-case TARGET_COMMIT_TIME key is ignored as unknown.
     */
    public void setTargetCommitTime(final String targetCommitTime) {
        this.targetCommitTime = targetCommitTime;
    }
}
