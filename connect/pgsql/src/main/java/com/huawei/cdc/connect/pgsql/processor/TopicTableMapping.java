package com.huawei.cdc.connect.pgsql.processor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.huawei.cdc.common.kafka.TopicCreation;
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility to parse the topic table mapping parameter passed to the connector. The expected
 * schema of the topic table mapping would be
 * [{
 *  "topicName" : "TopicName1",
 *  "tableName" : "scheme.Table1"
 * }... Other Entries
 * ]
 * The special table name "*" is not allowed and such entries are skipped.
 */

public class TopicTableMapping {
    // Table to topic and partition mapping

    ConcurrentHashMap<String, TopicPartition> topicMap = new ConcurrentHashMap<>();

    //Topic partitionMap
    ConcurrentHashMap<String, Integer> topicPartitionMap = new ConcurrentHashMap<>();

    Map<String, Set<String>> parentTableWithPartitionTableMapping = new HashMap<>();

    static final Logger log = LoggerFactory.getLogger(TopicTableMapping.class);

    TableFilter tableFilter = new TableFilter();

    Map<String, Integer> multiplePartitionsMap;

    private final Object topicLock = new Object(); // Lock for adding new tables to the map

    private String globalTopic;

    int globalTopicCount;

    ConnectorConfig config;

    /**
     * Rebuilds the mapping from config. Tables with a JSON mapping entry go to their named topic,
     * and every other table gets its own partition of the global topic. This must run before
     * getTopicPartition, which uses the globalTopic and config set here.
     */
    public void process(Set<String> tables, ConnectorConfig config)
    {
        this.config = config;

        globalTopic = config.getGlobalTopic();

        //Get Partition Table Mapping
        parentTableWithPartitionTableMapping = tableFilter.getAllTablesWithPartitions(config);

        // Global Topic Partitions
        globalTopicCount = 0;
        topicMap.clear();
        topicPartitionMap.clear();

        // multiplePartitionsMap stays null when multiple partitions are disabled, and
        // isMultiplePartitionsTopic depends on that.
        if(config.isMultiplePartitionEnabled()) {
            multiplePartitionsMap = new HashMap<>();
        }

        // Parsing must come first because it fills multiplePartitionsMap, which processTables
        // reads.
        Map<String, String> tableTopicMap = processTopicTables(config.getTopicTableMapping(), tables);

        processTables(tables, tableTopicMap);

        log.debug("Mapping of table, topic and its partition {}", topicMap);
        log.debug("Map of Table Multiple partitions topic {}", multiplePartitionsMap);
    }

    private void processTables(Set<String> tables, Map<String, String> tableTopicMap) {
        for(String tableName: tables)
        {
            if(tableTopicMap.containsKey(tableName))
            {
                //Here one table has a dedicated kafka topic and partition exists for the topic.
                // If same topic needs to be used for more than one table, the topic should be applied to all
                // the participating tables.

                String topicName = tableTopicMap.get(tableName);

                // check if the config is multi partition and topic contains multiple partitions
                if (config.isMultiplePartitionEnabled() && multiplePartitionsMap.containsKey(topicName))
                {
                    // For a multi-partition topic the partition stored is the configured count,
                    // not an index. For example, noOfPartitions 4 gives TopicPartition(topic, 4)
                    // and a topic count of 4.
                    topicMap.put(tableName, new TopicPartition(topicName,
                            multiplePartitionsMap.get(topicName)));
                    topicPartitionMap.put(topicName, multiplePartitionsMap.get(topicName));
                }
                else
                {
                    // Tables sharing a topic get consecutive partitions in iteration order: the
                    // first gets 0, the second gets 1, and the map then holds the count 2.
                    int partitionId = topicPartitionMap.getOrDefault(topicName, 0);

                    topicMap.put(tableName, new TopicPartition(topicName, partitionId++));
                    topicPartitionMap.put(topicName, partitionId);
                }
            }
            else
            {
                //For other tables we will be using the global topic which will have its own partitions
                topicMap.put(tableName, new TopicPartition(globalTopic,globalTopicCount++));
            }
        }

        // The global topic gets an entry only if at least one table fell back to it. For example,
        // three unmapped tables get partitions 0, 1 and 2, and a count of 3.
        if(globalTopicCount > 0) {
            //Add the Global Topic Partitions
            topicPartitionMap.put(globalTopic, globalTopicCount);
        }
    }


