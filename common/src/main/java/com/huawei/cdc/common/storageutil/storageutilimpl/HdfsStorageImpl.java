/*
 * Writes byte and string payloads as files on HDFS for the StorageUtil contract, with optional
 * Kerberos login. Calls must come in order: initialize stores the auth settings, and getClient
 * turns them into a PrivilegedExecutor and a FileSystem. Only after that can write or writeString
 * run, because both use fs and executor. Each write opens a new file with fs.create, retrying on
 * NoRouteToHostException, then runs the write and close as a PrivilegedExceptionAction handed to
 * the executor. delete only clears the executor, so a later write needs getClient again.
 */
package com.huawei.cdc.common.storageutil.storageutilimpl;

import com.huawei.cdc.common.auth.hdfs.AuthUtil;
import com.huawei.cdc.common.auth.hdfs.HAClusterUtil;
import com.huawei.cdc.common.auth.hdfs.PrivilegedExecutor;
import com.huawei.cdc.common.storageutil.StorageUtil;
import com.huawei.cdc.common.util.SinkWriterUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  These class is to provide writing lob and string data into HDFS storage.
 */
public class HdfsStorageImpl implements StorageUtil {
  private static final Logger log = LoggerFactory.getLogger(HdfsStorageImpl.class);

  /**
   * Set by getClient and reset to null by delete; executeAction dereferences it, so every write
   * needs getClient first.
   */
  private PrivilegedExecutor executor;
  /**
   * Shared by both writer factories; stays null until getClient reaches FileSystem.get
   * successfully.
   */
  private FileSystem fs = null;
  private String principal;
  private String keytabFile;
  private String authType;

  @Override
  public void initialize(Map<String, String> hdfsProps) {
    // Only reads the three auth keys and connects to nothing. A missing auth.type gives null,
    // which getClient treats as non-Kerberos because the literal is the receiver of
    // equalsIgnoreCase.
    this.principal = hdfsProps.get("auth.principal");
    this.keytabFile = hdfsProps.get("auth.keytabFile");
    this.authType = hdfsProps.get("auth.type");
  }

  @Override
  public void getClient() {
    boolean isKerberosEnabled = "kerberos".equalsIgnoreCase(authType);
    Configuration conf = HAClusterUtil.getConf(isKerberosEnabled);
    try {
      executor = AuthUtil.getAuthenticator(
              principal, keytabFile, "kerberos".equalsIgnoreCase(authType));
    } catch (IOException e) {
      // Only messages containing Auth Error get the extra log line; every IOException from the
      // authenticator still ends setup with a ConnectException.
      if (e.getMessage().contains("Auth Error")) {
        log.error(
                "Error while Authenticating Kerberos Credentials.  Failed with error: " + e.toString());
      }
      throw new ConnectException("Kerberos Authentication Failed " + e);
    }
    try {
      // A failure here is logged and then ends setup with ConnectException.
      fs = FileSystem.get(conf);
    } catch (IOException e) {
      log.error("error connecting to hdfs filesystem " + e.getMessage());
      throw new ConnectException("Error connecting to hdfs filesystem", e);
    }
  }

  @Override
  public void write(Map<String, String> props, byte[] data) {
    String fileName = props.get("objectkey");
    // The lob file name is the objectkey with .csv appended, so objectkey abc writes abc.csv;
    // writeString uses the key unchanged.
    fileName = fileName + ".csv";
    BufferedOutputStream writer = null;
    log.info("Writing lob data to file {}", fileName);
    try {
      // Opening the stream happens outside the executor; only the write and close in writeByteData
      // go through executeAction.
      writer = getBlobWriter(fileName);
      writeByteData(writer, data);
    } catch (Exception e) {
      log.error("Error while writing data", e.getMessage());
      throw new ConnectException("Hdfs Lob Upload Error: ", e);
    } finally {
      // Covers the case where the stream was opened but the privileged write threw before reaching
      // its own close.
      if (null != writer) {
        try {
          writer.close();
        } catch (IOException e) {
          log.error("Error initializing or closing resources", e.getMessage());
        }
      }
    }
    log.info("Completed writing lob data to file {}", fileName);
  }

