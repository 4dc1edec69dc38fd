package com.huawei.cdc.connect.oracle.core;

import com.huawei.cdc.connect.oracle.config.ConnectorConfig;
import com.huawei.cdc.connect.oracle.logminer.util.LogMinerUtil;
import com.huawei.cdc.connect.oracle.logminer.util.OracleUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs repeated LogMiner sessions over consecutive SCN windows, using a connection of its own.
 * After an error the reader opens a new connection and mines the failed window again.
 */
public class LogMinerReaderDML
{
  static final Logger log = LoggerFactory.getLogger(LogMinerReaderDML.class);
  OperationRecordCache operationCache;
  volatile PreparedStatement preparedStatement;
  volatile ResultSet resultSet;
  Thread readerThread;
  long startScn;
  long endScn;
  ConnectorConfig config;
  volatile boolean stop = false;

  public LogMinerReaderDML(
      OperationRecordCache operationCache, long startScn, ConnectorConfig config)
      throws SQLException
  {
    this.operationCache = operationCache;
    // Lower bound of the first window.
    this.startScn = startScn;
    this.config = config;

    process();
  }

  private void process()
  {
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        while (!stop)
        {
          try (Connection conn = OracleUtil.getConnection(config))
          {
            while (!stop)
            {
              // The upper bound is the current SCN at the start of each round.
              endScn = LogMinerUtil.getCurrentScn(conn);

              LogMinerUtil.startLogMiner(conn, config, startScn, endScn).close();

              // The last round's statement stays open until here, so a stop() between rounds cancels
              // an open statement; closing it also closes its result set.
              if (preparedStatement != null)
              {
                preparedStatement.close();
              }
              preparedStatement = LogMinerUtil.selectLogMinerContentDML(conn,
                  config,  startScn, endScn);

              resultSet = preparedStatement.executeQuery();
              while (resultSet.next())
              {
                operationCache.addRecord(resultSet);
                log.debug("Size of queue is " + operationCache.getSize());
              }

              // The next round resumes from this round's end, e.g. window 100–250 is followed by 250
              // up to the new current SCN.
              startScn = endScn;

              if (conn != null)
              {
                LogMinerUtil.endLogMiner(conn);
              }

              // Skips the pause once stop is set, so shutdown is not delayed by a sleep.
              if (!stop)
              {
                pauseBetweenMiningSessions();
              }
            }
          }
          catch (Exception e)
          {
            log.error("Error at logminer DML reader.", e);
            // The next round starts over from the same SCN on a new connection, unless stopped.
            if (!stop)
            {
              pauseBetweenMiningSessions();
            }
          }
        }
      }
    };

    readerThread = new Thread(runnable);
    readerThread.start();
  }

  private void pauseBetweenMiningSessions()
  {
    try
    {
      // The delay is in seconds: 5 gives 5000 ms. An interruption is only logged, and the loop
      // carries on.
      Thread.sleep(this.config.getDbFetchDelay() * 1000);
    }
    catch (InterruptedException e)
    {
      log.warn(
          "pauseBetweenMiningSessions sleep interrupted.", e.getMessage());
    }
  }

  public void stop() throws Exception
  {
    this.stop = true;
    // Still null if stop is called before the first round prepares a statement.
    if (preparedStatement != null)
    {
      preparedStatement.cancel();
      preparedStatement.close();
    }
    if (resultSet != null)
    {
      resultSet.close();
    }
    log.info("LogMinerReaderDML stopped");
    readerThread.join();
  }

}
