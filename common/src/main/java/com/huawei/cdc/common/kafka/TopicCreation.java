/*
 * Manages Kafka topics through one AdminClient built from the shared connection settings: it
 * deletes topics, creates missing ones, and raises the partition counts of existing ones.
 * createOrAlterTopic drives the flow, where checkIfTopicExists splits the requested map into
 * topics to create and topics to grow, then createTopic and alterTopicPartition act on those two
 * shared fields. The replication factor is fixed at construction from the length of the broker
 * list. Callers should close the instance to release the admin client.
 */
package com.huawei.cdc.common.kafka;

import static org.apache.kafka.clients.admin.AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.admin.AdminClientConfig.CONNECTIONS_MAX_IDLE_MS_CONFIG;
import static org.apache.kafka.clients.admin.AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG;
import static org.apache.kafka.clients.admin.AdminClientConfig.SECURITY_PROTOCOL_CONFIG;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreatePartitionsResult;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DescribeTopicsOptions;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewPartitions;
import org.apache.kafka.clients.admin.NewTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicCreation implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TopicCreation.class);

    /**
     * The caller's request map itself, not a copy; checkIfTopicExists removes existing topics from
     * it, so the caller sees its map shrink.
     */
    private Map<String, Integer> newTopic;
    /**
     * Rebuilt by every checkIfTopicExists call; alterTopicPartition reads only what the last check
     * stored.
     */
    private Map<String, NewPartitions> topicsToModify;
    private int numOfPartitions = 1;
    /**
     * Defaults to 3 and is only lowered, in calculateReplication, when fewer than three brokers
     * are listed.
     */
    private int replication = 3;
    AdminClient admin;

    public TopicCreation(){
        Properties properties = new Properties();
        properties.put(BOOTSTRAP_SERVERS_CONFIG, CommonConfiguration.BOOTSTRAP_SERVERS);
        properties.put(CONNECTIONS_MAX_IDLE_MS_CONFIG, CommonConfiguration.CONNECTION_MAX_IDLE_MS);
        properties.put(REQUEST_TIMEOUT_MS_CONFIG, CommonConfiguration.REQUEST_TIMEOUT_MS);
        properties.put(SECURITY_PROTOCOL_CONFIG, CommonConfiguration.SECURITY_PROTOCOL);

        // Passed on only when the environment variable is set and not blank.
        String kerbDomainName =  System.getenv("KERBEROS_DOMAIN_NAME");
        if (StringUtils.isNotBlank(kerbDomainName)) {
            properties.put("kerberos.domain.name", kerbDomainName);
        }

        admin = AdminClient.create(properties);
        calculateReplication();
    }

    public void calculateReplication(){
        // checking for kafka broker size if less than 3 brokers, unable to give 3 replications
        if(CommonConfiguration.BOOTSTRAP_SERVERS.split(",").length < 3){
            // For servers "h1:9092,h2:9092" the split yields 2, so new topics get replication 2.
            replication = CommonConfiguration.BOOTSTRAP_SERVERS.split(",").length;
        }
    }

    /**
     * Only the request call is guarded; the returned result is not waited on, so the method can
     * return before Kafka finishes deleting.
     */
    public void deleteTopics(List<String> topicList){
        try{
            admin.deleteTopics(topicList);
        } catch (Exception e) {
            log.error("Unable to delete Kafka topics in {}", topicList, e);
            throw e;
        }
    }

    public void deleteDdlTopic(String topicName){
        try{
            admin.deleteTopics(Collections.singletonList(topicName));
        } catch (Exception e) {
            log.error("Unable to delete Kafka topic in {}", topicName, e);
            throw e;
        }
    }

    /**
     * Order matters: the check must run first, since it strips existing topics from the map and
     * fills topicsToModify. For {a=3, b=2} where a exists with 1 partition and b is absent, b is
     * created with 2 partitions and a is grown to 3.
     */
    public void createOrAlterTopic(Map<String, Integer> topicInfo) throws Exception{
        this.newTopic = topicInfo;
        checkIfTopicExists();

        if(!newTopic.isEmpty()){
            createTopic();
        }

        if(!topicsToModify.isEmpty()){
            alterTopicPartition();
        }
    }

    public void checkIfTopicExists() throws Exception{
        // One listing is fetched; each loop pass waits on the same names future, which completes
        // once.
        ListTopicsResult listTopics = admin.listTopics();
        List<String> existingTopics = new ArrayList<>();
        topicsToModify = new ConcurrentHashMap<>();

        for(Map.Entry<String, Integer> topicdata : newTopic.entrySet()){
            String topic = topicdata.getKey();
            try {
                if(listTopics.names().get().contains(topic)) {
                    existingTopics.add(topic);
                    Integer partitions = topicdata.getValue();
                    DescribeTopicsResult result = admin.describeTopics(Collections.singleton(topic), new DescribeTopicsOptions());
                    try{
                        Integer existingPartition = result.values().get(topic).get().partitions().size();
                        // Partitions can only grow: a request of 4 against 6 existing only logs,
                        // and an equal count is left alone too.
                        if(partitions.compareTo(existingPartition) > 0){
                            topicsToModify.put(topic, NewPartitions.increaseTo(partitions));
                        } else {
                            log.info("Topic " + topic.toUpperCase() + " already exists with number of partitions " + partitions);
                        }
                    } catch (InterruptedException e) {
                        log.error("Interrupted while waiting for existing Partitions result {}" +
                                e.getMessage());
                        throw new InterruptedException("Interrupted while waiting for existing Partitions result {} {} " + e);
                    } catch (Exception e) {
                        log.error("Failed to get existing Partitions {} ", e.getMessage());
                        throw new Exception("Failed to get existing Partitions {}", e);
                    }

                }
            } catch (Exception e) {
                log.error("Failed to describe topic {} {}" + topic , e);
                throw new Exception("Failed to describe topic {} {}" + topic, e);
            }
        }
        // After this, newTopic holds only the topics that were absent from the listing.
        if(!existingTopics.isEmpty()){
            newTopic.keySet().removeAll(existingTopics);
        }
    }

    public void createTopic() throws Exception{
        // One create request per topic, each awaited before the next; a failure stops the loop,
        // leaving earlier topics created.
        for(Map.Entry<String, Integer> entry : newTopic.entrySet()){
            String topic = entry.getKey();
            numOfPartitions = entry.getValue();
            log.info("Creating topic " + topic + " with partitions " + numOfPartitions + " and replication " + replication);
            try{
                CreateTopicsResult result = admin.createTopics(Collections.singletonList(new NewTopic(topic,
                        numOfPartitions, (short) replication)));
                result.all().get();
            } catch (Exception e) {
                log.error("Failed to create Topic: {} {}" + topic + e);
                throw new Exception("Failed to create Topic: {} {}" + topic + e);
            }
        }
    }

    public void alterTopicPartition() throws Exception{
        for(Map.Entry<String, NewPartitions> entry : topicsToModify.entrySet()){
            log.info("Incrementing topic.Topic = " + entry.getKey() + ". Total Partitions = " + entry.getValue().totalCount());
        }

        // All growths go in one batched request; waiting on all() fails if any single topic's
        // increase fails.
        CreatePartitionsResult partitionsResult = admin.createPartitions(topicsToModify);
        try {
            partitionsResult.all().get();
        } catch (Exception e) {
            log.error("Failed to create partitions {} " +  e.getMessage());
            throw new Exception("Failed to create partitions {} " +  e);
        }
    }

    /**
     * Creates the replay topic named by errors.deadletterqueue.replay.topic.name with one
     * partition; failures are logged and swallowed, so the caller gets no exception.
     */
    public void createDlqTopics(Map<String, String> props){
        String dlqReplayTopic = props.get("errors.deadletterqueue.replay.topic.name");
        if (dlqReplayTopic == null) {
            // DLQ is not set
            return;
        }
        ConcurrentHashMap<String, Integer> dlqTopics = new ConcurrentHashMap<>();
        if (dlqReplayTopic != null) {
            dlqTopics.put(dlqReplayTopic, 1);
        }
        try {
            createOrAlterTopic(dlqTopics);
        } catch (Exception e) {
            log.error("Failed to create dlq topic: {}. Create manually.", e.getMessage());
        }

    }

    @Override
    public void close() {
        admin.close();
    }
}
