/*
 * Opens a PostgreSQL connection from the configured host, port, user, database alias and password,
 * then uses it once to list the tables of the configured schema with their partitions.
 * createConnection must run before getAllTablesWithPartitions, which reads the shared connection
 * field and closes it when done. Failures in either step surface as IllegalArgumentException.
 */
package com.huawei.cdc.connect.pgsql.processor;

import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.postgresql.jdbc.PgConnection;
import org.postgresql.util.HostSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgDbConnection {

	static final Logger log = LoggerFactory.getLogger(PgDbConnection.class);
	HostSpec hostSpec;
	ConnectorConfig config;
	/**
	 * Carries the password only until a connection succeeds, after which it is dropped.
	 */
	Properties properties;
	PgConnection connection;

	public PgDbConnection(ConnectorConfig config) {
		this.config = config;
		hostSpec = new HostSpec(config.getDbHostName(), config.getDbPort());
		properties = new Properties();
		properties.put("password", config.getDbUserPad());

	}

	public PgConnection createConnection() {
		try {
			connection = new PgConnection(new HostSpec[] { hostSpec }, config.getDbUser(), config.getDbNameAlias(),
					properties, "");
			log.debug("Connected to postgreSQL to get tables list");
			properties = null;
		} catch (SQLException e) {
			// handlePgDbConnExcep closes and throws, so the return below is reached only after a
			// successful connect.
			handlePgDbConnExcep(e);
		}
		return connection;
	}

	private void handlePgDbConnExcep(SQLException e) {
		log.error("Error while connecting to PostgreSQL database to get tables info", e);
		close();
		throw new IllegalArgumentException(
				"Error while connecting to PostgreSQL database to get tables info" + e.getMessage());
	}

	/**
	 * Maps each table name to the lower-cased names of its partitions, and a table without
	 * partitions maps to a set holding its own name. For example, rows (orders, Orders_P1) and
	 * (orders, orders_p2) give orders -> {orders_p1, orders_p2}.
	 */
	public Map<String, Set<String>> getAllTablesWithPartitions(ConnectorConfig config) {
		Map<String, Set<String>> tables = new HashMap<>();
		ResultSet resultSet = null;
		try {
			// quotes are doubled so the schema name stays inside its SQL string literal
			PreparedStatement statement = connection
					.prepareStatement(PgSQL.TABLE_PARTITION_LIST.replace("$SCHEMA", config.getSchema().replace("'", "''")));
			statement.setString(1, config.getSchema());
			resultSet = statement.executeQuery();
			while (resultSet.next()) {
				if (tables.containsKey(resultSet.getString("tablename"))) {
					Set<String> tablePartitions = tables.get(resultSet.getString("tablename"));
					tablePartitions.add(resultSet.getString("partitionname").toLowerCase(Locale.ENGLISH));
					tables.put(resultSet.getString("tablename"), tablePartitions);
				} else {
					Set<String> partitions = new HashSet<>();
					partitions.add(resultSet.getString("partitionname").toLowerCase(Locale.ENGLISH));
					tables.put(resultSet.getString("tablename"), partitions);
				}
			}
		} catch (SQLException e) {
			// logException throws, and the finally block still closes the result set and the
			// connection before the exception propagates.
			logException(e);
		} finally {
			if (null != resultSet) {
				try {
					resultSet.close();
				} catch (SQLException throwables) {
					log.warn("Exception while closing result set");
				}
			}
			close();
		}
		return tables;
	}

	private void logException(SQLException e) {
		log.error("Error while getting table info from PostgreSQL database ");
		throw new IllegalArgumentException(
				"Error while connecting to PostgreSQL database to get tables info", e);
	}

	/**
	 * Does nothing when no connection was opened or it is already closed, and close errors are
	 * only logged.
	 */
	public void close() {
		try {
			if (connection != null && !connection.isClosed()) {
				connection.close();
			}
			log.debug("Closed PostgreSQL Connection");
		} catch (SQLException e) {
			log.warn("Exception while closing schema connection");
		}
	}
}
