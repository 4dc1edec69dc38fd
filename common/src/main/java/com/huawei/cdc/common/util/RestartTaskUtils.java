/*
 * Builds and reads small JSON strings that describe where a connector task should restart.
 * parseIdentifierMap walks the name/value entries under "start_record_identifier", keeps only the
 * names lsn, txId, SCN, file, pos and gtid, and sets a datastore type from the names it sees;
 * getKeyValue formats each pair. updateDatastoreType goes the other way and infers the type from
 * such a JSON string. The jsonConverter overloads each make a one-key object. All JSON here is put
 * together by string concatenation, so no JSON library is involved.
 */
package com.huawei.cdc.common.util;

import com.huawei.cdc.common.metadata.models.ConnectorTaskData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * RestartTaskUtils.
 * 
 * 
 */

public class RestartTaskUtils {
    /**
     * Convert string to String Json.
     * 
     * @param scn      scn.
     * @return String
     */
    public static String jsonConverter(Long scn) {
        // "SCN" lowercases to "scn", so an scn of 42 gives {"scn": "42"}, with the number quoted
        // as a string and a space after the colon.
        return "{" + "\"" + "SCN".toLowerCase(Locale.ENGLISH) + "\"" + ":" + " " + "\"" + scn
            + "\"" + "}";
    }

    /**
     * Parsing identifierMap.
     * 
     * @param identifierMap identifierMap.
     * @return identifier Data
     */

    public static ConnectorTaskData parseIdentifierMap(Map<String, Object> identifierMap) {
        ConnectorTaskData data = new ConnectorTaskData();
        StringBuilder sb = new StringBuilder("{");
        // Each list element is cast to a LinkedHashMap holding "name" and "value" entries; a
        // missing list, name or value ends in an exception inside the loop.
        List<Object> propetiesData = (List<Object>) identifierMap.get("start_record_identifier");
        for (final Object k : propetiesData) {
            Object field = ((LinkedHashMap<?, ?>) k).get("name");

            // Names are compared ignoring case but written back as given, so "LSN" stays "LSN" in
            // the output. Only lsn, SCN and file set the type; txId, pos and gtid add a pair and
            // leave the type alone. If several typed names appear, the last one in list order
            // wins.
            if (field.toString().equalsIgnoreCase("lsn")) {
                data.setType("POSTGRESQL");
                sb.append(getKeyValue(field.toString(), ((LinkedHashMap<?, ?>) k).get("value").toString())).append(",");
            }
            if (field.toString().equalsIgnoreCase("txId")) {
                sb.append(getKeyValue(field.toString(), ((LinkedHashMap<?, ?>) k).get("value").toString())).append(",");
            }
            if (field.toString().equalsIgnoreCase("SCN")) {
                data.setType("ORACLE");
                sb.append(getKeyValue(field.toString(), ((LinkedHashMap<?, ?>) k).get("value").toString())).append(",");
            }
            if (field.toString().equalsIgnoreCase("file")) {
                data.setType("MYSQL");
                sb.append(getKeyValue(field.toString(), ((LinkedHashMap<?, ?>) k).get("value").toString())).append(",");

            }
            if (field.toString().equalsIgnoreCase("pos")) {
                sb.append(getKeyValue(field.toString(), ((LinkedHashMap<?, ?>) k).get("value").toString())).append(",");
            }
            if (field.toString().equalsIgnoreCase("gtid")) {
                sb.append(getKeyValue(field.toString(), ((LinkedHashMap<?, ?>) k).get("value").toString())).append(",");
            }
        }
        // Removes the trailing comma. Example: lsn=5, txId=7 gives {"lsn":"5","txId":"7"}. If no
        // name matched, nothing is removed and the result is "{}".
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("}");
        data.setIdentifierJson(sb.toString());
        return data;
    }
    /**
     * Get type from string.
     * 
     * @param key   key.
     * @param value value.
     * @return string
     */
    public static String getKeyValue(String key, String value) {
        // Double quotes in the value are escaped and the key is left as is, so key pos with value
        // 4"5 gives "pos":"4\"5".
        return "\"" + key + "\"" + ":" + "\"" + value.replace("\"", "\\\"") + "\"";
    }
    /**
     * Get JsonConverter from string.
     * 
     * @param key   key.
     * @param value value.
     * @return string
     */

    public static String jsonConverter(String key, String value) {
        // Unlike getKeyValue, neither key nor value is escaped here, and a space follows the
        // colon.
        return "{" + "\"" + key + "\"" + ":" + " " + "\"" + value + "\"" + "}";
    }

    /**
     * Update DatastoreType.
     * 
     * @param identifier    identifier.
     * @param identifierMap identifierMap.
     */
    public static void updateDatastoreType(String identifier, Map<String, String> identifierMap) {
        // The checks run in order and each match overwrites the one before, so an identifier
        // containing both "scn" and "file" ends as MYSQL. Matching is a case-sensitive substring
        // test on lowercase words.
        if (identifier != null) {
            if (identifier.contains("SCN".toLowerCase(Locale.ENGLISH))) {
                identifierMap.put("type", "ORACLE");
            }
            if (identifier.contains("lsn".toLowerCase(Locale.ENGLISH))) {
                identifierMap.put("type", "POSTGRESQL");
            }
            if (identifier.contains("file".toLowerCase(Locale.ENGLISH))) {
                identifierMap.put("type", "MYSQL");
            }
        } else {
            // A null identifier still writes a "type" entry, holding an empty string.
            identifierMap.put("type", "");
        }
    }
}
