/*
 * Keeps a fixed-size pool of JDBC connection pairs, each pairing one connection to the comparison
 * source with one to the target. The constructor fills a static blocking queue, so the pool is
 * shared across the process and building a new pool replaces that queue. The static borrow and
 * return methods work only after a pool has been built. Callers take a pair, waiting while none is
 * free, and then either return it with addConnectionPairToPool or close it with
 * closeConnectionPair. getDbConnection picks the connector from each side's type value.
 */
package com.huawei.cdc.datacomparison;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPool {
    Connection sourceConnection;
    Connection targetConnection;
    /**
     * Static, so every instance and every static method share one queue; it is null until the
     * first constructor runs.
     */
    static ArrayBlockingQueue<ConnectionPair> connectionPairs;
    static final Logger log = LoggerFactory.getLogger(ConnectionPool.class);

    public ConnectionPool(Map<String, String> sourceConfig, Map<String, String> targetConfig, int size, Map<String, String> configs) throws SQLException, ClassNotFoundException {
        initializeConnections(sourceConfig, targetConfig, size, configs);
    }

    public static ConnectionPair getConnectionPairFromPool() throws InterruptedException {
        ConnectionPair connectionPair = null;
        try {
            // take() waits until a pair is free; on interrupt the error is logged and a new
            // InterruptedException carrying only the message is thrown.
            connectionPair = connectionPairs.take();
        } catch (InterruptedException e) {
            log.error("Error getting ConnectionPair from the queue: ", e);
            throw new InterruptedException(e.getMessage());
        }
        return connectionPair;
    }

    public static void addConnectionPairToPool(ConnectionPair connectionPair) {
        // add() on a full bounded queue throws IllegalStateException, so each pair taken from the
        // pool must be returned only once.
        connectionPairs.add(connectionPair);
    }

    /**
     * Opens both connections for each slot until the queue holds exactly size pairs. If a
     * connection fails, the connections opened so far are closed and the exception stops the loop.
     */
    public void initializeConnections(Map<String, String> sourceConfig, Map<String, String> targetConfig, int size, Map<String, String> configs) throws SQLException, ClassNotFoundException {
        // The capacity equals size, so the queue never holds more pairs than this loop opens; a
        // size of zero or less makes ArrayBlockingQueue throw IllegalArgumentException.
        connectionPairs = new ArrayBlockingQueue<>(size);
        while (connectionPairs.size() < size) {
            // Reset each round so that the cleanup below closes only a source connection opened in
            // this round.
            this.sourceConnection = null;
            try {
                this.sourceConnection = getDbConnection(sourceConfig.get("type"), sourceConfig, configs);
                this.targetConnection = getDbConnection(targetConfig.get("type"), targetConfig, configs);
            } catch (SQLException | ClassNotFoundException | RuntimeException e) {
                // When the target connection fails, this round's source connection is open but not
                // yet queued, so it is closed here; closeConnections then closes the pairs already
                // queued.
                if (sourceConnection != null) {
                    sourceConnection.close();
                }
                closeConnections();
                throw e;
            }
            connectionPairs.add(new ConnectionPair(sourceConnection, targetConnection));
        }
    }

    public Connection getDbConnection(String dbType, Map<String, String> dbConfig, Map<String, String> configs) throws SQLException, ClassNotFoundException {
        Connection conn = null;
        // Locale.ENGLISH keeps the lowercase match independent of the default locale, so "MySQL"
        // and "ORACLE" both match; a null type throws NullPointerException.
        switch (dbType.toLowerCase(Locale.ENGLISH)) {
            case "oracle":
                OracleConnectorImpl oracleConnector = new OracleConnectorImpl();
                conn = oracleConnector.getConnection(dbConfig);
                break;
            case "gaussforpostgres":
                conn = getNewGaussConnection(dbConfig);
                break;
            case "mysql":
                MysqlConnectorImpl mysqlConnector = new MysqlConnectorImpl();
                conn = mysqlConnector.getConnection(dbConfig);
                break;
            case "pgsql":
                PostgresConnectorImpl postgresConnector = new PostgresConnectorImpl();
                conn = postgresConnector.getConnection(dbConfig);
                break;
            // All three types use the Hive connector built from the global configs; the side's own
            // dbConfig is not passed.
            case "kafka":
            case "hdfs":
            case "hudi":
                HiveConnectorImpl kafkaHiveConnector = new HiveConnectorImpl(configs);
                conn = kafkaHiveConnector.getConnection(null);
                break;
            default:
                throw new IllegalStateException("Unexpected value in source.config or target.config: " + dbType);
        }
        return conn;
    }


    private Connection getNewGaussConnection(Map<String, String> dbConfig) throws SQLException, ClassNotFoundException {
        String driver = "com.huawei.gauss100.jdbc.Driver";
        String sourceURL = "jdbc:gaussdb://" + dbConfig.get("host") +
                ":" + dbConfig.get("port") +
                "/" + dbConfig.get("db.name.alias");
        Connection conn = null;
        try {
            Class.forName(driver);
            conn = DriverManager.getConnection(sourceURL, dbConfig.get("user"), dbConfig.get("password"));
        } catch (SQLException e) {
            log.error("Gauss connection failed with the following exception: ", e);
            throw new SQLException("Gauss connection failed with the following exception ", e);
        } catch (ClassNotFoundException e) {
            log.error("Error While connecting to Gauss DB: ", e);
            throw new ClassNotFoundException("Error While connecting to Gauss DB ", e);
        }
        return conn;
    }

    public void closeConnections() {
        connectionPairs.forEach((connectionPair) -> {
            try {
                // The inner finally closes the target even when closing the source throws. Either
                // failure is logged rather than rethrown, and the pair is removed from the queue
                // in every case.
                try {
                    connectionPair.getSourceConnection().close();
                } finally {
                    connectionPair.getTargetConnection().close();
                }
            } catch (SQLException e) {
                log.warn("Closing connections failed with the following exception {}", e.getMessage());
            } finally {
                connectionPairs.remove(connectionPair);
            }
        });
    }

    /**
     * Closes one pair with the same order and logging as closeConnections; remove has no effect if
     * the pair is not in the queue, as with a borrowed pair.
     */
    public static void closeConnectionPair(ConnectionPair connectionPair) {
        try {
            try {
                connectionPair.getSourceConnection().close();
            } finally {
                connectionPair.getTargetConnection().close();
            }
        } catch (SQLException e) {
            log.warn("Closing connections failed with the following exception {}", e.getMessage());
        } finally {
            connectionPairs.remove(connectionPair);
        }
    }

    /**
     * Couples one source and one target connection so that a caller gets both sides together.
     */
    static class ConnectionPair {
        Connection sourceConnection;
        Connection targetConnection;

        public ConnectionPair(Connection sourceConnection, Connection targetConnection) {
            this.sourceConnection = sourceConnection;
            this.targetConnection = targetConnection;
        }

        public Connection getSourceConnection() {
            return sourceConnection;
        }

        public Connection getTargetConnection() {
            return targetConnection;
        }
    }
}
