/*
 * Extends Debezium's PostgreSQL schema with no added state. The constructor passes the config,
 * type registry, database charset and topic selector to the parent unchanged, and the refresh
 * override only delegates.
 */
package com.huawei.cdc.connect.pgsql.wrapper;

import io.debezium.connector.postgresql.PostgresConnectorConfig;
import io.debezium.connector.postgresql.PostgresSchema;
import io.debezium.connector.postgresql.TypeRegistry;
import io.debezium.connector.postgresql.connection.PostgresConnection;
import io.debezium.relational.TableId;
import io.debezium.schema.TopicSelector;

import java.nio.charset.Charset;
import java.sql.SQLException;

public class PgsqlSchema extends PostgresSchema {

    public PgsqlSchema(PostgresConnectorConfig config,
                       TypeRegistry typeRegistry,
                       Charset databaseCharset,
                       TopicSelector<TableId> topicSelector) {
        super(config, typeRegistry, databaseCharset, topicSelector);

    }

    /**
     * Table reload for one table id is entirely the parent's work; the toastable-columns flag is
     * forwarded as given.
     */
    @Override
    public void refresh(PostgresConnection connection, TableId tableId,
                           boolean refreshToastableColumns) throws SQLException {

        super.refresh(connection, tableId, refreshToastableColumns);
    }

}
