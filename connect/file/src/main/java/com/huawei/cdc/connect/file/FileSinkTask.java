/*
 * Writes sink records through a FileWriter and commits offsets only after a timed flush. start
 * sets up the writer, an optional notification client passed to each flush, the flush interval and
 * an optional heartbeat ConnectorClient handed to every write. put forwards batches and keeps a
 * running count of processed records. preCommit flushes once the interval has passed and only then
 * returns offsets, so nothing is committed between flushes. lastUpdateTime is the state that put
 * and preCommit share.
 */
package com.huawei.cdc.connect.file;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.connect.file.writer.FileWriter;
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

public class FileSinkTask extends SinkTask {
    static final Logger log = LoggerFactory.getLogger(FileSinkTask.class);
    private static final String NOTIFICATION_CHANNEL = "notification.channel";
    private int totalRecords;

    private final Set<TopicPartition> assignment = new HashSet<>();
    private FileWriter writer = null;
    private long commitOffset = -1L;
    private INotification notificationClient = null;
    private String notificationChannel = null;
    /**
     * Seconds between flushes. The "interval" property overrides it and must parse as an integer,
     * or start throws NumberFormatException.
     */
    private int interval = 10;
    /**
     * Epoch milliseconds of the last flush, or of the first put; it stays zero until put first
     * runs.
     */
    private long lastUpdateTime;
    private String taskId;
    private String connectorname;
    private ConnectorClient connectorClient;

    @Override
    public String version() {
        return "1.1.0";
    }

    @Override
    public void start(final Map<String, String> map) {
        writer = new FileWriter();
        try {
            writer.initialize(map);
            // The client is built only when both keys are present; otherwise flush receives null
            // for both the client and the channel.
            if (map.containsKey("notification.type") && map.containsKey(NOTIFICATION_CHANNEL)) {
                final String notifyType = map.get("notification.type");
                notificationClient = NotificationFactory.createNotificationClient(notifyType);
                notificationChannel = map.get(NOTIFICATION_CHANNEL);
            }
            if (map.containsKey("interval")) {
                interval = Integer.parseInt(map.get("interval"));
            }
            taskId = map.get("task.id");
            if (map.containsKey("name")) {
                connectorname = map.get("name");
            }

            log.info("connectorname -" + connectorname);
            if ("TRUE".equalsIgnoreCase(CommonConfiguration.ENABLE_HEARTBEAT)) {
                connectorClient = new ConnectorClient();
                connectorClient.initTarget("FILE", true);
            }
        } catch (IOException e) {
            // An IOException from writer setup is rethrown as ConnectException, which fails the
            // task.
            throw new ConnectException("Connect HDFS fail.", e);
        }
    }

    @Override
    public void open(final Collection<TopicPartition> partitions) {
        assignment.addAll(partitions);
    }

    @Override
    public void close(final Collection<TopicPartition> partitions) {
        assignment.clear();
    }

    @Override
    public void put(final Collection<SinkRecord> collection) {
        // Starts the interval clock on the first call, even for an empty batch, so the first flush
        // comes at least one interval later.
        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();

        }
        if (collection.isEmpty()) {
            return;
        }

        writer.write(collection, connectorClient);
        if (writer.getProcessedRecords() != 0) {
            totalRecords += writer.getProcessedRecords();
            log.debug("Task: {} Completed Sink records: {}", taskId, totalRecords);
        }
    }

    @Override
    public Map<TopicPartition, OffsetAndMetadata> preCommit(
        final Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
        Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = new HashMap<>();
        // Whole seconds since the last flush, rounded down. With the default of 10, 12500 ms gives
        // 12 and flushes, while 9999 ms gives 9 and returns an empty map. If put has never run,
        // lastUpdateTime is zero, the difference is huge, and a flush happens.
        final long diffinmilllies = System.currentTimeMillis() - lastUpdateTime;
        long diff = diffinmilllies / 1000;
        if (diff >= interval) {
            writer.flush(notificationClient, notificationChannel);
            commitOffset = writer.getCurrentOffset();
            lastUpdateTime = System.currentTimeMillis();
            // A result of -1 leaves the map empty, so nothing is committed, although the clock has
            // already been reset.
            if (commitOffset != -1L) {
                // The flush above wrote every record put so far, so each partition commits the
                // next offset to read that it has reached.
                offsetsToCommit.putAll(currentOffsets);
                return offsetsToCommit;
            }
        }
        return offsetsToCommit;
    }

    @Override
    public void stop() {
        log.info("stop");
        writer.close();
        // Closed only here: after a rebalance's close the task goes on flushing and notifying.
        if (notificationClient != null) {
            notificationClient.close();
        }
        if (connectorClient != null) {
            connectorClient.shutdown();
        }
    }
}
