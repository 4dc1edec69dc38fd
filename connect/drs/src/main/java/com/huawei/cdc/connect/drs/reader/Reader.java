package com.huawei.cdc.connect.drs.reader;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.data.Struct;

/**
 * Turns one DRS JSON change message read from the source Kafka into a CDL message struct.
 */
public interface Reader {

    /**
     * Reads a DRS message.
     *
     * @param record DRS message as read from the source Kafka
     * @param heartbeatIdentifier heartbeat id to put in a DML message, or null
     * @return the CDL message struct, or null when the message is to be skipped
     */
    Struct read(ConsumerRecord<String, String> record, String heartbeatIdentifier);
}
