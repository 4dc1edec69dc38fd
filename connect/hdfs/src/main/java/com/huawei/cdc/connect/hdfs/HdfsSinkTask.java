/*
 * Sink task that passes each batch of records to an HdfsWriter and lets the framework commit
 * offsets only after a time-based flush. start builds the writer and the optional notification and
 * heartbeat clients. put writes batches and counts records, and preCommit flushes once at least
 * interval seconds have passed since the last flush. stop closes the writer and clients.
 * lastUpdateTime is shared: put seeds it and preCommit resets it after each flush.
 */
package com.huawei.cdc.connect.hdfs;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.connect.hdfs.writer.HdfsWriter;
import com.huawei.cdc.notification.INotification;
import com.huawei.cdc.notification.NotificationFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.sink.SinkTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsSinkTask extends SinkTask {
    static final Logger log = LoggerFactory.getLogger(HdfsSinkTask.class);

    private final Set<TopicPartition> assignment = new HashSet<>();
    private long lastUpdateTime;
    private int totalRecords;
    private HdfsWriter writer = null;
    private long commitOffset = -1;
    private INotification notificationClient = null;
    private static final String NOTIFICATION_CHANNEL = "notification.channel";
    private String notificationChannel = null;
    /**
     * Seconds between flushes in preCommit; an "interval" property replaces this default of 10.
     */
    private int interval = 10;
    private String taskId;
    private ConnectorClient connectorClient;

    public String version() {
        return "1.1.0";
    }

    @Override
    public void start(Map<String, String> map) {
        writer = new HdfsWriter();
        try {
            writer.initialize(map);
            // Both keys are needed; with either one missing, the client and channel stay null and
            // are passed to flush as null.
            if(map.containsKey("notification.type")
                    && map.containsKey(NOTIFICATION_CHANNEL)){
                String notifyType = map.get("notification.type");
                notificationClient = NotificationFactory.createNotificationClient(notifyType);
                notificationChannel = map.get(NOTIFICATION_CHANNEL);
            }
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and the
            // IOException handler below does not catch it, so start fails with that exception.
            if(map.containsKey("interval"))
                interval = Integer.parseInt(map.get("interval"));
            taskId = map.get("task.id");
            // Without heartbeat enabled, connectorClient stays null and put hands null to the
            // writer.
            if ("TRUE".equalsIgnoreCase(CommonConfiguration.ENABLE_HEARTBEAT)) {
                connectorClient = new ConnectorClient();
                connectorClient.initTarget("HDFS", true);
            }
        } catch (IOException e) {
            throw new ConnectException("Connect HDFS fail.", e);
        }
    }

    @Override
    public void open(Collection<TopicPartition> partitions) {
        assignment.addAll(partitions);
    }

    @Override
    public void close(Collection<TopicPartition> partitions) {
        // Clears every tracked partition, not only the ones passed in.
        assignment.clear();
    }

    @Override
    public void put(Collection<SinkRecord> collection) {
        // Seeds the flush timer on the first put, even for an empty batch, so the first flush
        // waits a full interval from that moment.
        if (lastUpdateTime == 0)
            lastUpdateTime = System.currentTimeMillis();
        if (collection.isEmpty()) {
            return;
        }
        writer.write(collection, connectorClient);
        if (writer.getProcessedRecords() !=0) {
            totalRecords += writer.getProcessedRecords();
            log.debug("Task: {} Completed Sink records: {}", taskId, totalRecords);
        }

    }

    @Override
    public Map<TopicPartition, OffsetAndMetadata> preCommit(Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
        Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = new HashMap<>();
        long diffInMillies = System.currentTimeMillis() - lastUpdateTime;
        // Integer division drops the fraction: with interval 10, 9.9 seconds gives 9 and no flush,
        // while 10.2 seconds gives 10 and a flush. If put was never called, lastUpdateTime is
        // still 0, the difference is huge and the flush runs at once.
        long diff = diffInMillies / 1000;
        if (diff >= interval) {
            writer.flush(notificationClient,notificationChannel);
            commitOffset = writer.getCurrentOffset();
            lastUpdateTime = System.currentTimeMillis();
            // When the writer reports -1, the empty map is returned and the framework commits
            // nothing this round; the same happens whenever the interval has not yet elapsed.
            if (commitOffset != -1) {
                // The flush above wrote every record put so far, so each partition commits the
                // next offset to read that it has reached.
                offsetsToCommit.putAll(currentOffsets);
                return offsetsToCommit;
            } else
                return offsetsToCommit;
        }
        return offsetsToCommit;
    }

    @Override
    public void stop() {

        log.info("stop");
        writer.close();
        // Closed only here: after a rebalance's close the task goes on flushing and notifying.
        if (notificationClient != null)
            notificationClient.close();
        if (connectorClient != null) {
            connectorClient.shutdown();
        }
    }

}
