package com.huawei.cdc.common.storageutil;

import java.util.Map;

/**
 * Storage backend for writing byte and text data. The HDFS implementation keeps its client state
 * in fields, so it needs initialize and then getClient before any write.
 */
public interface StorageUtil {
  /**
   * Initialize storage factory .
   *
   * @param props storage properties
   */
  void initialize(Map<String, String> props);

  /** Creating client instances. */
  void getClient();

  /**
   * writing data .
   *
   * @param properties .
   * @param date       write data .
   */
  void write(Map<String, String> properties, byte[] date);

  /**
   * Write string data.
   *
   * @param properties Configuration properties
   * @param date Data to be written
   */
  void writeString(Map<String, String> properties, String date);

  /**
   * Delete objects .
   *
   * @param properties storage config .
   */
  void delete(Map<String, String> properties);
}
