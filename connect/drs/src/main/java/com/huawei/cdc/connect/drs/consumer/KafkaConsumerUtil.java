/*
 * Reads DRS change messages from Kafka on a background thread, turns each one into a Kafka Connect
 * SourceRecord through a database-specific Reader, and buffers them in a queue that the task
 * drains. The full constructor builds the consumer, subscribes to the "topics" property, picks the
 * reader from the datastore type and starts the poll thread. After that the caller calls
 * getParsedCDLRecords repeatedly, which drains the queue and flushes metrics at most every 20
 * seconds, and finally calls stop, which ends the thread before closing the consumer. The
 * two-argument constructor only builds a consumer and checks that the given topics exist, which is
 * enough for getTopicPartitionMap. Metric counters are written by the poll thread and read by the
 * caller under metricsLock.
 */
package com.huawei.cdc.connect.drs.consumer;

import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.common.metadata.util.UniqueIdHelper;
import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.common.util.StructUtils;
import com.huawei.cdc.connect.drs.config.ConnectorConfig;
import com.huawei.cdc.connect.drs.processor.TaskProcessor;
import com.huawei.cdc.connect.drs.reader.MysqlReader;
import com.huawei.cdc.connect.drs.reader.OpenGaussReader;
import com.huawei.cdc.connect.drs.reader.Reader;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerUtil {
    private static final Logger log = LoggerFactory.getLogger(KafkaConsumerUtil.class);
    /**
     * Once the poll thread starts, only that thread uses the consumer until stop joins it and then
     * unsubscribes and closes it on the caller's thread.
     */
    private final KafkaConsumer kafkaConsumer;
    /**
     * One queue per instance, so a task returns only the records of its own consumer, in order.
     */
    private final LinkedBlockingQueue<SourceRecord> cdlRecordQueue =
            new LinkedBlockingQueue<SourceRecord>(Integer.MAX_VALUE);
    /**
     * Static, so it is shared by every instance in the JVM; the key is table name plus "-" plus
     * job execution id, so each table counts once per execution across all tasks, and the value is
     * never read.
     */
    private static final ConcurrentHashMap<String, String> PROCESSED_TABLES =
            new ConcurrentHashMap<String, String>();
    private Map<String, String> props;
    private Set<String> topics;
    private Map<String, String> tableTopicMap;
    private Pair<Set<String>, Map<String, String>> topicsAndTableTopicMapPair;
    /**
     * Volatile so the poll thread sees the false written by stop and leaves its loop.
     */
    private volatile boolean kafkaMessageReaderFlag;
    private Thread kafkaMessageReaderThread;
    private boolean heartbeatEnabled;
    private int heartbeatFrequency;
    /**
     * Zero means no heartbeat has been sent yet, so the first record always gets a heartbeat id.
     */
    private long lastHeartbeat = 0L;
    private String heartbeatIdentifier;
    /**
     * Zero makes the first manageStatus call flush at once if there are pending changes.
     */
    private long lastMetricUpdate = 0L;
    private int tablesProcessedIncremental = 0;
    private long dataProcessedIncremental = 0L;
    private long recordsProcessedIncremental = 0L;
    /**
     * Set on every counted record and cleared by postCounts, so idle intervals post nothing.
     */
    private boolean metricsChangeFlag;
    /**
     * Measured in seconds, compared against ChronoUnit.SECONDS in manageStatus.
     */
    private static final int METRIC_UPDATE_INTERVAL = 20;
    private final Object metricsLock = new Object();
    private HeartbeatData heartbeatData;
    private TaskProcessor taskProcessor;
    private ConnectorConfig config;
    private Struct dataStruct;
    private Struct beforeDataStruct;
    /**
     * The $USERNAME and $PASSWORD placeholders are filled in initSecureDmsProperties.
     */
    private String sslJaasConfigPattern =
            "org.apache.kafka.common.security.plain.PlainLoginModule required "
                    + "username=\"$USERNAME\" password=\"$PASSWORD\";";
    /**
     * Left unset by initReader for datastore types other than mysql and opengauss.
     */
    private Reader reader;

    /**
     * Kafka consumer constructor.
     *
     * @param config - Connector config
     * @param topics - Expected topic set
     */
    public KafkaConsumerUtil(ConnectorConfig config, Set<String> topics) {
        // Must be set before initProperties runs on the next lines, since that method reads
        // bootstrap.servers and the security keys from it.
        this.props = config.originalsStrings();
        this.config = config;
        this.topics = topics;
        kafkaConsumer = new KafkaConsumer(initProperties());
        // Throws ConfigException after closing the consumer if any of the given topics is missing
        // from the broker.
        validateSourceTopicAvailability();
    }

    /**
     * Instantiates a kafka consumer.
     *
     * @param topicsAndTableTopicMapPair Topics and table to topic map
     * @param heartbeatEnabled - Is heart beat enabled
     * @param heartbeatFrequency - Frequency of heart beat
     * @param taskProcessor - task processor instance
     * @param config - Connector configuration
     */
    public KafkaConsumerUtil(Pair<Set<String>, Map<String, String>> topicsAndTableTopicMapPair,
            boolean heartbeatEnabled,
            int heartbeatFrequency,
            TaskProcessor taskProcessor,
            ConnectorConfig config) {
        this.topicsAndTableTopicMapPair = topicsAndTableTopicMapPair;
        this.heartbeatEnabled = heartbeatEnabled;
        this.heartbeatFrequency = heartbeatFrequency;
        this.taskProcessor = taskProcessor;
        this.config = config;
        this.props = this.config.originalsStrings();
        this.heartbeatIdentifier = null;
        kafkaConsumer = new KafkaConsumer(initProperties());
        this.topics = this.topicsAndTableTopicMapPair.getKey();
        this.tableTopicMap = this.topicsAndTableTopicMapPair.getValue();
        // Subscribes to the comma-separated "topics" property, not to the pair's key set; that key
        // set only feeds getTopicPartitionMap.
        kafkaConsumer.subscribe(getTopics());
        // The reader has to exist before the poll thread starts, because the thread calls
        // reader.read on every record.
        initReader();
        startPollingKafkaMessage();
    }

    private void initReader() {
        // Lower-casing with Locale.ENGLISH makes "MySQL" or "OPENGAUSS" match regardless of the
        // JVM's default locale.
        String dbType = config.getDatastoreType().toLowerCase(Locale.ENGLISH);
        switch (dbType) {
            case "mysql":
                reader = new MysqlReader();
                break;
            case "opengauss":
                reader = new OpenGaussReader();
                break;
            default:
                log.info("Database type {} not supported as of now.", dbType);
                break;
        }
    }

    private Set<String> getTopics() {
        // Splits on commas without trimming, so "a, b" yields "a" and " b", and repeated names
        // collapse in the set.
        return Stream.of(props.get("topics").split(",")).collect(Collectors.toSet());
    }

    private void validateSourceTopicAvailability() {
        Set<String> availableTopics = kafkaConsumer.listTopics().keySet();
        if (!availableTopics.containsAll(topics)) {
            log.error("One or more configured source topics are not available"
                    + " in the source kafka broker.");
            kafkaConsumer.close();
            throw new ConfigException("One or more configured source topics "
                    + "are not available in the source kafka broker.");
        }
    }

    /**
     * Returns the partition count of each configured topic.
     *
     * @return Map of topic to partition count
     */
    public ConcurrentHashMap<String, Integer> getTopicPartitionMap() {
        ConcurrentHashMap<String, Integer> topicPartitionMap = new ConcurrentHashMap<>();
        for (String topic : topics) {
            // Each call asks the broker for metadata, and the map stores only the count, for
            // example 3 for a topic with three partitions.
            List<PartitionInfo> partitionInfo = kafkaConsumer.partitionsFor(topic);
            topicPartitionMap.put(topic, partitionInfo.size());
        }
        return topicPartitionMap;
    }

    private Properties initProperties() {
        Properties properties = new Properties();
        // A fixed group id puts every instance into one consumer group, so Kafka divides the
        // subscribed partitions among them.
        properties.put("group.id", "CdlConsumer");
        // If more than 10 seconds pass between polls, the consumer is dropped from the group; the
        // loop polls for up to 1 second and then sleeps 1 second, plus the time spent parsing.
        properties.put("max.poll.interval.ms", "10000");
        // Messages from aborted or still-open Kafka transactions are not returned.
        properties.put("isolation.level", "read_committed");
        // Keys and values arrive as raw strings, and the Reader does the parsing.
        properties.put(
                "key.deserializer",
                "org.apache.kafka.common.serialization.StringDeserializer");
        properties.put(
                "value.deserializer",
                "org.apache.kafka.common.serialization.StringDeserializer");
        properties.put("bootstrap.servers", props.get("bootstrap.servers"));
        // The presence of security.protocol alone switches on the SASL settings.
        if (props.containsKey("security.protocol")) {
            properties.putAll(initSecureDmsProperties());
        }
        return properties;
    }

    private Properties initSecureDmsProperties() {
        Properties secureDmsProperties = new Properties();
        String username = props.get("username");
        CrypterUtils crypterUtils = new CrypterUtils();
        // The configured password is stored encrypted and is decrypted here before it goes into
        // the JAAS line.
        String password = crypterUtils.decryptString(props.get("password"));
        String sslJaasConfig =
                sslJaasConfigPattern
                        .replace("$USERNAME", username)
                        .replace("$PASSWORD", password);
        secureDmsProperties.put("security.protocol", props.get("security.protocol"));
        secureDmsProperties.put("ssl.truststore.location", props.get("ssl.truststore.location"));
        secureDmsProperties.put("sasl.jaas.config", sslJaasConfig);
        // PLAIN matches the PlainLoginModule named in the JAAS pattern.
        secureDmsProperties.put("sasl.mechanism", "PLAIN");
        secureDmsProperties.put("ssl.truststore.password", config.getSSLTruststorePassword());
        return secureDmsProperties;
    }

    private void manageStatus() {
        // Runs on the caller's thread. For example, a last update at 10:00:00 and a call at
        // 10:00:25 give 25 ≥ 20, so a flush happens.
        if (lastMetricUpdate == 0
                || (ChronoUnit.SECONDS.between(getDateTime(lastMetricUpdate),
                getDateTime((System.currentTimeMillis()))) >= METRIC_UPDATE_INTERVAL)) {
            // The timestamp moves on even when nothing is posted, so the next check waits a full
            // interval.
            lastMetricUpdate = System.currentTimeMillis();
            synchronized (metricsLock) {
                if (metricsChangeFlag) {
                    postCounts();
                }
            }
        }
    }

    private void postCounts() {
        // Because the lock is reentrant, the nested call from manageStatus is allowed; the
        // counters reset after posting, so each report covers only the increments since the last
        // one.
        synchronized (metricsLock) {
            taskProcessor.updateMetrics(config.getIntTaskId(), tablesProcessedIncremental,
                    recordsProcessedIncremental, dataProcessedIncremental, config.getJobExecutionId());
            metricsChangeFlag = false;
            tablesProcessedIncremental = 0;
            dataProcessedIncremental = 0;
            recordsProcessedIncremental = 0;
        }
    }

    private void updateMetrics(Struct kafkaRow, Struct before, Struct data) {
        // The name is taken as the message has it, not upper-cased, from OBJECT_NAME for DDL or
        // TABLE_NAME otherwise.
        String table = getTableAndDDLOperation(kafkaRow);
        boolean tableCountIncrement = false;
        // putIfAbsent returns null only for the first insert, so only the first record of a table
        // in this execution raises the table count.
        if (StringUtils.isNotBlank(table)
                && PROCESSED_TABLES.putIfAbsent(table + "-" + config.getJobExecutionId(),
                StringUtils.EMPTY) == null) {
            tableCountIncrement = true;
        }
        // DDL records pass null structs and add a size of 0.
        long dataSize = updateStructDataMetrics(before, data);
        updateMetrics(tableCountIncrement, dataSize);
    }

    private void updateMetrics(boolean tableCountIncrement, long dataCount) {
        synchronized (metricsLock) {
            if (tableCountIncrement) {
                tablesProcessedIncremental++;
            }
            recordsProcessedIncremental++;
            dataProcessedIncremental += dataCount;
            metricsChangeFlag = true;
        }
    }

    /**
     * Adds the StructUtils sizes of the before and after images, and a null image adds 0.
     */
    private long updateStructDataMetrics(Struct struct1, Struct struct2) {
        long size = 0;
        if (struct1 != null) {
            size += StructUtils.getSize(struct1);
        }
        if (struct2 != null) {
            size += StructUtils.getSize(struct2);
        }
        return size;
    }

    private void startPollingKafkaMessage() {
        kafkaMessageReaderFlag = true;
        Runnable runnable = new Runnable() {
            public void run() {
                while (kafkaMessageReaderFlag) {
                    // Waits up to 1 second; an empty result just leads to the sleep and the next
                    // loop.
                    ConsumerRecords<String, String> records = kafkaConsumer.poll(1000);
                    validateAndParseDrsMessage(records);
                    try {
                        // An interrupt is logged and the loop goes on, because only the flag ends
                        // it.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        log.error("Error on sleeping kafka message reader. {}", e.getMessage());
                    }
                }
                log.info("stopped polling kafka messages");
            }
        };
        kafkaMessageReaderThread = new Thread(runnable);
        kafkaMessageReaderThread.start();
    }

    private void validateAndParseDrsMessage(ConsumerRecords<String, String> records) {
        for (ConsumerRecord<String, String> record : records) {
            // Checked per record, so at most one record per heartbeat interval gets an id; when
            // heartbeats are disabled the identifier stays null.
            if (heartbeatEnabled) {
                heartbeatIdentifier = getHeartbeat();
            }
            Struct value = reader.read(record, heartbeatIdentifier);
            // Null means the reader produced nothing for this record, so it is skipped without
            // metrics.
            if (value == null) {
                continue;
            }
            String tableName;
            // A DDL message is recognised by an OBJECT_NAME field in its schema.
            boolean isDDL = value.schema().field("OBJECT_NAME") != null;
            if (isDDL) {
                // Upper-cased before lookup, for example "orders" becomes "ORDERS", so only
                // upper-case keys in tableTopicMap can match.
                tableName = value.getString("OBJECT_NAME").toUpperCase(Locale.ENGLISH);
                beforeDataStruct = null;
                dataStruct = null;
            } else {
                tableName = value.getString("TABLE_NAME").toUpperCase(Locale.ENGLISH);
                beforeDataStruct = value.getStruct("before");
                dataStruct = value.getStruct("data");
            }
            // Records for unmapped tables are dropped and are not counted in the metrics.
            if (!tableTopicMap.containsKey(tableName)) {
                continue;
            }
            updateMetrics(value, beforeDataStruct, dataStruct);
            // TIMESTAMP must hold a java.sql.Timestamp for this cast.
            long timestamp = ((Timestamp) value.get("TIMESTAMP")).getTime();
            if (heartbeatIdentifier != null) {
                // Set before prepareHeartBeatData, so the Kafka commit time it records is the
                // current time.
                lastHeartbeat = System.currentTimeMillis();
                prepareHeartBeatData(value, timestamp);
                taskProcessor.postHeartbeat(heartbeatData);
            }
            log.debug(
                    "Received message: ("
                            + record.key()
                            + ", "
                            + record.value()
                            + ") at offset "
                            + record.offset());
            // The source partition is the Kafka partition number and the offset map is empty; the
            // queue is unbounded, so add does not fail for lack of capacity.
            cdlRecordQueue.add(
                    new SourceRecord(Collections.singletonMap("partition.field", record.partition()),
                            new HashMap<>(),
                            tableTopicMap.get(tableName),
                            value.schema(), value
                    ));
        }
    }

    private String getHeartbeat() {
        // With a frequency of 60, a last heartbeat at 10:00:00 and a record at 10:00:59 give 59 <
        // 60, so null is returned; at 10:01:00 a new id is returned.
        if (lastHeartbeat == 0
                || (ChronoUnit.SECONDS.between(getDateTime(lastHeartbeat),
                getDateTime((System.currentTimeMillis()))) >= heartbeatFrequency)) {
            return UniqueIdHelper.getId();
        } else {
            return null;
        }
    }

    /**
     * Converts epoch milliseconds to local time in the JVM's default zone, so that callers can
     * measure whole seconds with ChronoUnit.
     */
    private LocalDateTime getDateTime(long timestamp) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp),
                TimeZone.getDefault().toZoneId());
    }

    private void prepareHeartBeatData(Struct cdlMessageStruct, long timestamp) {
        heartbeatData = new HeartbeatData();
        heartbeatData.setLazyUid(heartbeatIdentifier);
        heartbeatData.setSubmissionId(config.getJobExecutionId());
        heartbeatData.setSourceSchema(getSegOwner(cdlMessageStruct));
        // Uses the same DDL-or-DML rule as getTableAndDDLOperation and keeps the original case.
        heartbeatData.setSourceEntity(getTableAndDDLOperation(cdlMessageStruct));
        heartbeatData.setSourceTaskId(config.getConnectorName() + "_" + config.getIntTaskId());
        heartbeatData.setSourceCommitTime(CommonUtil.convertTimestampToSystemDate(timestamp));
        heartbeatData.setKafkaCommitTime(CommonUtil.convertTimestampToSystemDate(lastHeartbeat));
        heartbeatData.setSourceConnectionId(config.getConnectionId());
        heartbeatData.setCreatedUser(null);
        heartbeatData.setUpdatedUser(null);
    }

    private String getSegOwner(Struct value) {
        return value.getString("SEG_OWNER");
    }

    private String getTableAndDDLOperation(Struct value) {
        if (value.schema().field("OBJECT_NAME") != null) {
            return value.getString("OBJECT_NAME");
        }
        return value.getString("TABLE_NAME");
    }

    /**
     * Returns Source records from the parsed Kafka Message.
     *
     * @return List of source records
     */
    public List<SourceRecord> getParsedCDLRecords() {
        // Metrics flush here on the caller's thread, not on the poll thread.
        manageStatus();
        List<SourceRecord> parsedCDLRecords = new ArrayList<>();
        // Drains until empty, so records the poll thread adds during the drain are included too.
        while (!cdlRecordQueue.isEmpty()) {
            try {
                SourceRecord cdlRecord = cdlRecordQueue.take();
                parsedCDLRecords.add(cdlRecord);
            } catch (InterruptedException e) {
                log.error("Error on taking records from cdl queue. {}", e.getCause(), e);
            }
        }
        return parsedCDLRecords;
    }

    /**
     * Stops the polling of Kafka messages by the consumer.
     *
     */
    public void stop() {
        try {
            // Clearing the flag first lets the loop finish its current poll and sleep, and join
            // then waits for it before the consumer is touched.
            kafkaMessageReaderFlag = false;
            kafkaMessageReaderThread.join();
            kafkaMessageReaderThread = null;
            kafkaConsumer.unsubscribe();
            kafkaConsumer.close();
        } catch (InterruptedException e) {
            log.error("Error on stopping drs message poll {}", e.getCause(), e);
        }
    }
}
