/*
 * Turns change rows into DatabaseOperationRecord objects and hands them to a consumer through a
 * blocking queue. Rows with CSF set are held in a single stash that collects their SQL_REDO text
 * until a row without CSF completes the statement, and the finished record is then numbered and
 * queued. isEnd tells a consumer the source looks idle by checking the queue again after a wait.
 */
package com.huawei.cdc.connect.oracle.core;

import com.huawei.cdc.connect.oracle.config.ConnectorConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.LinkedBlockingQueue;

public class OperationRecordCache
{
  /**
   * Milliseconds that isEnd sleeps; the config constructor replaces it with getDbDelay().
   */
  private int dbWaitTime = 1000;

  /**
   * Starts at 1, so the first numbered record gets id 1.
   */
  private int currentId = 1;

  /**
   * Ids wrap: the id after 999_999 is 0, then 1.
   */
  private static final int MOD_WITH = 1_000_000;
  private final LinkedBlockingQueue<DatabaseOperationRecord> queue;

  /**
   * The record being assembled from CSF rows, or null when none is pending.
   */
  private DatabaseOperationRecord stash = null;

  public OperationRecordCache(ConnectorConfig config)
  {
    this();
    this.dbWaitTime = config.getDbDelay();
  }

  public OperationRecordCache()
  {
    this(Integer.MAX_VALUE);
  }

  public OperationRecordCache(int capacity)
  {
    queue = new LinkedBlockingQueue<>(capacity);
  }

  /**
   * Rows (CSF true, "INSERT INTO t "), (true, "VALUES ") and (false, "(1)") give one queued record
   * with SQL "INSERT INTO t VALUES (1)" and the id taken when the first row arrived. Operation 24
   * rows are queued at once, never numbered and leave a pending stash untouched.
   */
  public void addRecord(ResultSet resultSet)
      throws InterruptedException, SQLException
  {
    if (isLongRawData(resultSet))
    {
      DatabaseOperationRecord dataRecord = new DatabaseOperationRecord(resultSet);

      dataRecord.build();
      queue.put(dataRecord);
    }
    else if (isCsf(resultSet))
    {
      if (stash == null)
      {
        stash = new DatabaseOperationRecord(resultSet);
        setId();
      }
      else
      {
        stash.appendSQL(getSql(resultSet));
        stash.setCsf(isCsf(resultSet));
      }
    }
    else
    {
      DatabaseOperationRecord dataRecord;
      if (stash == null)
      {
        dataRecord = new DatabaseOperationRecord(resultSet);
        setId(dataRecord);
      }
      else
      {
        stash.appendSQL(getSql(resultSet));
        // This row's CSF is false here, so the finished record reports CSF false.
        stash.setCsf(isCsf(resultSet));
        dataRecord = stash;
        stash = null;
      }

      dataRecord.build();
      queue.put(dataRecord);
    }
  }

  private boolean isLongRawData(ResultSet resultSet) throws SQLException
  {
    return 24 == resultSet
        .getInt("OPERATION_CODE");
  }

  private boolean isCsf(ResultSet resultSet) throws SQLException
  {
    return resultSet.getBoolean("CSF");
  }

  private String getSql(ResultSet resultSet) throws SQLException
  {
    return resultSet.getString("SQL_REDO");
  }

  private void setId(DatabaseOperationRecord dataRecord)
  {
    dataRecord.setId(currentId % MOD_WITH);
    currentId = (currentId + 1) % MOD_WITH;
  }

  private void setId()
  {
    setId(stash);
  }

  public boolean isEmpty()
  {
    return queue.isEmpty();
  }

  /**
   * Returns false at once when records are waiting; otherwise it sleeps dbWaitTime and returns
   * true only if the queue is still empty, so one call can block for that long.
   */
  public boolean isEnd() throws InterruptedException
  {
    if (!isEmpty())
    {
      return false;
    }

    Thread.sleep(dbWaitTime);

    if (!isEmpty())
    {
      return false;
    }

    return true;
  }

  public DatabaseOperationRecord getRecord() throws InterruptedException
  {
    return queue.take();
  }

  // keep the record in the queue
  public DatabaseOperationRecord peekRecord()
  {
    // Returns null when the queue is empty, without blocking.
    return queue.peek();
  }

  public int getSize()
  {
    return queue.size();
  }
}
