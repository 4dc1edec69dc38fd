/*
 * Polls for GIS change rows on a background thread that the constructor starts, passing each row
 * to a GisOperationCache. Each query binds the last seen ID as its first parameter. An empty
 * result makes the thread sleep for GIS_POLLING_INTERVAL milliseconds before it queries again.
 * stop() sets the volatile flag, cancels the running query, closes the result set and waits for
 * the thread to end.
 */
package com.huawei.cdc.connect.oracle.core;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GISReader
{
  static final Logger log = LoggerFactory.getLogger(GISReader.class);
  GisOperationCache operationCache;
  PreparedStatement preparedStatement;
  ResultSet resultSet;
  Thread readerThread;
  int gisPollingInterval;
  volatile boolean stop = false;

  public GISReader(PreparedStatement preparedStatement,
      GisOperationCache operationCache) throws SQLException
  {
    this.preparedStatement = preparedStatement;
    this.operationCache = operationCache;
    // The configured value is parsed as an int, so a non-numeric value throws from the constructor
    // before the thread starts.
    this.gisPollingInterval = Integer
        .valueOf(CommonConfiguration.GIS_POLLING_INTERVAL);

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
          int lastProcessedId = 0;
          while (!stop)
          {
            preparedStatement.setInt(1, lastProcessedId);
            resultSet = preparedStatement.executeQuery();
            // if resultSet is empty then sleep for some time and continue
            if (!resultSet.isBeforeFirst())
            {
              Thread.sleep(gisPollingInterval);
              continue;
            }
            while (resultSet.next())
            {
              operationCache.addRecord(resultSet);
              // Tracks the last row's ID; for rows with IDs 5, 6 and 7 the next query binds 7.
              lastProcessedId = resultSet.getInt("ID");
            }
          }
        }
        catch (Exception e)
        {
          log.error("Error at gis reader " + e.getMessage());
        }
      }
    };
    this.readerThread = new Thread(runnable);
    this.readerThread.start();
  }

  public void stop() throws Exception
  {
    this.stop = true;
    preparedStatement.cancel();
    if (resultSet != null)
    {
      resultSet.close();
    }
    this.readerThread.join();
  }

}