    /**
     * Returns table to topic in entry order. A blank config or an empty array gives an empty map,
     * while invalid JSON throws ConnectException.
     */
    public Map<String, String> processTopicTables(String topic, Set<String> tables)
    {
        Map<String, String> tableTopicMap = new LinkedHashMap<>();
        if(StringUtils.isBlank(topic))
        {
            log.info("Topic Table Mapping is Empty. Discarding...");
            return tableTopicMap;
        }

        JsonElement topicJson;
        try
        {
            topicJson = JsonParser.parseString(topic);
        }
        catch (JsonSyntaxException jsonSyntaxException)
        {
            log.error("Error in parsing Topic Configuration: {}. Discarding topic table mapping", topic, jsonSyntaxException);
            throw new ConnectException("Error in parsing Topic Configuration: {}. Discarding topic table mapping",
                    jsonSyntaxException);
        }
        if(topicJson == null)
        {
            log.info("Topic Config is Empty. Discarding...");
            return tableTopicMap;

        }
        JsonArray topicsJsonArray = topicJson.getAsJsonArray();
        if(topicsJsonArray.size() == 0)
        {
            log.info("Topic Config is Empty. Discarding...");
            return tableTopicMap;
        }
        Set<String> topicsSet = new HashSet<>();
        Set<String> mappedTablesSet = new HashSet<>();
        for(int i = 0; i < topicsJsonArray.size(); i++) {
            JsonObject topicsJson = topicsJsonArray.get(i).getAsJsonObject();

            String topicName = topicsJson.has("topicName") ? topicsJson.get("topicName").getAsString() : "";
            // Table names are lowercased with a fixed locale, but topic names keep their case.
            String tableNames = topicsJson.has("tableName")
                    ? topicsJson.get("tableName").getAsString().toLowerCase(Locale.ENGLISH) : "";

            // Partition settings are checked before the skip rules below, so an entry that is
            // later skipped can still throw or register its partition count.
            if(config.isMultiplePartitionEnabled() && topicsJson.has("noOfPartitions")) {
                processMultiplePartitions(topicsJson, tableNames, topicName);
            }

            //Blank Topic or Table Name is not a valid Entry. Ignore this entry
            if (StringUtils.isBlank(topicName) || StringUtils.isBlank(tableNames)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. Topic or table value is empty", i);
                continue;
            }
            //A "*" table entry cannot be assigned to a topic
            else if ("*".equals(tableNames)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. \"*\" cannot be assigned ", i);
                continue;
            }
            //Global topic name cannot be configured
            else if (globalTopic.equalsIgnoreCase(topicName)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. Global topic name cannot be used", i);
                continue;
            }
            // If a topic is already mapped, skip the entry.
            else if (topicsSet.contains(topicName)) {
                log.info("Skipping Entry at index {} in Topic Table mapping. Topic already mapped", i);
                continue;
            }
            addValidTopicTables(i, tableNames, tables, mappedTablesSet, topicName, topicsSet,
                    tableTopicMap);
        }
        return tableTopicMap;
    }

    /**
     * tableNames is a comma-separated list, and each name is checked on its own. The first entry
     * that claims a table keeps it, and later claims are logged and dropped.
     */
    private void addValidTopicTables(int i, String tableNames, Set<String> tables, Set<String> mappedTablesSet,
                                     String topicName, Set<String> topicsSet, Map<String, String> tableTopicMap) {
        Arrays.stream(tableNames.split(",")).forEach(s -> {
            boolean valid = true;
            // If a table is not present in the schema or it does not match the filtering
            // criteria, skip the table entry.
            if (!(tables.contains(s) || parentTableWithPartitionTableMapping.containsKey(s))) {
                log.info("Skipping table entry at index {} in Topic Table Mapping. Table is not " +
                        "present in the schema or does not match the current configuration", i);
                valid = false;
            }
            // If a table is already mapped, skip the entry.
            if (mappedTablesSet.contains(s)) {
                log.info("Skipping table entry {} for topic {} at index {} in Topic Table Mapping. " +
                                "Table already mapped",
                        s, topicName, i);
                valid = false;

            }
            if(valid) {
                // A parent table is replaced by all of its partition tables, and each of them is
                // sent to the same topic.
                if(parentTableWithPartitionTableMapping.containsKey(s)) {
                    Set<String> partitionTable = parentTableWithPartitionTableMapping.get(s);
                    partitionTable.forEach(pt -> {
                        tableTopicMap.put(pt, topicName);
                        mappedTablesSet.add(pt);
                    });
                } else {
                    tableTopicMap.put(s, topicName);
                    mappedTablesSet.add(s);
                }
                topicsSet.add(topicName);
            }
        });
    }

    /**
     * A multi-partition topic may hold exactly one table and needs at least 2 partitions. "s.t1"
     * with 3 is accepted, while "s.t1,s.t2" or a count of 1 aborts with ConnectException.
     */
    private void processMultiplePartitions(JsonObject topicsJson, String tableNames, String topicName) {
        int noOfPartition = topicsJson.get("noOfPartitions").getAsInt();

        if(tableNames.split(",").length > 1){
            log.error("Error in parsing Table Topic Mapping. Multiple Partitions per topic strategy can have only one table to that topic");
            throw new ConnectException("Error in parsing Table Topic Mapping. Multiple Partitions per topic strategy can have only one table to that topic");
        }

        if(noOfPartition <= 1) {
            log.error("Error in Parsing Table Topic Mapping. Number of Partition should be greater than 1 .");
            throw new ConnectException("Error in Parsing Table Topic Mapping. Number of Partition should be greater than 1 .");
        }
        multiplePartitionsMap.put(topicName, noOfPartition);
    }

    public ConcurrentHashMap<String, Integer> getTopicPartitionMap()
    {
        return topicPartitionMap;
    }

    /**
     * A table not seen during process is given the next global-topic partition at runtime, and the
     * topic is resized to match. For example, after 3 global partitions a new table gets partition
     * 3 and the count becomes 4.
     */
    public TopicPartition getTopicPartition(String table)
    {
        if(!topicMap.containsKey(table))
        {
            synchronized (topicLock)
            {
                // Re-checked under the lock because another thread may have added the table
                // between the first check and acquiring the lock.
                if (!topicMap.containsKey(table))
                {
                    topicMap.put(table, new TopicPartition(globalTopic, globalTopicCount++));
                    topicPartitionMap.put(globalTopic, globalTopicCount);

                    // If topic creation fails, the new mapping and count are rolled back before
                    // ConnectException is thrown.
                    try (TopicCreation topicCreation = new TopicCreation()) {
                        topicCreation.createOrAlterTopic(topicPartitionMap);
                    } catch (Exception ex) {
                        topicMap.remove(table);
                        globalTopicCount--;
                        if (globalTopicCount > 0) {
                            topicPartitionMap.put(globalTopic, globalTopicCount);
                        } else {
                            topicPartitionMap.remove(globalTopic);
                        }
                        log.error("Error while creating topic ", ex);
                        throw new ConnectException(ex);
                    }
                }
            }
        }
        return topicMap.get(table);
    }

    /**
     * Returns false when multiple partitions are disabled, since the map is then never created.
     */
    public boolean isMultiplePartitionsTopic(String topic){
        if(multiplePartitionsMap != null)
            return multiplePartitionsMap.containsKey(topic);
        else
            return false;
    }

}
