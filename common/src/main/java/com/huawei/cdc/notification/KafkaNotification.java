package com.huawei.cdc.notification;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notification client that writes each message to the Kafka topic named by the channel, on the
 * brokers of bootstrap.servers in config.properties.
 */
public class KafkaNotification implements INotification {
    private static final Logger log = LoggerFactory.getLogger(KafkaNotification.class);

    private final Producer<String, String> producer;

    /**
     * Creates the producer.
     */
    public KafkaNotification() {
        Properties producerProps = new Properties();
        producerProps.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, CommonConfiguration.BOOTSTRAP_SERVERS);
        producerProps.put(ProducerConfig.ACKS_CONFIG, "-1");
        producerProps.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        producerProps.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        producerProps.put(AdminClientConfig.SECURITY_PROTOCOL_CONFIG, CommonConfiguration.SECURITY_PROTOCOL);
        producer = new KafkaProducer<>(producerProps);
    }

    @Override
    public void sendData(String channel, String message) {
        try {
            producer.send(new ProducerRecord<>(channel, message)).get();
        } catch (InterruptedException | ExecutionException e) {
            log.error("Failed to send notification to {}", channel, e);
            throw new ConnectException("Failed to send notification to " + channel, e);
        }
    }

    @Override
    public void close() {
        producer.close();
    }
}
