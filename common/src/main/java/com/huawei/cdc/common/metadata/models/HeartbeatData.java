/*
 * Holds source, target and job-progress values for one replication heartbeat and renders them as a
 * JSON-style object string. getJSONString fills a single builder through three helpers in fixed
 * order (source, target, then other fields). Each helper appends only non-null values, each
 * followed by a comma, and the final comma is then cut and the brace closed. Datastore, schema and
 * connection-id values for source and target are inherited fields from the superclass. The created
 * and updated user values have accessors but are not written into the JSON.
 */
package com.huawei.cdc.common.metadata.models;

public class HeartbeatData extends AbstractRestData {

    private String lazyUid;
    private String sourceEntity;
    private String sourceCommitTime;
    private String sourceTaskId;
    private String targetDatastore;
    private String targetSchema;
    private String targetEntity;
    private String targetCommitTime;
    private String targetTaskId;
    private String kafkaCommitTime;
    private String submissionId;
    private String createdUser;
    private String updatedUser;

    public void setLazyUid(String lazyUid) {
        this.lazyUid = lazyUid;
    }

    /**
     * sourceDatastore is not declared here; this setter writes the inherited field that
     * appendSourceFields later reads.
     */
    public void setSourceDatastore(String sourceDatastore) {
        this.sourceDatastore = sourceDatastore;
    }

    public String getSourceSchema() {
        return sourceSchema;
    }

    public void setSourceSchema(String sourceSchema) {
        this.sourceSchema = sourceSchema;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public void setSourceCommitTime(String sourceCommitTime) {
        this.sourceCommitTime = sourceCommitTime;
    }

    public void setSourceTaskId(String sourceTaskId) {
        this.sourceTaskId = sourceTaskId;
    }

    public void setTargetDatastore(String targetDatastore) {
        this.targetDatastore = targetDatastore;
    }

    public String getTargetSchema() {
        return targetSchema;
    }

    public void setTargetSchema(String targetSchema) {
        this.targetSchema = targetSchema;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public void setTargetCommitTime(String targetCommitTime) {
        this.targetCommitTime = targetCommitTime;
    }

    public void setTargetTaskId(String targetTaskId) {
        this.targetTaskId = targetTaskId;
    }

    public void setKafkaCommitTime(String kafkaCommitTime) {
        this.kafkaCommitTime = kafkaCommitTime;
    }

    public void setSubmissionId(String submissionId) {
        this.submissionId = submissionId;
    }

    @Override
    public String getJSONString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        // The call order fixes the key order in the output. For example, with only sourceSchema
        // and submissionId set, the text holds the source.schema pair first and the
        // job.execution.id pair last, each followed by a comma.
        appendSourceFields(sb);
        appendTargetFields(sb);
        appendOtherFields(sb);

        // Every appended pair ends with a comma, so dropping the last character removes the comma
        // after the final pair before the closing brace is added.
        return sb.substring(0, sb.length() - 1) + "}";
    }

    private void appendSourceFields(StringBuilder sb) {
        if (sourceDatastore != null) sb.append(getKeyValue("source.data.store", sourceDatastore)).append(",");
        if (sourceSchema!= null) sb.append(getKeyValue("source.schema", sourceSchema)).append(",");
        if (sourceEntity != null) sb.append(getKeyValue("source_entity", sourceEntity)).append(",");
        if (sourceCommitTime != null) sb.append(getKeyValue("source.commit.time", sourceCommitTime)).append(",");
        if (sourceTaskId != null) sb.append(getKeyValue("source.task.id", sourceTaskId)).append(",");
        // Both connection ids are inherited fields and have no setter in this class.
        if (sourceConnectionId != null) sb.append(getKeyValue("source.connectionid", sourceConnectionId)).append(",");
    }

    private void appendTargetFields(StringBuilder sb) {
        if (targetDatastore != null) sb.append(getKeyValue("target.data.store", targetDatastore)).append(",");
        if (targetSchema!= null) sb.append(getKeyValue("target.schema", targetSchema)).append(",");
        if (targetEntity != null) sb.append(getKeyValue("target.entity", targetEntity)).append(",");
        if (targetCommitTime != null) sb.append(getKeyValue("target.commit.time", targetCommitTime)).append(",");
        if (targetTaskId != null) sb.append(getKeyValue("target.task.id", targetTaskId)).append(",");
        if (targetConnectionId != null) sb.append(getKeyValue("target.connectionid", targetConnectionId)).append(",");
    }

    private void appendOtherFields(StringBuilder sb) {
        if (kafkaCommitTime != null) sb.append(getKeyValue("kafka.commit.time", kafkaCommitTime)).append(",");
        // submissionId is published under the key job.execution.id, not under a submission-named
        // key.
        if (submissionId != null) sb.append(getKeyValue("job.execution.id", submissionId)).append(",");
        if (lazyUid != null) sb.append(getKeyValue("lazy.uid", lazyUid)).append(",");
    }

    /**
     * Created and updated users are kept only for callers that use the getters; getJSONString
     * never reads them.
     */
    public void setCreatedUser(String createdUser) {this.createdUser = createdUser;}

    public void setUpdatedUser(String updatedUser) {this.updatedUser = updatedUser;}

    public String getCreatedUser() {
        return createdUser;
    }

    public String getUpdatedUser() {
        return updatedUser;
    }
}
