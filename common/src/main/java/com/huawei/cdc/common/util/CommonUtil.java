/*
 * Groups unrelated static helpers that share nothing but the logger. They cover null-safe lists,
 * locating the Spark application jars under CDC_HOME, truncating epoch milliseconds to whole
 * seconds, decoding Kafka Connect decimal structs, and stripping comments and backticks from SQL.
 * One helper pushes an auto-schema status to every configured Connect server in the background.
 */
package com.huawei.cdc.common.util;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtil {
  private static final Logger LOG =
      LoggerFactory.getLogger(CommonUtil.class);

  /**
   * Returns the shared immutable empty list for null, so callers can iterate the result but must
   * not add to it.
   */
  public static <T> List<T> safe(List<T> other) {
    return other == null ? Collections.emptyList() : other;
  }

  /**
   * Has four outcomes: the path of the single matching jar, MISSING when none matches, MULTIPLE
   * when several do, or null when listFiles returns null, as it does for an absent or unreadable
   * folder. Callers must check for the two marker strings before using the value as a path.
   */
  public static String getSparkAppJar() {
    String folder =
        System.getenv("CDC_HOME")
            + "/"
            + "service"
            + "/"
            + "share"
            + "/"
            + "cdl_libs"
            + "/";
    File dir = new File(folder);
    final FileFilter fileFilter =
        new WildcardFileFilter("cdl-sparkapp-hudi-*.jar");
    final File[] files = dir.listFiles(fileFilter);

    if (files != null) {
      if (files.length < 1) {
        LOG.warn("Could not find cdl-sparkapp-hudi Jar in " + folder);
        return "MISSING";
      }

      if (files.length > 1) {
        LOG.warn("Multiple cdl-sparkapp-hudi Jar(s) are present in " + folder);
        return "MULTIPLE";
      }
      return files[0].getPath();
    }
    return null;
  }

  /**
   * Same lookup and return rules as getSparkAppJar, applied to the repair jar pattern.
   */
  public static String getSparkRepairAppJar() {
    String folder =
      System.getenv("CDC_HOME")
        + "/"
        + "service"
        + "/"
        + "share"
        + "/"
        + "cdl_libs"
        + "/";
    File dir = new File(folder);
    final FileFilter fileFilter =
      new WildcardFileFilter("cdl-repairsparkapp-hudi-*.jar");
    final File[] files = dir.listFiles(fileFilter);

    if (files != null) {
      if (files.length < 1) {
        LOG.warn(
          "Could not find cdl-sparkrepairapp-hudi Jar in " + folder);
        return "MISSING";
      }

      if (files.length > 1) {
        LOG.warn(
          "Multiple cdl-sparkrepairapp-hudi Jar(s) are present in " + folder);
        return "MULTIPLE";
      }
      return files[0].getPath();
    }
    return null;
  }

  /**
   * Formatting drops the milliseconds, and parsing the text back gives the start of that second,
   * so 1234 becomes the string 1000 and 59999 becomes 59000. If parsing fails, the original
   * timestamp is returned unchanged.
   */
  public static String convertTimestampToSystemDate(long timestamp) {
    Date date = new Date(timestamp);
    // Specify the date format
    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    // Format and parse in UTC
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Format the date to a string
    String formattedDateString = format.format(date);
    try {
      // Parse the formatted string back to a date, dropping the milliseconds.
      date = format.parse(formattedDateString);
    } catch (ParseException e) {
      LOG.error("Unable to parse timestamp to date. {}", e.getMessage());
    }
    return String.valueOf(date.getTime());
  }

  public static BigDecimal decodeEncodedNumericOrDecimalValues(
      Struct data, Field field) {
    // The field holds a struct with an int32 scale and a bytes value. The bytes are read as a
    // big-endian two's-complement unscaled integer, so bytes 0x04 0xD2 with scale 2 give 1234
    // scaled to 12.34; a null struct gives null.
    Struct scaleValue = data.getStruct(field.name());
    if (scaleValue == null) {
      return null;
    }
    int scale = scaleValue.getInt32("scale");
    byte[] encodedValue = scaleValue.getBytes("value");

    return new BigDecimal(new BigInteger(encodedValue), scale);
  }

  public static String processSql(String originalSql) {
    // Remove backticks
    originalSql = originalSql.replace("`", "");
    // Remove comments, keeping double-quoted strings
    String commentRegularExpression = "//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/";
    // The (?s) flag takes effect from its position onward, so only block comments span lines,
    // while "//" comments stop at the line end. A quoted string is put back as it was. The
    // replacement of a comment is a space so that neighbouring tokens do not merge.
    originalSql = Pattern.compile(commentRegularExpression).matcher(originalSql)
        .replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : " ");
    // Remove leading and trailing whitespaces
    return originalSql.trim();
  }

  /**
   * Returns immediately, while the PUTs run on CompletableFuture's default pool, one server after
   * another from the comma-separated CDL_CONNECT_SERVERS, each with its own client. Failures are
   * only logged and the response status is not read, so the caller never learns whether any server
   * took the status. The status text is placed into the JSON body as is.
   */
  public static void updateSchemaAutoCreationStatus(String connectorName, String status) {
    final String url = "/api/v1/cdl/connectors/" + connectorName
      + "/" + "auto_schema/status";
    final String[] connectServers = CommonConfiguration.CDL_CONNECT_SERVERS.split(",");
    CompletableFuture.runAsync(() -> {
      for (final String server : connectServers) {
        Client client = ClientBuilder.newClient();
        try {
          Response response = client
              .target("http://" + server).path(url).request().
              put(Entity.json("{\"status\":\"" + status + "\"}"));
          response.close();
        } catch (Exception e) {
          // The warning prints each server entry only up to its first colon, which is the host of
          // a host:port entry.
          LOG.warn("Could not update the Auto Schema Creation Status for"
              + " connector {} on server {} due to {}.Please check if Connect Worker is up",
              connectorName, server.substring(0, server.indexOf(":")), e.getMessage());
        } finally {
          client.close();
        }
      }
    });
  }
}
