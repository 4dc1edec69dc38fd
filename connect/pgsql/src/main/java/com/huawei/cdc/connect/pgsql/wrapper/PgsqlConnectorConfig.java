/*
 * Exposes a few Debezium PostgreSQL connector settings to this package: the snapshotter, the
 * replication slot name, the logical-decoding plugin and the toastable-data refresh flag. Most
 * calls go straight to the parent.
 */
package com.huawei.cdc.connect.pgsql.wrapper;

import io.debezium.config.Configuration;
import io.debezium.connector.postgresql.PostgresConnectorConfig;
import io.debezium.connector.postgresql.spi.Snapshotter;

public class PgsqlConnectorConfig extends PostgresConnectorConfig {

    public PgsqlConnectorConfig(Configuration config) {
        super(config);
    }

    @Override
    public Snapshotter getSnapshotter() {
        return super.getSnapshotter();
    }

    public String getSlotName() {
        return super.slotName();
    }

    /**
     * Re-reads and parses the plugin name from the raw configuration on each call, so a changed
     * plugin setting shows up without rebuilding this object.
     */
    public PostgresConnectorConfig.LogicalDecoder plugin() {
        return PostgresConnectorConfig.LogicalDecoder.parse(getConfig().getString(PostgresConnectorConfig.PLUGIN_NAME));
    }

    @Override
    public boolean skipRefreshSchemaOnMissingToastableData() {
        return super.skipRefreshSchemaOnMissingToastableData();
    }
}
