/*
 * Turns a CDC MySQL task's settings into the property map of a Debezium MySQL connector, and
 * parses comma-separated table lists. getDebeziumTaskProps first lays down fixed defaults. It then
 * derives a server name from the connector name, the current time and the task id, and hashes that
 * name into a numeric server id. Next it copies the connection settings under Debezium keys and
 * picks an include or exclude table list. It applies "dbz."-prefixed overrides last so they win.
 * The copied connection keys are removed from the caller's map.
 */
package com.huawei.cdc.connect.mysql.config;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ConfigUtil {

  /**
   * Get debezium config from cdc config.
   *
   * @param cdcMysqlTaskProps - CDC Task properties for Debezium
   * @return debezium config
   */
  public static Map<String, String> getDebeziumTaskProps(Map<String, String> cdcMysqlTaskProps) {
    Map<String, String> debeziumProperties = new HashMap<>();
    setDefaultDebeziumProperties(debeziumProperties);
    debeziumProperties.put("database.server.name", getDatabaseServerName(cdcMysqlTaskProps));
    // Must follow the put of the server name, since the id is hashed from it; the name holds the
    // current time, so the id differs on each call.
    debeziumProperties.put("database.server.id", getDatabaseServerId(
        debeziumProperties.get("database.server.name")));
    debeziumProperties.put("database.history.kafka.topic",
        debeziumProperties.get("database.server.name") + "-int-topic");
    putDebeziumTaskProperty("database.hostname", "host", debeziumProperties, cdcMysqlTaskProps);
    putDebeziumTaskProperty("database.port", "port", debeziumProperties, cdcMysqlTaskProps);
    putDebeziumTaskProperty("database.user", "user", debeziumProperties, cdcMysqlTaskProps);
    putDebeziumTaskProperty("database.password", "password", debeziumProperties,
        cdcMysqlTaskProps);
    putDebeziumTaskProperty("database.include.list", "schema", debeziumProperties,
        cdcMysqlTaskProps);
    debeziumProperties.put("database.history.kafka.bootstrap.servers",
        CommonConfiguration.BOOTSTRAP_SERVERS);
    //With DDL enabled, all tables except the excluded ones are monitored; otherwise only the
    //configured tables
    if ("true".equals(cdcMysqlTaskProps.get("enable.ddl"))) {
      // Only the exact string "true" takes this branch; a blank or absent exclude.tables leaves
      // table.exclude.list unset.
      if (StringUtils.isNotBlank(cdcMysqlTaskProps.get("exclude.tables"))) {
        debeziumProperties.put("table.exclude.list", cdcMysqlTaskProps.get("exclude.tables"));
      }
    } else {
      // Stores null when tables is absent from the task map.
      debeziumProperties.put("table.include.list", cdcMysqlTaskProps.get("tables"));
    }
    putOverrideProperties(debeziumProperties, cdcMysqlTaskProps);
    return debeziumProperties;
  }

  /**
   * Get database server prefix from connector name.
   *
   * @param connectorName - Connector name
   * @return String
   */
  public static String getDatabaseServerNamePrefix(String connectorName) {
    StringBuilder databaseNameBuilder = new StringBuilder();
    for (char c: connectorName.toCharArray()) {
      // Keeps only ASCII letters and digits by cutting ':' through '@' and '[' through '`' out of
      // the range '0' to 'z'; "my-conn_1" becomes "myconn1".
      if (c >= '0' && (c < ':' || c > '@') && (c <= 'Z' || c > '`') && c <= 'z') {
        databaseNameBuilder.append(c);
      }
    }
    return databaseNameBuilder.toString();
  }

  private static String getTimestampString() {
    Timestamp time = new Timestamp(System.currentTimeMillis());
    StringBuilder timestampBuilder = new StringBuilder();
    // Keeps the digits of the local-time Timestamp text; its fraction drops trailing zeros, so the
    // length of the result varies between calls.
    for (char c: time.toString().toCharArray()) {
      if (c >= '0' && c <= '9') {
        timestampBuilder.append(c);
      }
    }
    return timestampBuilder.toString();
  }

  private static String getDatabaseServerName(Map<String, String> cdcMysqlTaskProps) {
    String connectorName = cdcMysqlTaskProps.get("name");
    return getDatabaseServerNamePrefix(connectorName) + getTimestampString()
        + cdcMysqlTaskProps.get("internal.task.id");
  }

  private static String getDatabaseServerId(String serverName) {
    int id = 0;
    // An int hash that wraps on overflow and may go negative; index 0 multiplies its character
    // away. For "ab": add 98, add 98<<10 to get 100450, then XOR with 100450>>6 (1569) to get
    // 101955.
    for (int i = 0; i < serverName.length(); i++) {
      id += serverName.charAt(i) * i;
      id += id << 10;
      id ^= id >> 6;
    }
    return String.valueOf(id);
  }

  private static void setDefaultDebeziumProperties(Map<String, String> debeziumProperties) {
    debeziumProperties.put("snapshot.mode", "initial");
    debeziumProperties.put("include.schema.changes", "true");
    debeziumProperties.put("decimal.handling.mode", "precise");
    debeziumProperties.put("time.precision.mode", "connect");
    debeziumProperties.put("tombstones.on.delete", "false");
  }

  private static void putDebeziumTaskProperty(String debeziumProperty, String cdcProperty,
      Map<String, String> debeziumProperties, Map<String, String> cdcMysqlTaskProps) {
    // An absent key is stored as null; the removal then changes the caller's map.
    debeziumProperties.put(debeziumProperty, cdcMysqlTaskProps.get(cdcProperty));
    cdcMysqlTaskProps.remove(cdcProperty);
  }

  private static void putOverrideProperties(Map<String, String> debeziumProperties,
      Map<String, String> cdcMysqlTaskProps) {
    // Strips the prefix, so dbz.snapshot.mode replaces the default snapshot.mode.
    cdcMysqlTaskProps
        .keySet()
        .stream()
        .filter(s -> s.startsWith("dbz."))
        .forEach(s -> {
          String s1 = debeziumProperties.put(s.substring("dbz.".length()),
              cdcMysqlTaskProps.get(s));
        });
  }

  public static Set<String> getTablesProcessing(String table) {
    Set<String> tables = new HashSet();
    if (StringUtils.isNotBlank(table)) {
      Arrays.stream(table.split(",")).forEach(s -> {
        if (StringUtils.isNotBlank(s)) {
          // "db.t1,t2,a.b.c" yields t1, t2 and b.c: text up to the first dot goes, parts stay
          // untrimmed, blank parts are skipped and duplicates collapse.
          tables.add(s.substring(s.indexOf(".") + 1));
        }
      });
    }
    return tables;
  }

}
