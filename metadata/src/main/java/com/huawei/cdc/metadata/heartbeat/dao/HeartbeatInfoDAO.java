/*
 * A flat, all-string view of one heartbeat that works in both directions. The static converters
 * fill it from a HeartbeatHistory model, or from a Heartbeat through the inherited method, and the
 * annotated getters write each field under a dotted JSON name, dropping null or empty values.
 * createHeartbeatData goes the other way and turns a request map into a Heartbeat model. It reads
 * the same key names these getters write for the source, target, kafka commit time and job
 * execution id fields, while id and the three lags are output-only and "lazy.uid" is input-only.
 */
package com.huawei.cdc.metadata.heartbeat.dao;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.heartbeat.model.Heartbeat;
import com.huawei.cdc.metadata.heartbeat.model.HeartbeatHistory;

import java.util.Map;

public class HeartbeatInfoDAO extends HeartbeatInfoBaseDAO {
    public String id;
    public String sourceTaskId;
    public String sourceCommitTime;
    public String kafkaCommitTime;
    public String targetDataStore;
    public String targetSchema;
    public String targetEntity;
    public String targetTaskId;
    public String targetCommitTime;
    public String jobExecutionId;
    /**
     * The three lag values are set only by the converters; createHeartbeatData has no key for
     * them.
     */
    public String sourceKafkaLag;
    public String kafkaTargetLag;
    public String totalLag;

    public String sourceConnectionId;

    public String targetConnectionId;

    /**
     * Uses the same field mapping as HeartbeatInfoCommonUtils.convertToHeartbeatInfo, but reads
     * from a HeartbeatHistory and has no null guard: heartbeathistory must not be null, or the
     * first getter call throws NullPointerException.
     */
    public static HeartbeatInfoDAO convertToHeartbeatHistoryInfo (HeartbeatHistory heartbeathistory) {
        HeartbeatInfoDAO heartbeatInfo = new HeartbeatInfoDAO();
        heartbeatInfo.id =  HeartbeatUtils.valueOf(heartbeathistory.getId());
        heartbeatInfo.sourceDataStore = heartbeathistory.getSourceDatastore();
        heartbeatInfo.sourceSchema = heartbeathistory.getSourceSchema();
        heartbeatInfo.sourceEntity = heartbeathistory.getSourceEntity();
        heartbeatInfo.sourceTaskId = heartbeathistory.getSourceTaskId();
        heartbeatInfo.sourceCommitTime =  HeartbeatUtils.valueOf(heartbeathistory.getSourceCommitTime());
        heartbeatInfo.kafkaCommitTime = HeartbeatUtils.valueOf(heartbeathistory.getKafkaCommitTime());
        heartbeatInfo.targetDataStore = heartbeathistory.getTargetDatastore();
        heartbeatInfo.targetSchema = heartbeathistory.getTargetSchema();
        heartbeatInfo.targetEntity = heartbeathistory.getTargetEntity();
        heartbeatInfo.targetTaskId = heartbeathistory.getTargetTaskId();
        heartbeatInfo.targetCommitTime = HeartbeatUtils.valueOf(heartbeathistory.getTargetCommitTime());
        heartbeatInfo.jobExecutionId = HeartbeatUtils.valueOf(heartbeathistory.getSubmissionId());
        heartbeatInfo.sourceKafkaLag = HeartbeatUtils.valueOf(heartbeathistory.getSrcKafkaLag());
        heartbeatInfo.kafkaTargetLag = HeartbeatUtils.valueOf(heartbeathistory.getKafkaTargetLag());
        heartbeatInfo.totalLag = HeartbeatUtils.valueOf(heartbeathistory.getTotalLag());
        heartbeatInfo.sourceConnectionId = HeartbeatUtils.valueOf(heartbeathistory.getSourceConnectionId());
        heartbeatInfo.targetConnectionId = HeartbeatUtils.valueOf(heartbeathistory.getTargetConnectionId());
        return heartbeatInfo;
    }
    /**
     * Builds a Heartbeat from requestData by routing each key on its prefix to one of three
     * setters, each of which sets at most one field and ignores keys it does not know. For
     * {"source.schema": "s", "target.entity": "t", "job.execution.id": "7", "x": 1} it sets source
     * schema "s", target entity "t" and submission id 7, and skips "x". Key order does not matter,
     * because each key feeds a distinct field.
     */
    public static Heartbeat createHeartbeatData(Map<String, Object> requestData) {
        Heartbeat heartbeat = new Heartbeat();
        // Dispatch each key by its prefix
        for (String key : requestData.keySet()) {
            // The prefix test also catches "source_entity"; a key such as "sourceX" is routed here
            // too and then dropped by the switch.
            if (key.startsWith("source")) {
                setSourceHeartbeatData(key, requestData, heartbeat);
            } else if (key.startsWith("target")) {
                setTargetHeartbeatData(key, requestData, heartbeat);
            } else {
                setOtherHeartbeatData(key, requestData, heartbeat);
            }
        }
        return heartbeat;
    }

