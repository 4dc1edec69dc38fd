package com.huawei.cdc.connect.mysql.util;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * A formatter to retrieve the transaction information into a string
 *
 */
public class TransactionInfo {

  private String gtid;

  private String fileName;

  private String position;

  // Timestamp of the transaction
  private Timestamp timestamp = null;

  // Default CONSTANTS
  private static final String BR_OPEN = "{";

  private static final String BR_CLOSE = "}";

  private static final String DQ = "\"";

  /**
   *
   * Add information related to transaction
   *
   * @param gtid transaction id
   * @param fileName bin log file name
   * @param position position of transaction in binlog file
   */
  public void setTransactionInfo(String gtid, String fileName, String position) {
    // Position is kept as a string and written into the output unchanged.
    this.fileName = fileName;
    this.gtid = gtid;
    this.position = position;
  }

  public void setTimestamp(Timestamp timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Takes epoch milliseconds.
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = new Timestamp(timestamp);
  }


  /**
   * Output is always in the order file, pos, gtid. For example, file "f1", position "4" and no
   * GTID give {"file":"f1","pos":"4","gtid":""}.
   */
  public String getTransactionInfo() {

    StringBuilder builder =
        new StringBuilder(BR_OPEN).append(getField(DebeziumRecordConstants.DBZ_FILE, fileName))
            .append(CommonConstants.COMMA)
            .append(getField(DebeziumRecordConstants.DBZ_POSITION, position))
            .append(CommonConstants.COMMA)
            .append(getField(DebeziumRecordConstants.DBZ_GTID, gtid))
            .append(BR_CLOSE);

    return builder.toString();
  }

  private String getField(String name, String value) {
    // A null, empty or whitespace-only value becomes "", so the output never contains the text
    // null.
    if (StringUtils.isBlank(value)) {
      value = CommonConstants.EMPTY;
    }

    return new StringBuilder(DQ).append(name).append(DQ).append(CommonConstants.COLON).append(DQ)
        .append(value).append(DQ).toString();
  }

  /**
   * Returns "" until a timestamp has been set.
   */
  public String getTimestamp() {
    if (timestamp == null) {
      return CommonConstants.EMPTY;
    }

    return timestamp.toString();
  }
}
