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

public class DrsCommonParser {

    private static final Logger log = LoggerFactory. getLogger(DrsCommonParser.class);

    /**
     * Parse the string input of the topic table mapping (topic.table.mapping) config
     * property into a list of key value maps.
     *
     * @param topicTableMapping JSON array of mapping objects
     * @return the parsed list of mappings
     */
    public static List<Map<String, String>> parseTopicTableMappingToList(String topicTableMapping) {
        ObjectMapper jsonMapper = new ObjectMapper();
        // The input is rewritten into well-formed JSON before parsing, so JSON-like text is
        // repaired instead of rejected.
        String sanitizedTopicMapping = JsonSanitizer.sanitize(topicTableMapping);

        List<Map<String, String>> topicMappingList;
        try {
            // The result must be a JSON array of objects. Any other shape, such as a single object
            // or nested values, fails here.
            topicMappingList = jsonMapper.readValue(sanitizedTopicMapping.getBytes(),
                    new TypeReference<List<Map<String, String>>>() {
            });
        } catch (IOException e) {
            log.error("Unable to parse value supplied for param \"topic.table.mapping\" ");
            throw new ConfigException(
                    "Unable to parse value supplied for param \"topic.table.mapping\". " + e.getMessage());
        }
        return topicMappingList;
    }
}
