/*
 * Immutable holder pairing a binlog file name and an offset within it with a GTID set string.
 */
package com.huawei.cdc.connect.mysql.util;

/**
 *
 * Represents the position in the binary log file
 *
 */
public class BinlogPosition {

  private final String fileName;

  private final long position;

  private final String gtidSet;

  /**
   * Stores the arguments as given, without checks, so nulls pass through to the getters.
   */
  public BinlogPosition(String fileName, long position, String gtidSet) {
    this.fileName = fileName;
    this.position = position;
    this.gtidSet = gtidSet;
  }

  public String getGtidSet() {
    return gtidSet;
  }

  public String getFileName() {
    return fileName;
  }

  public long getPosition() {
    return position;
  }
}
