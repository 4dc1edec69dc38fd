/*
 * Copies a Heartbeat model into a HeartbeatInfoDAO whose fields are all strings. Text fields are
 * copied as they are, while ids, commit times, lags and connection ids go through
 * HeartbeatUtils.valueOf. HeartbeatInfoBaseDAO extends this class, so the static converter can
 * also be reached through HeartbeatInfoDAO and FetchHeartBeatHistoryInfoDAO.
 */
package com.huawei.cdc.metadata.heartbeat;

import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.heartbeat.dao.HeartbeatInfoDAO;
import com.huawei.cdc.metadata.heartbeat.model.Heartbeat;

public class HeartbeatInfoCommonUtils {

    /**
     * A null heartbeat yields a new HeartbeatInfoDAO with every field null, not null itself, so
     * callers can serialize the result without a check.
     */
    public static HeartbeatInfoDAO convertToHeartbeatInfo(Heartbeat heartbeat) {
        HeartbeatInfoDAO heartbeatInfo = new HeartbeatInfoDAO();
        if(heartbeat != null) {
            heartbeatInfo.id =  HeartbeatUtils.valueOf(heartbeat.getId());
            heartbeatInfo.sourceDataStore = heartbeat.getSourceDatastore();
            heartbeatInfo.sourceSchema = heartbeat.getSourceSchema();
            heartbeatInfo.sourceEntity = heartbeat.getSourceEntity();
            heartbeatInfo.sourceTaskId = heartbeat.getSourceTaskId();
            heartbeatInfo.sourceCommitTime =  HeartbeatUtils.valueOf(heartbeat.getSourceCommitTime());
            heartbeatInfo.kafkaCommitTime = HeartbeatUtils.valueOf(heartbeat.getKafkaCommitTime());

            heartbeatInfo.targetDataStore = heartbeat.getTargetDatastore();
            heartbeatInfo.targetSchema =  heartbeat.getTargetSchema();
            heartbeatInfo.targetEntity = heartbeat.getTargetEntity();
            heartbeatInfo.targetTaskId =  heartbeat.getTargetTaskId();
            heartbeatInfo.targetCommitTime =  HeartbeatUtils.valueOf(heartbeat.getTargetCommitTime());
            // The model's submission id becomes the DAO's job execution id, which is written out
            // as "job.execution.id".
            heartbeatInfo.jobExecutionId = HeartbeatUtils.valueOf(heartbeat.getSubmissionId());
            heartbeatInfo.sourceKafkaLag = HeartbeatUtils.valueOf(heartbeat.getSrcKafkaLag());
            heartbeatInfo.kafkaTargetLag = HeartbeatUtils.valueOf(heartbeat.getKafkaTargetLag());
            heartbeatInfo.totalLag = HeartbeatUtils.valueOf(heartbeat.getTotalLag());
            heartbeatInfo.sourceConnectionId = HeartbeatUtils.valueOf(heartbeat.getSourceConnectionId());
            heartbeatInfo.targetConnectionId = HeartbeatUtils.valueOf(heartbeat.getTargetConnectionId());
        }
        return heartbeatInfo;
    }
}
