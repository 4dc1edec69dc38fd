/*
 * Keeps process-wide task state in static maps, keyed by strings built from two names joined with
 * a tilde. The state covers the last identifier and the last successful identifier with their
 * times, one-shot restart times and restart identifiers, table lists, restart statuses and
 * processed record counts. putRestartTime and putRestartIdentifier write restart requests and also
 * set the matching status to NEW. The getRestart methods consume those requests by removing the
 * entry, so each request is seen once. A status key matches between put and get only when the same
 * two names and the same identifier or time pair are passed.
 */
package com.huawei.cdc.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Process-wide static cache of per-task restart and progress state. Most keys are
 * connectorName~scnKey; restart status keys append #identifier or #start~end. All maps are
 * synchronized HashMaps shared by every caller.
 */
public class SourceTaskInfoCache {

    /**
     * Values are identifier~time strings, and a blank time is stored as the literal text null.
     */
    private static final Map<String, String> TASK_SCN_MAP_IDENTIFIER = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> TASK_SUCCESSFUL_SCN_MAP_IDENTIFIER = Collections.synchronizedMap(new HashMap<>());
    /**
     * An entry here is removed by the first getRestartSCN call that finds it.
     */
    private static final Map<String, Long> TASK_SCN_RESTART_MAP = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> TASK_SCN_RESTART_MAP_JSON = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> TASK_TIME_RESTART_MAP = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> TASK_TABLE_MAP = Collections.synchronizedMap(new HashMap<>());
    private static final Map<String, String> RESTART_TASK_STATUS = Collections.synchronizedMap(new HashMap<>());

    /**
     * Each set overwrites the stored count rather than adding to it.
     */
    private static final Map<String, Long> PROCESSED_RECORD_COUNT = Collections.synchronizedMap(new HashMap<>());

    public static void setProcessedRecordCount(String xid, String sid, long records) {
        PROCESSED_RECORD_COUNT.put(xid + "~" + sid, records);
    }

    public static long getProcessedRecordCount(String xid, String sid) {
        // An unknown key yields 0 rather than null.
        return PROCESSED_RECORD_COUNT.getOrDefault(xid + "~" + sid, 0L);
    }

    public static String getRestartStatusIdentifier(String xid, String sid, String identifier) {
        return RESTART_TASK_STATUS.get(xid + "~" + sid + "#" + identifier);
    }

    public static void setRestartStatusIdentifier(String xid, String sid, String identifier, String status) {
        RESTART_TASK_STATUS.put(xid + "~" + sid + "#" + identifier, status);
    }

    public static String getRestartStatus(String xid, String sid, String startTime, String endTime) {
        return RESTART_TASK_STATUS.get(xid + "~" + sid + "#" + startTime + "~" + endTime);
    }

    public static void setRestartStatus(String xid, String sid, String startTime, String endTime, String status) {
        RESTART_TASK_STATUS.put(xid + "~" + sid + "#" + startTime + "~" + endTime, status);
    }

    /**
     * With a blank time, the stored value for identifier id7 is id7~null.
     */
    public static void putIdentifier(String connectorName, String scnKey, String identifier, String time) {
        if (StringUtils.isBlank(time)) {
            time = "null";
        }
        TASK_SCN_MAP_IDENTIFIER.put(connectorName + "~" + scnKey, identifier + "~" + time);
    }

    public static void putSuccessfulIdentifier(String connectorName, String scnKey, String identifier, String time) {
        if (StringUtils.isBlank(time)) {
            time = "null";
        }
        TASK_SUCCESSFUL_SCN_MAP_IDENTIFIER.put(connectorName + "~" + scnKey, identifier + "~" + time);
    }

    public static void putRestartTime(String connectorName, String scnKey, String startTime, String endTime) {
        String time = startTime + "~" + endTime;
        TASK_TIME_RESTART_MAP.put(connectorName + "~" + scnKey, time);
        // Builds the same key that getRestartStatus builds from these names and times, so that
        // lookup sees NEW until setRestartStatus changes it.
        RESTART_TASK_STATUS.put(connectorName + "~" + scnKey + "#" + time, "NEW");
    }

    public static String getRestartTime(String connectorName, String scnKey) {
        if (!TASK_TIME_RESTART_MAP.containsKey(connectorName + "~" + scnKey)) {
            return null;
        }

        // Removing on read makes the restart time one-shot, so a second call returns null.
        String time = TASK_TIME_RESTART_MAP.remove(connectorName + "~" + scnKey);
        return time;
    }

    public static void putRestartIdentifier(String connectorName, String scnKey, String identifier) {
        TASK_SCN_RESTART_MAP_JSON.put(connectorName + "~" + scnKey, identifier);
        RESTART_TASK_STATUS.put(connectorName + "~" + scnKey + "#" + identifier, "NEW");
    }

    public static void putTable(String connectorName, String scnKey, List<String> storeTables,
                                Map<String, String> objectTableMap) {
        // Maps each store table through objectTableMap and collects the results into a set, so
        // duplicates collapse and order is not kept. For example, A->t1, B->t1 and C->t2 give t1
        // and t2 joined by a comma. A name missing from the map contributes null, which join
        // writes as the text null.
        TASK_TABLE_MAP.put(connectorName + "~" + scnKey, String.join(",",
                storeTables.stream().map(objectTableMap::get).collect(Collectors.toSet())));
    }

    public static void putTable(String connectorName, String scnKey, String tables) {
        TASK_TABLE_MAP.put(connectorName + "~" + scnKey, tables);
    }

    public static String getIdentifier(String connectorName, String scnKey) {
        if (!TASK_SCN_MAP_IDENTIFIER.containsKey(connectorName + "~" + scnKey)) {
            // A missing entry returns null~null, so it still splits into two parts on the tilde.
            return "null~null";
        }
        return TASK_SCN_MAP_IDENTIFIER.get(connectorName + "~" + scnKey);
    }

    public static String getSuccessfulIdentifier(String connectorName, String scnKey) {
        if (!TASK_SUCCESSFUL_SCN_MAP_IDENTIFIER.containsKey(connectorName + "~" + scnKey)) {
            return "null~null";
        }
        return TASK_SUCCESSFUL_SCN_MAP_IDENTIFIER.get(connectorName + "~" + scnKey);
    }

    public static Long getRestartSCN(String connectorName, String scnKey) {
        if (!TASK_SCN_RESTART_MAP.containsKey(connectorName + "~" + scnKey)) {
            return null;
        }

        final Long scn = TASK_SCN_RESTART_MAP.remove(connectorName + "~" + scnKey);
        return scn;
    }

    public static String getRestartIdentifier(String connectorName, String scnKey) {
        if (!TASK_SCN_RESTART_MAP_JSON.containsKey(connectorName + "~" + scnKey)) {
            return null;
        }

        // As with getRestartTime, this call consumes the identifier.
        String jsonIdentifier = TASK_SCN_RESTART_MAP_JSON.remove(connectorName + "~" + scnKey);
        return jsonIdentifier;
    }

    public static String getTables(String connectorName, String scnKey) {
        return TASK_TABLE_MAP.get(connectorName + "~" + scnKey);
    }
}
