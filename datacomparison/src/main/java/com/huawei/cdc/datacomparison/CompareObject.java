/*
 * Holds the summary of one source-to-target comparison: the two entity names, the record count on
 * each side, the counts of records out of sync by insert and delete, and the start time and
 * duration. Each getter and setter pair shares one dotted Jackson property name, so the object is
 * written to and read from JSON under those keys rather than the field names. DataComparisonObject
 * extends it with an update count and per-key details.
 */
package com.huawei.cdc.datacomparison;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CompareObject {
  private String sourceEntity;
  private String targetEntity;
  private int outOfSyncInsertRecords;
  private int outOfSyncDeleteRecords;
  private int noOfSourceRecords;
  private int noOfTargetRecords;
  /**
   * Stored exactly as the caller passes it; nothing here parses or formats the time.
   */
  private String startTime;
  private Long durationInMs;


  @JsonProperty("source.entity")
  public String getSourceEntity() {
    return sourceEntity;
  }

  @JsonProperty("source.entity")
  public void setSourceEntity(String sourceEntity) {
    this.sourceEntity = sourceEntity;
  }

  @JsonProperty("target.entity")
  public String getTargetEntity() {
    return targetEntity;
  }

  @JsonProperty("target.entity")
  public void setTargetEntity(String targetEntity) {
    this.targetEntity = targetEntity;
  }

  @JsonProperty("num.Of.Source.Records")
  public int getNoOfSourceRecords() {
    return noOfSourceRecords;
  }

  @JsonProperty("num.Of.Source.Records")
  public void setNoOfSourceRecords(int noOfSourceRecords) {
    this.noOfSourceRecords = noOfSourceRecords;
  }

  @JsonProperty("num.Of.Target.Records")
  public int getNoOfTargetRecords() {
    return noOfTargetRecords;
  }

  @JsonProperty("num.Of.Target.Records")
  public void setNoOfTargetRecords(int noOfTargetRecords) {
    this.noOfTargetRecords = noOfTargetRecords;
  }

  @JsonProperty("out.sync.insert.records")
  public int getOutOfSyncInsertRecords() {
    return outOfSyncInsertRecords;
  }

  @JsonProperty("out.sync.insert.records")
  public void setOutOfSyncInsertRecords(int outOfSyncInsertRecords) {
    this.outOfSyncInsertRecords = outOfSyncInsertRecords;
  }

  @JsonProperty("out.sync.delete.records")
  public int getOutOfSyncDeleteRecords() {
    return outOfSyncDeleteRecords;
  }

  @JsonProperty("out.sync.delete.records")
  public void setOutOfSyncDeleteRecords(int outOfSyncDeleteRecords) {
    this.outOfSyncDeleteRecords = outOfSyncDeleteRecords;
  }

  @JsonProperty("compare.start.time")
  public String getStartTime() {
    return startTime;
  }

  @JsonProperty("compare.start.time")
  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  /**
   * Serializes the duration as text with a unit suffix, for example 1500 becomes "1500 ms", while
   * the setter takes a plain Long. The duration must be set first, because a null value makes this
   * getter throw NullPointerException.
   */
  @JsonProperty("compare.duration")
  public String getDurationInMs() {
    return durationInMs.toString()+" ms";
  }

  @JsonProperty("compare.duration")
  public void setDurationInMs(Long durationInMs) {
    this.durationInMs = durationInMs;
  }
}
