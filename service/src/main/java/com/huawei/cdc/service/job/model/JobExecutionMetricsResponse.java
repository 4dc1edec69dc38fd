/*
 * Builds the JSON view of one job metric from a CdcJobDetailMetric entity plus a parameter map,
 * and sets the hyphenated keys Jackson writes for it. Both public factories hand off to convert
 * and differ only in where the metric id comes from: the entity's own id, or the map's
 * "metrics-id" entry on the update path. convert takes the submission id from the map and every
 * other field from the entity, passing each one through HeartbeatUtils.valueOf. Most getters are
 * NON_EMPTY, so a null or empty string drops that key from the output.
 */
package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.metadata.models.CdcJobDetailMetric;

import java.util.Map;

public class JobExecutionMetricsResponse {

  /**
   * Parsed from the map's "submission-id" value; its getter has no NON_EMPTY, so the key is
   * written even when this is null.
   */
  public Integer submissionId;
  public String metricsId;
  public String description;
  public String name;
  public String category;
  public String subCategory;
  public String value;
  public String unit;
  public String createDate;
  public String timeInserted;
  public String createUser;
  public String updateUser;
  public String updateDate;

  /**
   * accept {@link CdcJobDetailMetric} to convert to {@link JobExecutionMetricsResponse}.
   *
   * @param cdcJobDetailMetric {@link CdcJobDetailMetric} object
   * @param jobExecutionMetricMap {@link Map} for sumissionId
   * @return {@link JobExecutionMetricsResponse}.
   */
  public static JobExecutionMetricsResponse convertToJobExecutionMetricsInfo(
      CdcJobDetailMetric cdcJobDetailMetric, Map<String, Object> jobExecutionMetricMap) {

    // The metric id comes from the entity's own ID here, while the update case reads it from the
    // map instead.
    return convert(cdcJobDetailMetric, jobExecutionMetricMap,
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getID()));
  }

  /**
   * Shared mapping for both factories; because metricId is supplied by the caller, the two paths
   * produce identical objects except for that one field.
   */
  private static JobExecutionMetricsResponse convert(CdcJobDetailMetric cdcJobDetailMetric,
      Map<String, Object> jobExecutionMetricMap, String metricId) {

    // A new object is built on each call. The submission id below is read with toString and then
    // Integer.parseInt, so an Integer 7 or a String "7" both give 7, while text like "7a" throws
    // NumberFormatException.
    final JobExecutionMetricsResponse jobExecutionMetricsResponse =
        new JobExecutionMetricsResponse();

    // NPE possible
    jobExecutionMetricsResponse.submissionId = Integer.parseInt(
        jobExecutionMetricMap.get("submission-id").toString());

    // Set from the caller's argument rather than read from the entity, so the update path can
    // carry the id from the map.
    jobExecutionMetricsResponse.metricsId = metricId;
    jobExecutionMetricsResponse.description =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getDescription());
    jobExecutionMetricsResponse.name = HeartbeatUtils.valueOf(cdcJobDetailMetric.getNAME());
    jobExecutionMetricsResponse.category =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getCATEGORY());
    jobExecutionMetricsResponse.subCategory =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getSubCategory());
    jobExecutionMetricsResponse.value = HeartbeatUtils.valueOf(cdcJobDetailMetric.getValue());
    jobExecutionMetricsResponse.unit = HeartbeatUtils.valueOf(cdcJobDetailMetric.getUNIT());
    jobExecutionMetricsResponse.createDate =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getCreateDate());
    jobExecutionMetricsResponse.timeInserted =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getInsertTime());
    jobExecutionMetricsResponse.createUser =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getCreateUser());
    jobExecutionMetricsResponse.updateUser =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getUpdateUser());
    jobExecutionMetricsResponse.updateDate =
        HeartbeatUtils.valueOf(cdcJobDetailMetric.getUpdateDate());
    return jobExecutionMetricsResponse;
  }

  /**
   * converts {@link CdcJobDetailMetric} in to {@link JobExecutionMetricsResponse} using update call
   * details available from input parameters.
   *
   * @param cdcJobDetailMetric {@link CdcJobDetailMetric}
   * @param jobExecutionMetricMap {@link Map} params
   * @return {@link JobExecutionMetricsResponse}
   */
  public static JobExecutionMetricsResponse convertToJobExecutionMetricsInfoUpdateCase(
      CdcJobDetailMetric cdcJobDetailMetric, Map<String, Object> jobExecutionMetricMap) {

    // Update case: the id is read from the map's "metrics-id" entry, so the response shows the id
    // the caller supplied rather than the entity's stored one.
    return convert(cdcJobDetailMetric, jobExecutionMetricMap,
        HeartbeatUtils.valueOf(jobExecutionMetricMap.get("metrics-id")));
  }

  /**
   * NON_EMPTY leaves this key out when the value is null or an empty string; most of the other
   * getters below do the same.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("update-user")
  public String getUpdateUser() {
    return updateUser;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("update-date")
  public String getUpdateDate() {
    return updateDate;
  }

  /**
   * There is no NON_EMPTY here, so "submission-id" always appears in the output, as null if it was
   * never set.
   */
  @JsonProperty("submission-id")
  public Integer getSubmissionId() {
    return submissionId;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("metrics-id")
  public String getMetricsId() {
    return metricsId;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  /**
   * Like submission-id, "name" is written even when null or empty.
   */
  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("category")
  public String getCategory() {
    return category;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("sub-category")
  public String getSubCategory() {
    return subCategory;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("value")
  public String getValue() {
    return value;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("unit")
  public String getUnit() {
    return unit;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("create-date")
  public String getCreateDate() {
    return createDate;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("time-inserted")
  public String getTimeInserted() {
    return timeInserted;
  }

  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("create-user")
  public String getCreateUser() {
    return createUser;
  }
}
