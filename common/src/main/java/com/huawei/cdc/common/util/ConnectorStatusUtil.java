package com.huawei.cdc.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Utility to fetch status of connector. */
public final class ConnectorStatusUtil {

  /**
   * Map to store connector status. Key - Connector Name. A connector missing from the map is
   * treated as stopped.
   */
  public static final Map<String, Boolean> CONNECTOR_STATUS_MAP = new ConcurrentHashMap<>();

  /**
   * Map to store connector schema creation status. Key - Connector Name, Value - schema creation
   * status
   */
  public static final Map<String, String> SCHEMA_CREATION_STATUS = new ConcurrentHashMap<>();

  /** To store status of connector. */
  public static void putData(String connectorName, boolean status) {
    // Only the presence of the key matters. An entry stored with false still counts as not stopped
    // in isConnectorStop.
    CONNECTOR_STATUS_MAP.put(connectorName, status);
  }

  /** To remove connector stop status. */
  public static void removeData(String connectorName) {
    CONNECTOR_STATUS_MAP.remove(connectorName);
  }

  /** To check if connector is already stopped. */
  public static boolean isConnectorStop(String connectorName) {
    return !CONNECTOR_STATUS_MAP.containsKey(connectorName);
  }

  /** To fetch status for each connector. */
  public static Map<String, Boolean> getConnectorStopStatusMap() {
    // Returns the live shared map, so changes made through it affect every caller.
    return CONNECTOR_STATUS_MAP;
  }
}
