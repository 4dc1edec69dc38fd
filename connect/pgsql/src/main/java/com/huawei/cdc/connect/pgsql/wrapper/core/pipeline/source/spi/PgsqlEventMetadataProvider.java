/*
 * Extracts event metadata from a change record's value struct through its nested "source" struct:
 * an event timestamp, an offset position, and a transaction id. Each method returns null when the
 * value or its source struct is absent.
 */
package com.huawei.cdc.connect.pgsql.wrapper.core.pipeline.source.spi;

import io.debezium.pipeline.source.spi.EventMetadataProvider;
import io.debezium.pipeline.spi.OffsetContext;
import io.debezium.schema.DataCollectionId;
import io.debezium.time.Conversions;
import io.debezium.util.Collect;

import java.time.Instant;
import java.util.Map;

import org.apache.kafka.connect.data.Struct;

public class PgsqlEventMetadataProvider implements EventMetadataProvider {

    @Override
    public Instant getEventTimestamp(DataCollectionId source, OffsetContext offset, Object key, Struct value) {
        if (value == null) {
            return null;
        }
        final Struct sourceInfo = value.getStruct("source");
        if (sourceInfo == null) {
            return null;
        }

        // Prefer the microsecond timestamp when the source schema provides it
        if (sourceInfo.schema().field("ts_usec") != null) {
            // Used only when the source schema defines ts_usec.
            final Long timestamp = sourceInfo.getInt64("ts_usec");
            // Microseconds become an Instant; 1500000 gives 1.5 seconds after the epoch.
            return timestamp == null ? null : Conversions.toInstantFromMicros(timestamp);
        }

        // This fallback expects the source schema to carry ts_ms, in milliseconds since the epoch.
        final Long timestamp = sourceInfo.getInt64("ts_ms");
        return timestamp == null ? null : Instant.ofEpochMilli(timestamp);
    }

    @Override
    public Map<String, String> getEventSourcePosition(DataCollectionId source, OffsetContext offset, Object key, Struct value) {
        if (value == null) {
            return null;
        }
        final Struct sourceInfo = value.getStruct("source");
        if (sourceInfo == null) {
            return null;
        }
        Long xmin = sourceInfo.getInt64("xmin");
        // The position always holds lsn as a decimal string, for example "123456".
        Map<String, String> position = Collect.hashMapOf(
                "lsn", Long.toString(sourceInfo.getInt64("lsn")));
        // The xmin entry is added only when the source carries a value.
        if(xmin != null) {
            position.put("xmin", Long.toString(xmin));
        }
        return position;
    }

    @Override
    public String getTransactionId(DataCollectionId source, OffsetContext offset, Object key, Struct value) {
        if (value == null) {
            return null;
        }
        final Struct sourceInfo = value.getStruct("source");
        if (sourceInfo == null) {
            return null;
        }
        final Long txId = sourceInfo.getInt64("txId");
        // A present transaction id becomes its decimal string; 42 gives "42".
        return txId == null ? null : Long.toString(txId);
    }
}
