/*
 * Keeps job-scoped key/value metrics in a compacted Kafka topic whose name joins
 * CommonConfiguration.CACHE_TOPIC with the job execution id. Writers call initProducerOnly, which
 * creates the topic if needed and then the producer, and afterwards call put. Readers call
 * initConsumerOnly and then getMultiple, which reads the whole single partition and folds the
 * records into a map, summing some metric families. Each admin, producer and consumer builds its
 * own properties and adds the Kerberos domain from the environment when it is set. The
 * package-private setters allow clients and the describe timeout to be injected in place of real
 * ones.
 */
package com.huawei.cdc.common.metadata.cache;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type Cache util.
 */
public class CacheUtil {
  /**
   * The constant log.
   */
  public static final Logger log = LoggerFactory.getLogger(CacheUtil.class);

  /**
   * The constant KAFKA_RECORD_TIMEOUT.
   */
  public static final int KAFKA_RECORD_TIMEOUT = 5000;
  /**
   * Default for kafkaInitTimeout; the topic-creation wait in createTopic(admin) uses this constant
   * directly, so setKafkaInitTimeout changes only the cluster-describe wait.
   */
  private static final int KAFKA_INIT_TIMEOUT = 300000;

  /**
   * Fixed at construction, e.g. jobExecutionId "42" gives CACHE_TOPIC + "-42"; every admin,
   * producer and consumer call in this class targets it.
   */
  private final String topicName;
  private final String bootstrapServers;
  private final String securityProtocol;
  /**
   * Both clients stay null until the matching init method or setter runs; getMultiple dereferences
   * kafkaConsumer without a check, so initConsumerOnly or setKafkaConsumer must come first.
   */
  private Producer<String, String> kafkaProducer;
  private Consumer<String, String> kafkaConsumer;
  private int kafkaInitTimeout = KAFKA_INIT_TIMEOUT;
  /**
   * Used only to give each consumer a random client.id suffix.
   */
  private SecureRandom randNum = new SecureRandom();

  /**
   * Instantiates a new Cache util.
   *
   * @param jobExecutionId   the job execution id
   * @param bootstrapServers the bootstrap servers
   * @param securityProtocol the security protocol
   */
  public CacheUtil(String jobExecutionId, String bootstrapServers, String securityProtocol) {
    this.topicName = CommonConfiguration.CACHE_TOPIC + "-" + jobExecutionId;
    this.bootstrapServers = bootstrapServers;
    this.securityProtocol = securityProtocol;
  }

  /**
   * Instantiates a new Cache util.
   *
   * @param jobExecutionId the job execution id
   */
  public CacheUtil(String jobExecutionId) {
    this(jobExecutionId, CommonConfiguration.BOOTSTRAP_SERVERS, CommonConfiguration.SECURITY_PROTOCOL);
  }

  /**
   * Sets kafka init timeout.
   *
   * @param kafkaInitTimeout the kafka init timeout
   */
  void setKafkaInitTimeout(int kafkaInitTimeout) {
    this.kafkaInitTimeout = kafkaInitTimeout;
  }


  /**
   * Sets kafka producer.
   *
   * @param producer the producer
   */
  void setKafkaProducer(Producer<String, String> producer) {
    this.kafkaProducer = producer;
  }

  /**
   * Sets kafka consumer.
   *
   * @param consumer the consumer
   */
  void setKafkaConsumer(Consumer<String, String> consumer) {
    this.kafkaConsumer = consumer;
  }
  /**
   * Init producer only.
   *
   * @throws Exception the exception
   */
  public void initProducerOnly() throws Exception {
      // The topic is created before the producer, and a failure in createTopic propagates, so no
      // producer is built when Kafka cannot be reached.
      createTopic();
      this.kafkaProducer = createProducer();
  }

  /**
   * Init consumer only.
   */
  public void initConsumerOnly() {
      this.kafkaConsumer = createConsumer();
  }


