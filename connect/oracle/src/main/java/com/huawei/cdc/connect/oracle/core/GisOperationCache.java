/*
 * Passes GisOperationRecord objects from GISReader's thread to a consumer through a blocking queue
 * that is unbounded by default.
 */
package com.huawei.cdc.connect.oracle.core;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;

public class GisOperationCache
{
  private final LinkedBlockingQueue<GisOperationRecord> queue;

  public GisOperationCache()
  {
    this(Integer.MAX_VALUE);
  }

  public GisOperationCache(int capacity)
  {
    queue = new LinkedBlockingQueue<>(capacity);
  }

  public void addRecord(ResultSet resultSet)
      throws InterruptedException, SQLException
  {

    GisOperationRecord dataRecord = new GisOperationRecord(resultSet);

    // Blocks while the queue is full.
    queue.put(dataRecord);

  }

  public GisOperationRecord getRecord() throws InterruptedException
  {
    // Blocks until a record is available.
    return queue.take();
  }

  public int getSize()
  {
    return queue.size();
  }
}
