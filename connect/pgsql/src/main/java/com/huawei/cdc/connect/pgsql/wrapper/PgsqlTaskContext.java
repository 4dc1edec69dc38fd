package com.huawei.cdc.connect.pgsql.wrapper;

import io.debezium.connector.postgresql.PostgresConnectorConfig;
import io.debezium.connector.postgresql.PostgresSchema;
import io.debezium.connector.postgresql.PostgresTaskContext;
import io.debezium.connector.postgresql.connection.ReplicationConnection;
import io.debezium.relational.TableId;
import io.debezium.schema.TopicSelector;

import java.sql.SQLException;

/**
 * Adds nothing to PostgresTaskContext; config, schema and topic selector go straight to the
 * parent, and the replication connection is built by the parent.
 */
public class PgsqlTaskContext extends PostgresTaskContext {

    public PgsqlTaskContext(
            PostgresConnectorConfig config,
            PostgresSchema schema,
            TopicSelector<TableId> topicSelector) {
        super(config, schema, topicSelector);

    }

    @Override
    public ReplicationConnection createReplicationConnection(boolean exportSnapshot, boolean doSnapshot) throws SQLException {
        return super.createReplicationConnection(exportSnapshot, doSnapshot);
    }

}
