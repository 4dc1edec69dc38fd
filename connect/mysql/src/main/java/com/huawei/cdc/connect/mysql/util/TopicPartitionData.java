package com.huawei.cdc.connect.mysql.util;

/**
 *
 * Contains the topic name, partition number of the topic for the table
 *
 */
public class TopicPartitionData {

  private final String topicName;

  /**
   * Partition number for the table within topicName.
   */
  private final int partitionNumber;

  // Flag is used only when multi-partitioned topic is enabled
  private final boolean isMultiPartitioned;

  public TopicPartitionData(String topicName, int partitionNumber, boolean isMultiPartitioned) {
    this.topicName = topicName;
    this.partitionNumber = partitionNumber;
    this.isMultiPartitioned = isMultiPartitioned;
  }
  /**
   * Defaults to a single-partition setup, so isMultiPartitioned is false.
   */
  public TopicPartitionData(String topicName, int partitionNumber) {
    this(topicName, partitionNumber, false);
  }

  public boolean isMultiPartitioned() {
    return isMultiPartitioned;
  }

  public int getPartitionNumber() {
    return partitionNumber;
  }

  public String getTopicName() {
    return topicName;
  }
}