    private static void setSourceHeartbeatData(String key, Map<String, Object> requestData, Heartbeat heartbeat) {
        switch (key) {
            case "source.data.store":
                // String.valueOf turns a null value into the text "null" instead of leaving the
                // field unset.
                heartbeat.setSourceDatastore(String.valueOf(requestData.get("source.data.store")));
                break;
            case "source.schema":
                heartbeat.setSourceSchema(String.valueOf(requestData.get("source.schema")));
                break;
            case "source_entity":
                heartbeat.setSourceEntity(String.valueOf(requestData.get("source_entity")));
                break;
            case "source.task.id":
                heartbeat.setSourceTaskId(String.valueOf(requestData.get("source.task.id")));
                break;
            case "source.commit.time":
                // Commit times are converted with HeartbeatUtils.getDateTime rather than stored as
                // raw strings, and the target and kafka commit times are handled the same way.
                heartbeat.setSourceCommitTime(HeartbeatUtils.getDateTime(String.valueOf(requestData.get("source.commit.time"))));
                break;
            case "source.connectionid":
                heartbeat.setSourceConnectionId(String.valueOf(requestData.get("source.connectionid")));
                break;
            default:
                // Unknown keys are ignored
                break;
        }
    }

    private static void setTargetHeartbeatData(String key, Map<String, Object> requestData, Heartbeat heartbeat) {
        switch (key) {
            case "target.data.store":
                heartbeat.setTargetDatastore(String.valueOf(requestData.get("target.data.store")));
                break;
            case "target.schema":
                heartbeat.setTargetSchema(String.valueOf(requestData.get("target.schema")));
                break;
            case "target.entity":
                heartbeat.setTargetEntity(String.valueOf(requestData.get("target.entity")));
                break;
            case "target.task.id":
                heartbeat.setTargetTaskId(String.valueOf(requestData.get("target.task.id")));
                break;
            case "target.commit.time":
                heartbeat.setTargetCommitTime(HeartbeatUtils.getDateTime(String.valueOf(requestData.get("target.commit.time"))));
                break;
            case "target.connectionid":
                heartbeat.setTargetConnectionId(String.valueOf(requestData.get("target.connectionid")));
                break;
            default:
                // Unknown keys are ignored
                break;
        }
    }

    private static void setOtherHeartbeatData(String key, Map<String, Object> requestData, Heartbeat heartbeat) {
        switch (key) {
            case "kafka.commit.time":
                heartbeat.setKafkaCommitTime(HeartbeatUtils.getDateTime(String.valueOf(requestData.get("kafka.commit.time"))));
                break;
            case "lazy.uid":
                // lazy.uid is accepted here but has no field or getter in this DAO, so it reaches
                // only the model.
                heartbeat.setLazyUid(String.valueOf(requestData.get("lazy.uid")));
                break;
            case "job.execution.id":
                // Integer.parseInt throws NumberFormatException for any value that is not a plain
                // integer, including the text "null" made from a null value, and the exception
                // propagates out of createHeartbeatData.
                heartbeat.setSubmissionId(Integer.parseInt(String.valueOf(requestData.get("job.execution.id"))));
                break;
            default:
                // Unknown keys are ignored
                break;
        }
    }

    /**
     * Unlike the other getters, id carries no NON_EMPTY rule, so whether a null id is written
     * depends on the mapper's default inclusion.
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("source.task.id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSourceTaskId() {
        return sourceTaskId;
    }

    @JsonProperty("source.commit.time")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSourceCommitTime() {
        return sourceCommitTime;
    }

    @JsonProperty("kafka.commit.time")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getKafkaCommitTime() {
        return kafkaCommitTime;
    }

    /**
     * Written as "target.data.store", the same key createHeartbeatData reads back into the model.
     */
    @JsonProperty("target.data.store")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTargetDataStore() {
        return targetDataStore;
    }

    @JsonProperty("target.schema")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTargetSchema() {
        return targetSchema;
    }

    @JsonProperty("target.entity")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTargetEntity() {
        return targetEntity;
    }

    @JsonProperty("target.task.id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTargetTaskId() {
        return targetTaskId;
    }

    @JsonProperty("target.commit.time")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTargetCommitTime() {
        return targetCommitTime;
    }

    @JsonProperty("source.kafka.lag")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSourceKafkaLag() {
        return sourceKafkaLag;
    }

    @JsonProperty("kafka.target.lag")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getKafkaTargetLag() {
        return kafkaTargetLag;
    }

    @JsonProperty("total.lag")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTotalLag() {
        return totalLag;
    }

    /**
     * Holds the model's submission id as text; the map key of the same name is parsed back into an
     * integer submission id.
     */
    @JsonProperty("job.execution.id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getJobExecutionId() {
        return jobExecutionId;
    }

    /**
     * Connection ids use the single-word "connectionid" suffix, which matches the keys
     * createHeartbeatData reads.
     */
    @JsonProperty("source.connectionid")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getSourceConnectionId() {
        return sourceConnectionId;
    }

    @JsonProperty("target.connectionid")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public String getTargetConnectionId() {
        return targetConnectionId;
    }
}
