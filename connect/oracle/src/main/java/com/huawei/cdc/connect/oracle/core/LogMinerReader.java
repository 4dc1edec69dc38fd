/*
 * Runs one mining query on a background thread that the constructor starts, passing each row to an
 * OperationRecordCache, which joins continuation rows. The query runs only once. The thread ends
 * when the rows run out, when stop() is called, or after an exception is logged. stop() sets the
 * flag, cancels the query, closes the result set and waits for the thread.
 */
package com.huawei.cdc.connect.oracle.core;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogMinerReader
{
  static final Logger log = LoggerFactory.getLogger(LogMinerReader.class);
  OperationRecordCache operationCache;
  PreparedStatement preparedStatement;
  ResultSet resultSet;
  Thread readerThread;
  volatile boolean stop = false;

  public LogMinerReader(PreparedStatement preparedStatement,
      OperationRecordCache operationCache) throws SQLException
  {
    this.preparedStatement = preparedStatement;
    this.operationCache = operationCache;

    process();

  }

  private void process()
  {

    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          resultSet = preparedStatement.executeQuery();
          // The flag is checked before each row, so after stop() the loop ends once the current
          // addRecord returns; addRecord blocks while a bounded cache is full.
          while (!stop && resultSet.next())
          {
            operationCache.addRecord(resultSet);
            log.debug(
                "Size of queue is " + operationCache.getSize());
          }
        }
        catch (Exception e)
        {
          log.error("Error at logminer reader.", e);
        }
      }
    };

    readerThread = new Thread(runnable);
    readerThread.start();

  }

  public void stop() throws Exception
  {
    this.stop = true;
    preparedStatement.cancel();
    if (resultSet != null)
    {
      resultSet.close();
    }
    readerThread.join();
  }

}
