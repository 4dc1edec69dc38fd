/*
 * Describes one metric for a REST call and serializes it to a JSON-style object string. The
 * constructor fixes the metric content, while setServerNamePathMethod separately sets the server
 * name, method and path that the RestData getters return; those three never enter the JSON.
 * getJSONString writes each non-null content field as a comma-terminated pair, then trims the
 * final comma before closing the brace.
 */
package com.huawei.cdc.common.metadata.models;

import java.time.LocalDateTime;

/**
 * DTO for metrics data that is sent to the REST API.
 */
public class MetricData implements RestData {

  private final String submissionId;
  private final String name;
  private final String description;
  private final String category;
  private final String subCategory;
  private final String value;
  private final String unit;
  private final LocalDateTime timeInserted;
  /**
   * These three are the only mutable fields, and they stay null until setServerNamePathMethod is
   * called.
   */
  private String serverName;
  private String method;
  private String path;


  public MetricData(final String submissionId, final String name, final String description, final String category,
      final String subCategory, final String value, final String unit, final LocalDateTime timeInserted) {
    this.submissionId = submissionId;
    this.name = name;
    this.description = description;
    this.category = category;
    this.subCategory = subCategory;
    this.value = value;
    this.unit = unit;
    this.timeInserted = timeInserted;
  }

  /**
   * The short form leaves description, category, subCategory, unit and timeInserted null. For
   * example, new MetricData("s1", "rows", "10") serializes only the submission-id, name and value
   * pairs.
   */
  public MetricData(final String submissionId, final String name, final String value) {
    this(submissionId, name, null, null, null, value, null, null);

  }

  public void setServerNamePathMethod(final String serverName, final String method, final String path) {
    this.serverName = serverName;
    this.method = method;
    this.path = path;
  }

  @Override
  public String getJSONString() {
    final var sb = new StringBuilder();
    sb.append("{");

    if (submissionId != null) {
      sb.append(getKeyValue("submission-id", submissionId)).append(",");
    }

    if (name != null) {
      sb.append(getKeyValue("name", name)).append(",");
    }

    if (description != null) {
      sb.append(getKeyValue("description", description)).append(",");
    }

    if (category != null) {
      sb.append(getKeyValue("category", category)).append(",");
    }

    if (subCategory != null) {
      sb.append(getKeyValue("sub-category", subCategory)).append(",");
    }

    if (value != null) {
      sb.append(getKeyValue("value", value)).append(",");
    }

    if (unit != null) {
      sb.append(getKeyValue("unit", unit)).append(",");
    }

    if (timeInserted != null) {
      // timeInserted is the only value handed to getKeyValue as a LocalDateTime rather than a
      // String.
      sb.append(getKeyValue("time-inserted", timeInserted)).append(",");
    }

    return sb.substring(0, sb.length() - 1) + "}";
  }

  @Override
  public String getServerName() {
    return serverName;
  }

  @Override
  public String getMethod() {
    return method;
  }

  @Override
  public String getPath() {
    return path;
  }

}
