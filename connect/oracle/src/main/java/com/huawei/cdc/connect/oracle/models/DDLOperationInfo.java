/*
 * Holds what comes out of handling one DDL operation: a TopicPartition, a Kafka Connect
 * SourceRecord and a boolean flag. The constructor stores each value as given with no checks, so
 * any reference may be null. Every field also has a setter, so a holder can be changed after it is
 * built.
 */
package com.huawei.cdc.connect.oracle.models;

import org.apache.kafka.connect.source.SourceRecord;

public class DDLOperationInfo {
  private TopicPartition topicPartition;
  private SourceRecord kafkaRecord;
  private boolean continueFlag;

  public DDLOperationInfo(TopicPartition topicPartition, SourceRecord kafkaRecord, boolean continueFlag) {
    this.topicPartition = topicPartition;
    this.kafkaRecord = kafkaRecord;
    this.continueFlag = continueFlag;
  }

  public TopicPartition getTopicPartition() {
    return topicPartition;
  }

  public void setTopicPartition(TopicPartition topicPartition) {
    this.topicPartition = topicPartition;
  }

  public SourceRecord getKafkaRecord() {
    return kafkaRecord;
  }

  public void setKafkaRecord(SourceRecord kafkaRecord) {
    this.kafkaRecord = kafkaRecord;
  }

  public boolean isContinueFlag() {
    return continueFlag;
  }

  public void setContinueFlag(boolean continueFlag) {
    this.continueFlag = continueFlag;
  }

  @Override
  public String toString() {
    // Joins the fields by string concatenation, so a null topicPartition or kafkaRecord prints as
    // "null" instead of throwing.
    return "DDLOperationInfo{" +
        "topicPartition=" + topicPartition +
        ", kafkaRecord=" + kafkaRecord +
        ", continueFlag=" + continueFlag +
        '}';
  }
}
