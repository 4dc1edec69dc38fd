/*
 * Consumer configuration keys kept in one interface; most are standard Kafka client property
 * names, and a few are keys of this connector.
 */
package com.huawei.cdc.connect.drs.consumer.util;

/**
 * Constants used for KafkaConsumer configuration.
 */
public interface KafkaConsumerConst {

  int WAIT_TIME = 1000;

  String BOOTSTRAP_SERVERS = "bootstrap.servers";

  /**
   * Not a Kafka client property; with kerberos.domain.name and partition.field it is a key the
   * Kafka consumer itself does not act on.
   */
  String DATASTORE_TYPE = "datastore.type";

  String GROUP_ID = "group.id";

  String ISOLATION_LEVEL = "isolation.level";

  String VALUE_DESERIALIZER = "value.deserializer";

  String KEY_DESERIALIZER = "key.deserializer";

  String SASL_KERBEROS_SERVICE_NAME = "sasl.kerberos.service.name";

  String KERBEROS_DOMAIN_NAME = "kerberos.domain.name";

  String MAX_POLL_INTERVAL_MS = "max.poll.interval.ms";

  String PARTITION_FIELD = "partition.field";
}
