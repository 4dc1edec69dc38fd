package com.huawei.cdc.common.lob;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ArrayUtils;

/**
 * LOBDATA contains the LOB data
 * 
 *
 */
public class LobData {
  // LobData contains the key value pair of columname and the bytes
  private final Map<String, List<Byte>> lobData = new HashMap<>();

  public LobData() {
    super();
  }

  /**
   * Removes the data of all columns
   */
  public void clear() {
    // Removing every key through the live key view empties the whole map.
    lobData.keySet().removeAll(lobData.keySet());
  }

  /**
   * Utility method to push the data in the map
   * 
   * @param column
   * @param data
   */
  public void push(String column, Byte[] data) {
    // Later chunks for the same column are appended after earlier ones, so arrival order becomes
    // byte order.
    if (lobData.containsKey(column)) {
      List<Byte> current = lobData.get(column);
      current.addAll(Arrays.asList(data));
    } else {
      // Copied into a LinkedList because the Arrays.asList view is fixed-size, and the addAll
      // above would fail on it.
      lobData.put(column, new LinkedList<>(Arrays.asList(data)));
    }
  }

  /**
   * Get the total size of the data of all lob columns
   * 
   * @return
   */
  public int getLobDataSize() {
    // AtomicInteger only because the lambda cannot change a local int; the sum counts bytes over
    // all columns.
    AtomicInteger size = new AtomicInteger(0);
    lobData.keySet().forEach(d -> size.addAndGet(lobData.get(d).size()));
    return size.get();
  }

  /**
   * Push the data into the LobData Map. Character LOBs are taken as they are,
   * all other types are decoded from hex.
   * 
   * @param column
   * @param data
   * @param lobType
   * 
   */
  public void push(String column, String data, String lobType) {
    Byte[] bytes;
    if (LobSchema.BLOB_TYPE.equals(lobType) || LobSchema.LONG_RAW_TYPE.equals(lobType)) {
      bytes = LobUtils.getBytes(data);
    } else if (LobSchema.CLOB_TYPE.equals(lobType) || LobSchema.NCLOB_TYPE.equals(lobType)) {
      // Character LOBs are encoded with the platform default charset; a null or unknown lobType
      // falls through to hex decoding below.
      bytes = ArrayUtils.toObject(data.getBytes());
    } else {
      bytes = LobUtils.getBytes(data);
    }
    push(column, bytes);
  }

  /**
   * get the byte for the specified column name
   * 
   * @param column
   * @return
   */
  public List<Byte> get(String column) {
    // Returns the live list, or null if the column was never pushed.
    return lobData.get(column);
  }

  /**
   * return the columns with lob data
   * 
   * @return
   */
  public Set<String> getLobColumnsWithData() {
    return lobData.keySet();
  }
}
