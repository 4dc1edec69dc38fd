package com.huawei.cdc.connect.oracle.models;

/**
 * A Kafka topic name paired with the partition that one table segment (or the "$DDL" entry) is
 * written to.
 */
public class TopicPartition {
  private final String topic;
  private final int partition;

  public TopicPartition(String topic, int partition) {
    this.topic = topic;
    this.partition = partition;
  }

  public String getTopic() {
    return topic;
  }

  public int getPartition() {
    return partition;
  }

  @Override
  public String toString() {
    return topic + "-" + partition;
  }
}
