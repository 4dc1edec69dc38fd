/*
 * Wraps a list of MetricData so several metrics go out in one REST payload, shaped as a single
 * object holding a metrics array. The server name, method and path come from this wrapper's
 * constructor, not from the contained metrics.
 */
package com.huawei.cdc.common.metadata.models;

import java.util.List;
import java.util.stream.Collectors;

public class SubmissionMetricsData implements RestData {

  /**
   * The list reference is kept as given, so changes made to that list before getJSONString runs
   * appear in the output.
   */
  private final List<MetricData> metrics;
  private final String serverName;
  private final String method;
  private final String path;

  public SubmissionMetricsData(final List<MetricData> metrics, final String serverName, final String method,
      final String path) {
    this.metrics = metrics;
    this.serverName = serverName;
    this.method = method;
    this.path = path;
  }

  @Override
  public String getJSONString() {
    final var sb = new StringBuilder();
    sb.append("{");

    sb.append("\"").append("metrics").append("\"").append(":");
    // A null or empty list yields {"metrics":[]}. Otherwise each metric's own JSON is joined with
    // commas, so two metrics give {"metrics":[{...},{...}]}.
    if (metrics != null && metrics.size() > 0) {
      sb.append("[").append(metrics.stream().map(MetricData::getJSONString).collect(Collectors.joining(","))).append("]");
    } else {
      sb.append("[]");
    }
    sb.append("}");
    return sb.toString();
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
