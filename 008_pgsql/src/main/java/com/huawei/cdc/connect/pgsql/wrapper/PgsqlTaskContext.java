package com.huawei.cdc.connect.pgsql.wrapper;

import io.debezium.connector.postgresql.PostgresConnectorConfig;
import io.debezium.connector.postgresql.PostgresSchema;
import io.debezium.connector.postgresql.PostgresTaskContext;
import io.debezium.relational.TableId;
import io.debezium.schema.TopicSelector;

/**
 * Adds nothing to PostgresTaskContext; config, schema and topic selector go straight to the
 * parent.
 */
public class PgsqlTaskContext extends PostgresTaskContext {

    public PgsqlTaskContext(
            PostgresConnectorConfig config,
            PostgresSchema schema,
            TopicSelector<TableId> topicSelector) {
        super(config, schema, topicSelector);

    }

}
