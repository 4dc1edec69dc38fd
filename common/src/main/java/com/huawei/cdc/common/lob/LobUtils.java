package com.huawei.cdc.common.lob;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for LOB processing
 * 
 */
public class LobUtils {
  static final Logger log = LoggerFactory.getLogger(LobUtils.class);

  // Internal Oracle command to write LOBS
  public static final String WRITE_LOB_HEX_PATTERN = "HEXTORAW\\('(\\w+)'";
  /**
   * With DOTALL and a greedy .*, this captures everything from "buf_c := '" up to the last "';" in
   * the body, newlines included.
   */
  public static final String WRITE_LOB_CHR_PATTERN =
      "buf_c := '((?s).*[\\n\\r]*[\\n]*.*)';";
  /**
   * Group 1 is the first numeric argument of the dbms_lob.write call.
   */
  public static final String WRITE_LOB_CMD_PATTERN =
      "dbms_lob.write\\(\\w+, (\\d+), \\d+, \\w+\\);";

  /**
   * Utility method which executes the regex pattern
   * 
   * @param body
   * @param pattern
   * @param groupId
   * @return
   */
  public static String reMatcher(String body, String pattern, int groupId) {
    // Returns "" when nothing matches; only the first match is used.
    String value = "";
    Matcher matcher = reMatcher(body, pattern);
    if (matcher.find()) {
      value = matcher.group(groupId);
    }
    return value;
  }

  /**
   * Utility method to get the matcher
   * 
   * @param body
   * @param pattern
   * @return
   */
  public static Matcher reMatcher(String body, String pattern) {
    // Compiled on every call and matched ignoring case.
    Pattern re = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    return re.matcher(body);
  }

  /**
   * Checks whether both condition maps hold the same entries.
   * 
   * @param map1
   * @param map2
   * @return
   */
  public static boolean isSameCondition(Map<String, String> map1,
      Map<String, String> map2) {
    // Equal sizes plus every key of map1 being present in map2 make the key sets equal.
    if (map1.size() != map2.size()) {
      return false;
    }

    for (Map.Entry<String, String> entry : map1.entrySet()) {
      String exp = entry.getKey();

      // Needed because get returns null for a missing key, which would compare equal to a null
      // value in map1.
      if (!map2.containsKey(exp)) {
        return false;
      }
      if (!StringUtils.equals(entry.getValue(), map2.get(exp))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Convert a hex string to Byte []
   * 
   * @param hex
   * @return
   */
  public static Byte[] getBytes(String hex) {
    // Two hex digits per byte, e.g. "1aF0" gives {0x1A, -16}. An odd trailing digit is ignored,
    // and a non-hex digit yields a wrong byte without error because Character.digit returns -1.
    Byte[] val = new Byte[hex.length() / 2];
    for (int i = 0; i < val.length; i++) {
      val[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) * 16)
          + Character.digit(hex.charAt((i * 2) + 1), 16));
    }
    return val;
  }

  /**
   * Convert a hex string to byte array
   * 
   * @param hex
   * @return
   */
  public static byte[] getByteArray(String hex) {
    // Same decoding as getBytes(String), but into a primitive array.
    byte[] val = new byte[hex.length() / 2];
    for (int i = 0; i < val.length; i++) {
      val[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) * 16)
          + Character.digit(hex.charAt((i * 2) + 1), 16));
    }
    return val;
  }

  /**
   * convert list of byte to BLOB byte []
   * 
   * @param list
   * @return
   */
  public static byte[] getBytes(List<Byte> list) {
    Byte[] bytes = list.toArray(new Byte[0]);
    return ArrayUtils.toPrimitive(bytes);
  }

  /**
   * Extract hexadecimal strings from body
   * 
   * @param body
   * @return
   */
  public static String getHexString(String body) {
    return reMatcher(body, WRITE_LOB_HEX_PATTERN, 1);
  }

  /**
   * Convert Character Hex to String
   * 
   * @param value
   * @return
   */
  public static String getString(String value) {
    StringBuilder sb = new StringBuilder();
    // Each digit pair becomes one char, e.g. "4142" gives "AB"; an odd length throws
    // StringIndexOutOfBoundsException.
    for (int i = 0; i < value.length(); i += 2) {
      sb.append((char) Integer.parseInt(value.charAt(i) + "" + value.charAt(i + 1), 16));
    }
    return sb.toString();
  }

  /**
   * Extract character String from body
   * 
   * @param body
   * @return
   */
  public static String getCharString(String body) {
    return reMatcher(body, WRITE_LOB_CHR_PATTERN, 1);
  }

  /**
   * convert the master conditions string into map
   * 
   * @param value
   * @return
   */
  public static Map<String, String> convertStringToMap(String value) {
    // Only the text between the first "{" and the next "}" is read; with no braces, value is null
    // and split throws. Values must not contain commas.
    value = StringUtils.substringBetween(value, "{", "}");
    String[] keyValuePairs = value.split(",");
    LinkedHashMap<String, String> map = new LinkedHashMap<>();
    for (String pair : keyValuePairs) {
      String[] entry = pair.split(":", 2);
      // The key is everything before the first colon and the value is the text inside the first
      // pair of single quotes, e.g. "{a: 'x', b: 'y'}" gives {a=x, b=y} in input order.
      String value1 = StringUtils.substringBetween(entry[1], "'", "'");
      map.put(entry[0].trim(), value1.trim());
    }
    return map;
  }

  /**
   * Convert String to Map Properties
   * 
   * @param value
   * @return
   */
  public static Map<String, String> convertStringToMapProperies(String value) {
    value = StringUtils.substringBetween(value, "{", "}");
    LinkedHashMap<String, String> map = new LinkedHashMap<>();
    // No properties, or an empty object, give an empty map.
    if (StringUtils.isBlank(value)) {
      return map;
    }
    String[] keyValuePairs = value.split(",");
    for (String pair : keyValuePairs) {
      String[] entry = pair.split(":", 2);
      // Keys and values must both be double-quoted, e.g. {"a":"x"}; a missing quote gives null and
      // trim throws.
      String value0 = StringUtils.substringBetween(entry[0], "\"", "\"");
      String value1 = StringUtils.substringBetween(entry[1], "\"", "\"");
      map.put(value0.trim(), value1.trim());
    }
    return map;
  }

  /**
   * Convert CLOB data to String
   * 
   * @param data
   * @return
   */
  public static String clobToString(Clob data) {
    StringBuilder stringBuilder = new StringBuilder();
    try {
      try (Reader reader = data.getCharacterStream();
          BufferedReader bufferReader = new BufferedReader(reader)) {
        String line;
        // readLine drops line terminators, so the result has no line breaks.
        while (null != (line = bufferReader.readLine())) {
          stringBuilder.append(line);
        }
      }
    } catch (SQLException ex) {
      // On failure, the error is logged and rethrown unchecked.
      log.error(
          "closing reader failed with following error " + ex.getMessage());
      throw new IllegalStateException("reading CLOB failed", ex);
    } catch (IOException ex) {
      log.error(
          "closing reader failed with following error " + ex.getMessage());
      throw new IllegalStateException("reading CLOB failed", ex);
    }
    return stringBuilder.toString();
  }
}
