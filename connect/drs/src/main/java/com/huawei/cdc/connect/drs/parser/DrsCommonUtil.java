package com.huawei.cdc.connect.drs.parser;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to hold all the utility methods for drs parser.
 */
public class DrsCommonUtil {

  private static final Logger log = LoggerFactory.getLogger(DrsCommonUtil.class);

  public static final String MESSAGE = "Message with offset={}, key={} and partition={}";

  /*This method  converts the topicTableMapping string to a map list iterator
  which can be easily iterated to extract the topic name and the associated table name*/
  public static List<Map<String,String>> parseTopicTableMappingToList(String topicTableMapping) {
    // Expects a JSON array of objects with string values. Any parse failure, including a value
    // that is not an array, becomes a ConfigException, so bad configuration fails at startup.
    ObjectMapper jsonMapper = new ObjectMapper();
    // The sanitizer rewrites near-JSON into well-formed JSON, so some malformed input parses
    // instead of failing.
    String sanitizedTopicMapping = JsonSanitizer.sanitize(topicTableMapping);
    try {
      List<Map<String,String>> topicMappingList = jsonMapper.readValue(
              sanitizedTopicMapping.getBytes(),
              new TypeReference<List<Map<String, String>>>() {});

      return topicMappingList;
    } catch (IOException e) {
      log.error("Unable to parse value supplied for param \"topic.table.mapping\" ");
      throw new ConfigException("Unable to parse value supplied for param "
              + "\"topic.table.mapping\". " + e.getMessage());
    }
  }

  /*This method is used to convert a DRS message from string to Map*/
  public Map<String, Object> parseStringToMap(
          String drsMessage, long offset, String key, int partition) {
    // Returns null instead of throwing when the message cannot be parsed. Callers must null-check
    // and skip that record.
    Map<String, Object> drsMessageMap = null;
    String sanitizedDRSMessage = JsonSanitizer.sanitize(drsMessage);
    ObjectMapper jsonMapper = new ObjectMapper();
    try {
      drsMessageMap = jsonMapper.readValue(
              sanitizedDRSMessage.getBytes(), new TypeReference<Map<String,Object>>() {});
    } catch(Exception e) {
      log.info(MESSAGE + " couldn't be processed.", offset, key, partition, e);
    }
    return drsMessageMap;
  }
}