  private void createTopic() throws Exception {
    Properties props = new Properties();
    props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    props.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, securityProtocol);
    // The Kerberos domain is added only when the environment variable is non-blank; all the client
    // builders in this class repeat this check.
    String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
    if (StringUtils.isNotBlank(kerbDomainName)) {
      props.put("kerberos.domain.name", kerbDomainName);
    }
    // try-with-resources closes the admin client on both success and failure; the error is logged
    // and rethrown to the caller.
    try (AdminClient admin = AdminClient.create(props)) {
      createTopic(admin);
    } catch (Exception e) {
      log.error("Unable to contact Kafka", e);
      throw e;
    }
  }

  /**
   * Does submission topic exist boolean.
   *
   * @return the boolean
   * @throws Exception the exception
   */
  public boolean doesSubmissionTopicExist() throws Exception {
    boolean exists = false;
    Properties props = new Properties();
    props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    props.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, securityProtocol);
    String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
    if (StringUtils.isNotBlank(kerbDomainName)) {
      props.put("kerberos.domain.name", kerbDomainName);
    }
    try (AdminClient admin = AdminClient.create(props)) {
      ListTopicsResult listTopics = admin.listTopics();
      // Blocks on the topic listing with no timeout; the result is true only for an exact name
      // match.
      if (listTopics.names().get().contains(this.topicName)) {
        exists = true;
      }
    } catch (Exception e) {
      log.error("Unable to contact Kafka", e);
      throw e;
    }
    return exists;
  }

  /**
   * Delete topic.
   */
  public void deleteTopic() {
    Properties props = new Properties();
    props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
    props.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, securityProtocol);
    String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
    if (StringUtils.isNotBlank(kerbDomainName)) {
      props.put("kerberos.domain.name", kerbDomainName);
    }
    try (AdminClient admin = AdminClient.create(props)) {
      // The returned futures are not awaited, so this can return before deletion finishes, and
      // failures reported through those futures are not seen here.
      admin.deleteTopics(Collections.singletonList(this.topicName));
    } catch (Exception e) {
      log.error("Unable to delete Kafka topics", e);
      throw e;
    }
  }


  private void createTopic(AdminClient admin)  throws Exception {
    // Replication is capped at three, e.g. 1 live broker gives factor 1, while 5 brokers give 3.
    int numLiveBrokers = admin.describeCluster().nodes().get(kafkaInitTimeout, TimeUnit.MILLISECONDS).size();
    final int topicReplicationFactor = Math.min(numLiveBrokers, 3);

    // A single partition is what lets getMultiple read only partition 0; compaction keeps the
    // latest value per key.
    final NewTopic topicRequest = new NewTopic(this.topicName, 1,
        (short) topicReplicationFactor);
    topicRequest.configs(
        Collections.singletonMap("cleanup.policy", "compact"));

    // Repeated init hits TopicExistsException wrapped in ExecutionException, which is ignored; a
    // timeout surfaces as TimeoutException and is not caught here.
    try {
      admin.createTopics(Collections.singleton(topicRequest)).all().get(KAFKA_INIT_TIMEOUT, TimeUnit.MILLISECONDS);
    } catch (ExecutionException e) {
      // An existing topic is expected on repeated init. Other creation failures are logged and
      // thrown.
      if (!(e.getCause() instanceof TopicExistsException)) {
        log.error("Error during topic creation", e);
        throw e;
      }
    }
  }

  /**
   * Gets multiple.
   *
   * @param keys the keys
   * @return the multiple
   */
  public Map<String, String> getMultiple(List<String> keys) {
    // Null input returns null; each requested key is seeded with "0" so absent keys read as "0",
    // and duplicate keys collapse into one entry.
    if (keys == null) {
      return null;
    }

    Map<String, String> valueMap = new HashMap<>();
    keys.forEach(s -> valueMap.putIfAbsent(s, "0"));

    Long firstRecordOffset = null;
    // Direct assignment of partition 0 avoids group rebalancing; with auto commit off and earliest
    // reset, reading starts from the oldest retained record.
    kafkaConsumer.assign(Collections.singletonList(new TopicPartition(this.topicName, 0)));
    // Ends when a poll returns nothing within KAFKA_RECORD_TIMEOUT ms, or when a batch's first
    // offset equals the first offset seen overall, e.g. a later batch starting again at offset 0
    // stops reading before that batch is counted twice.
    while (true) {
      ConsumerRecords<String, String> records = kafkaConsumer.poll(Duration.ofMillis(KAFKA_RECORD_TIMEOUT));
      if (records.count() == 0) {
        break;
      }
      boolean firstRecordFlag = true;
      boolean breakWhileLoopFlag = false;
      for (ConsumerRecord<String, String> record : records) {
        if (firstRecordFlag) {
          if (firstRecordOffset == null) {
            firstRecordOffset = record.offset();
          } else if (firstRecordOffset == record.offset()) {
            breakWhileLoopFlag = true;
            break;
          }
          firstRecordFlag = false;
        }

        String recordKey = record.key();
        if (StringUtils.isNotBlank(recordKey)) {
          addMetricValues(valueMap, recordKey, record.value());
        }
      }
      if (breakWhileLoopFlag) {
        break;
      }
    }
    // Dropping the assignment means the next call assigns again and rereads from the start.
    kafkaConsumer.unsubscribe();

    return valueMap;
  }

  /**
   * Keys with these prefixes are summed across records instead of being overwritten.
   */
  private boolean isCumulativeMetric(String metricNameKey) {
    return metricNameKey.startsWith("cdc-data-")
        || metricNameKey.startsWith("cdc-records-")
        || metricNameKey.startsWith("cdc-tables-");
  }

  /**
   * Collapses a family to its prefix, e.g. "cdc-records-tableA" and "cdc-records-tableB" both map
   * to "cdc-records-".
   */
  private String getMetricName(String metricNameKey) {
    if (metricNameKey.startsWith("cdc-data-")) {
      return "cdc-data-";
    } else if (metricNameKey.startsWith("cdc-records-")) {
      return "cdc-records-";
    } else if (metricNameKey.startsWith("cdc-tables-")) {
      return "cdc-tables-";
    }
    return metricNameKey;
  }

  /**
   * Example: "5" and "7" give "12"; a non-numeric value throws NumberFormatException, which
   * getMultiple does not catch.
   */
  private String sumValues(String oldValue, String newValue) {
    return String.valueOf(Long.parseLong(oldValue) + Long.parseLong(newValue));
  }

  /**
   * Example: records cdc-records-a=5 and cdc-records-b=7 give "cdc-records-"="12"; for any other
   * key the last record read wins, and a blank value counts as "0".
   */
  private void addMetricValues(Map<String, String> valueMap, String key, String value) {
    value = StringUtils.isBlank(value) ? "0" : value;
    if (isCumulativeMetric(key)) {
      String metricName = getMetricName(key);
      valueMap.put(metricName, sumValues(valueMap.getOrDefault(metricName, "0"), value));
    } else {
      valueMap.put(key, value);
    }
  }

  /**
   * Put.
   *
   * @param key   the key
   * @param value the value
   */
  public void put(String key, String value) {
    // send is asynchronous and its future is ignored, so only exceptions thrown while calling send
    // are logged at info and swallowed; broker-side failures go unseen.
    try {
      final ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topicName, key, value);
      kafkaProducer.send(producerRecord);
    } catch (Exception r) {
      log.info("Exception during save", r);
    }
  }

  /**
   * Create producer kafka producer.
   *
   * @return the kafka producer
   */
  protected Producer<String, String> createProducer() {
    Properties producerProps = new Properties();

    producerProps.put("bootstrap.servers", this.bootstrapServers);
    // acks -1 waits for all in-sync replicas, and with retries set to 0 a failed send is not
    // retried.
    producerProps.put(ProducerConfig.ACKS_CONFIG, "-1");
    producerProps.put("key.serializer", StringSerializer.class.getName());
    producerProps.put("value.serializer", StringSerializer.class.getName());
    producerProps.put(ProducerConfig.RETRIES_CONFIG, 0);
    producerProps.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, this.securityProtocol);
    String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
    if (StringUtils.isNotBlank(kerbDomainName)) {
      producerProps.put("kerberos.domain.name", kerbDomainName);
    }
    return new KafkaProducer<>(producerProps);
  }

  private Consumer<String, String> createConsumer() {
    Properties consumerProps = new Properties();

    consumerProps.put("bootstrap.servers", this.bootstrapServers);
    // Auto commit is off, so the shared group id keeps no position; each poll returns up to 10000
    // records.
    consumerProps.put("group.id", "groupId");
    consumerProps.put("client.id", "cId" + randNum.nextInt());
    consumerProps.put("auto.offset.reset", "earliest");
    consumerProps.put("enable.auto.commit", "false");
    consumerProps.put("max.poll.records", "10000");
    consumerProps.put("key.deserializer", StringDeserializer.class.getName());
    consumerProps.put("value.deserializer", StringDeserializer.class.getName());
    consumerProps.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, this.securityProtocol);
    String kerbDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
    if (StringUtils.isNotBlank(kerbDomainName)) {
      consumerProps.put("kerberos.domain.name", kerbDomainName);
    }

    return new KafkaConsumer<>(consumerProps);
  }

  /**
   * Close producer.
   */
  public void closeProducer() {
    // The null checks allow closing without a prior init.
    if (kafkaProducer != null) {
      kafkaProducer.close();
    }
  }

  /**
   * Close consumer.
   */
  public void closeConsumer() {
    if (kafkaConsumer != null) {
      kafkaConsumer.close();
    }
  }

}
