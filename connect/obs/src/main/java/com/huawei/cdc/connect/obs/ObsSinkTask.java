/*
 * Sink task that writes each non-empty batch of records through an ObsWriter and flushes it from
 * preCommit at most once per interval seconds, committing offsets only after such a flush. start
 * sets up the writer plus optional notification and heartbeat clients, put writes and counts
 * records, and stop closes what start opened. put and preCommit share lastUpdateTime: put seeds it
 * on its first call and preCommit resets it after each flush.
 */
package com.huawei.cdc.connect.obs;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.connect.obs.writer.ObsWriter;
import com.huawei.cdc.notification.INotification;
import com.huawei.cdc.notification.NotificationFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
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

public class ObsSinkTask extends SinkTask {

  static final Logger log = LoggerFactory.getLogger(ObsSinkTask.class);

  private static final String NOTIFICATION_CHANNEL = "notification.channel";

  private int totalRecords;

  private final Set<TopicPartition> assignment = new HashSet<>();

  private long lastUpdateTime;

  private ObsWriter writer = null;
  
  private long commitOffset = -1;

  private INotification notificationClient = null;

  private String notificationChannel = null;

  /**
   * Flush interval in seconds; 10 unless the interval property is set.
   */
  private int interval = 10;

  private String taskId;
  
  private ConnectorClient connectorClient;

  @Override
  public String version() {
    return "1.1.0";
  }

  @Override
  public void start(Map<String, String> map) {
    writer = new ObsWriter();
    try {
      writer.initialize(map);
      // Both keys are needed for notifications; otherwise client and channel stay null and flush
      // receives nulls.
      if (map.containsKey("notification.type") && map.containsKey(NOTIFICATION_CHANNEL)) {
        String notifyType = map.get("notification.type");
        notificationClient = NotificationFactory.createNotificationClient(notifyType);
        notificationChannel = map.get(NOTIFICATION_CHANNEL);
      }
      if (map.containsKey("interval")) {
        // A non-numeric value throws NumberFormatException, which the IOException handler below
        // does not catch.
        interval = Integer.parseInt(map.get("interval"));
      }
      taskId = map.get("task.id");
      // Heartbeat is switched by a shared static setting, not by the task properties; when it is
      // off, put passes a null connectorClient to the writer.
      if ("TRUE".equalsIgnoreCase(CommonConfiguration.ENABLE_HEARTBEAT)) {
        connectorClient = new ConnectorClient();
        connectorClient.initTarget("OBS", true);
      }
    } catch (IOException e) {
      throw new ConnectException("Connect OBS fail.", e);
    }
  }
  
  @Override
  public void open(Collection<TopicPartition> partitions) {
    assignment.addAll(partitions);
  }
  
  @Override
  public void close(Collection<TopicPartition> partitions) { 
    assignment.clear();
  }
  
  @Override
  public void put(Collection<SinkRecord> collection) {
    // Seeded on the first put, even an empty one.
    if (lastUpdateTime == 0) {
      lastUpdateTime = System.currentTimeMillis();
    }
    if (collection.isEmpty()) {
      return;
    }
    writer.write(collection, connectorClient);
    if (writer.getProcessedRecords() != 0) {
      totalRecords = totalRecords + writer.getProcessedRecords();
      log.debug("Task: {} Completed Sink records: {}", taskId, totalRecords);
    }
  }
  
  @Override
  public Map<TopicPartition, OffsetAndMetadata> preCommit(
        Map<TopicPartition, OffsetAndMetadata> currentOffsets) {
    // Whole seconds by integer division: with interval 10, 9,999 ms elapsed gives 9 and no flush,
    // while 10,000 ms gives 10 and a flush. Before any put, lastUpdateTime is 0, so diff is huge
    // and a flush runs.
    long diff = (System.currentTimeMillis() - lastUpdateTime) / 1000;
    if (diff >= interval) {
      writer.flush(notificationClient, notificationChannel);
      commitOffset = writer.getCurrentOffset();
      lastUpdateTime = System.currentTimeMillis();
      // -1 means the writer reports no offset, so nothing is committed. Otherwise the flush above
      // wrote every record put so far, so each partition commits the next offset to read that it
      // has reached.
      if (commitOffset != -1) {
        Map<TopicPartition, OffsetAndMetadata> offsetsToCommit = new HashMap<>(currentOffsets);
        return offsetsToCommit;
      }
    }
    return Collections.emptyMap();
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
