/*
 * Holds one DML change as five values: the redo SQL text, the row Data, the TopicPartition, the
 * DataSchemaStruct and the same boolean flag the DDL holder carries. The constructor sets all five
 * fields without validation, so any reference may be null. Each field has a getter and a setter,
 * so the holder stays mutable after it is built.
 */
package com.huawei.cdc.connect.oracle.models;

import com.huawei.cdc.common.models.oracle.Data;
import com.huawei.cdc.common.models.oracle.DataSchemaStruct;

public class KafkaDMLRecordInfo {
  private String sqlRedo;
  private Data row;
  private TopicPartition topicPartition;
  private DataSchemaStruct dataSchemaStruct;
  private boolean continueFlag;

  /**
   * Keeps the references to row and dataSchemaStruct rather than copies, so later changes to those
   * objects show through this holder.
   */
  public KafkaDMLRecordInfo(String sqlRedo, Data row, TopicPartition topicPartition, DataSchemaStruct dataSchemaStruct, boolean continueFlag) {
    this.sqlRedo = sqlRedo;
    this.row = row;
    this.topicPartition = topicPartition;
    this.dataSchemaStruct = dataSchemaStruct;
    this.continueFlag = continueFlag;
  }

  public String getSqlRedo() {
    return sqlRedo;
  }

  public void setSqlRedo(String sqlRedo) {
    this.sqlRedo = sqlRedo;
  }

  public Data getRow() {
    return row;
  }

  public void setRow(Data row) {
    this.row = row;
  }

  public TopicPartition getTopicPartition() {
    return topicPartition;
  }

  public void setTopicPartition(TopicPartition topicPartition) {
    this.topicPartition = topicPartition;
  }

  public DataSchemaStruct getDataSchemaStruct() {
    return dataSchemaStruct;
  }

  public void setDataSchemaStruct(DataSchemaStruct dataSchemaStruct) {
    this.dataSchemaStruct = dataSchemaStruct;
  }

  public boolean isContinueFlag() {
    return continueFlag;
  }

  public void setContinueFlag(boolean continueFlag) {
    this.continueFlag = continueFlag;
  }

  @Override
  public String toString() {
    // Wraps sqlRedo in single quotes and prints it whole, so the output grows with the SQL
    // statement; the other fields use their own toString.
    return "KafkaDMLRecordInfo{" +
        "sqlRedo='" + sqlRedo + '\'' +
        ", row=" + row +
        ", topicPartition=" + topicPartition +
        ", dataSchemaStruct=" + dataSchemaStruct +
        ", continueFlag=" + continueFlag +
        '}';
  }
}
