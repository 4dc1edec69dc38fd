/*
 * Bundles shared metrics state, a processed-table map, a lock object, a change flag and three
 * incremental counters, into one object. The constructor keeps the references it is given, so
 * updates made through any getter are seen by every holder of the same instances.
 */
package com.huawei.cdc.connect.mysql.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Contains the metrics configuration for MySQL schema
 *
 */
public class MySqlMetricsData {

  private final ConcurrentHashMap<String, String> processedTables;

  /**
   * Plain monitor object; callers must synchronize on it themselves, as this class never locks.
   */
  private final Object metricsLock;

  /**
   * Not final, but no setter replaces it, so the reference stays fixed after construction.
   */
  private AtomicBoolean metricsChangeFlag;

  private AtomicLong dataProcessedIncremental;

  private AtomicLong recordsProcessedIncremental;

  private AtomicInteger tablesProcessedIncremental;

  /**
   * Parameter order differs from field order: the table counter comes third here.
   */
  public MySqlMetricsData(ConcurrentHashMap<String, String> processedTables,
                          Object metricsLock,
                          AtomicInteger tablesProcessedIncremental,
                          AtomicBoolean metricsChangeFlag,
                          AtomicLong dataProcessedIncremental,
                          AtomicLong recordsProcessedIncremental) {
    this.processedTables = processedTables;
    this.metricsLock = metricsLock;
    this.metricsChangeFlag = metricsChangeFlag;
    this.dataProcessedIncremental = dataProcessedIncremental;
    this.recordsProcessedIncremental = recordsProcessedIncremental;
    this.tablesProcessedIncremental = tablesProcessedIncremental;
  }

  public AtomicInteger getTablesProcessedIncremental() {
    return tablesProcessedIncremental;
  }

  public ConcurrentHashMap<String, String> getProcessedTables() {
    return processedTables;
  }

  public Object getMetricsLock() {
    return metricsLock;
  }

  public AtomicBoolean getMetricsChangeFlag() {
    return metricsChangeFlag;
  }

  public AtomicLong getDataProcessedIncremental() {
    return dataProcessedIncremental;
  }

  public AtomicLong getRecordsProcessedIncremental() {
    return recordsProcessedIncremental;
  }
}