  @Override
  public void writeString(Map<String, String> props, String data) {
    String fileName = props.get("objectkey");
    BufferedWriter writer = null;
    log.info("Writing string data to file {}", fileName);
    try {
      writer = getStringWriter(fileName);
      writeStringData(writer, data);
    } catch (Exception e) {
      log.error("Error while writing data", e.getMessage());
      throw new ConnectException("Hdfs string data Upload Error: ", e);
    } finally {
      if (null != writer) {
        try {
          writer.close();
        } catch (IOException e) {
          log.error("Error initializing or closing resources", e.getMessage());
        }
      }
    }
    log.info("Completed writing string data to file {}", fileName);
  }

  private void writeByteData(BufferedOutputStream writer, final byte[] data) {
    // Write and close run together inside the action, so the close, which flushes the buffered
    // bytes to the HDFS stream, also goes through the executor.
    PrivilegedExceptionAction<Void> action = () -> {
      try {
        writer.write(data);
        writer.close();
        return null;
      } catch (IOException e) {
        log.error("Writing lob data failed with following exception", e);
        throw e;
      }
    };
    executeAction(action);
  }

  private void writeStringData(BufferedWriter writer, final String data) {
    PrivilegedExceptionAction<Void> action = () -> {
      try {
        // A newline is appended, so the payload ab is stored as ab plus one line break; the
        // 10240-char buffer reaches HDFS when close flushes it.
        writer.write(data + "\n");
        writer.close();
        return null;
      } catch (IOException e) {
        log.error("Writing string data failed with following exception", e);
        throw e;
      }
    };
    executeAction(action);
  }

  private BufferedOutputStream getBlobWriter(String fileName) {
    int retryCount = 0;
    BufferedOutputStream writer = null;
    while (true) {
      try {
        writer = new BufferedOutputStream(new DataOutputStream(fs.create(new Path(fileName))));
        return writer;
      } catch (IOException e) {
        // Only IOExceptions whose message mentions NoRouteToHostException are retried, at most
        // three times and with no pause. Failures on attempts one to three raise retryCount to 1,
        // 2 and 3 and loop; a fourth failure makes it 4 and throws. Any other IOException throws
        // at once.
        if (e.getMessage() != null && e.getMessage().contains("NoRouteToHostException")
          && ++retryCount <= 3) {

          log.error(
            "Error while creating fileStream. With error: "
              + e.getMessage()
              + ". Retrying Again");
        } else {
          throw new ConnectException("Error while opening File stream", e);
        }
      }
    }
  }

  private BufferedWriter getStringWriter(String fileName) {
    int retryCount = 0;
    BufferedWriter writer = null;
    while (true) {
      try {
        // Same retry rule as getBlobWriter; the text is encoded as UTF-8.
        writer = new BufferedWriter(new OutputStreamWriter(fs.create(new Path(fileName)),
          StandardCharsets.UTF_8), 10240);
        return writer;
      } catch (IOException e) {
        if (e.getMessage() != null && e.getMessage().contains("NoRouteToHostException")
            && ++retryCount <= 3) {

          log.error(
              "Error while creating fileStream. With error: "
                  + e.getMessage()
                  + ". Retrying Again");
        } else {
          throw new ConnectException("Error while opening File stream", e);
        }
      }
    }
  }

  /**
   * Loops until execute returns. Each failure bumps the count passed to
   * SinkWriterUtils.logConnectionError together with the limit 3, and the loop ends only on
   * success or when that call throws.
   */
  private void executeAction(PrivilegedExceptionAction<Void> action) {
    int retryCount = 0;
    while (true) {
      try {
        executor.execute(action);
        break;
      } catch (Exception e) {
        SinkWriterUtils.logConnectionError(e, log, ++retryCount, 3);
      }
    }
  }

  @Override
  public void delete(Map<String, String> props) {
    // Only drops the executor reference; the props are not read and no file is touched, so writes
    // after this need getClient to set the executor again.
    executor = null;
  }
}
