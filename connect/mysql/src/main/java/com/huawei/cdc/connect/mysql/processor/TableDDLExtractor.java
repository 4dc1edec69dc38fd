/*
 * Worker thread that takes table names from a shared queue and asks MySQL for each one's CREATE
 * TABLE statement over its own connection. It puts that statement text on queryQueue. Several
 * workers can drain the same tableQueue, since poll hands each name to one worker only. The
 * completed counter is decremented when the worker ends, even after a failure.
 */
package com.huawei.cdc.connect.mysql.processor;

import com.huawei.cdc.common.util.DBDriverManager;
import com.huawei.cdc.connect.mysql.config.ConnectorConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableDDLExtractor extends Thread {
    public static final Logger log = LoggerFactory.getLogger(TableDDLExtractor.class);
    private final LinkedBlockingQueue<String> tableQueue;
    private final LinkedBlockingQueue<String> queryQueue;
    private final ConnectorConfig config;
    private final AtomicInteger completed;

    public TableDDLExtractor(LinkedBlockingQueue<String> tableQueue,
                             LinkedBlockingQueue<String> queryQueue,
                             ConnectorConfig config,
                             AtomicInteger completed) {
        this.tableQueue = tableQueue;
        this.queryQueue = queryQueue;
        this.config = config;
        this.completed = completed;
    }

    @Override
    public void run() {
        // One connection and one statement serve every table this thread takes, and both are
        // closed when extraction ends or throws.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            extractDDL(statement);
        } catch (Exception exception) {
            log.error("Error caught during the extraction of DDL for auto schema creation", exception);
        }
        // Placed after the try so the counter falls even when the connection cannot be opened.
        completed.decrementAndGet();
    }

    private void extractDDL(Statement statement) throws Exception {
        while (true) {
            String table = this.tableQueue.poll();
            // poll does not wait, so the first empty poll ends this worker even if more names are
            // added later.
            if (table == null) {
                break;
            } else if (StringUtils.isNotBlank(table)) {
                String query = "SHOW CREATE TABLE " + table;
                try (ResultSet resultSet = statement.executeQuery(query)) {
                    // Column 2 of SHOW CREATE TABLE holds the statement text. A table that returns
                    // no row adds nothing, and a query error ends this worker's loop, leaving
                    // remaining names to other workers.
                    if (resultSet.next()) {
                        queryQueue.put(resultSet.getString(2));
                    }
                }
            }
        }
    }

    /**
     * Protected so a subclass can supply the connection. It goes through the DBDriverManager
     * singleton with the configured user, pad and driver file name.
     */
    protected Connection getConnection() throws SQLException {
        String url = this.getConnectionURL();
        return DBDriverManager.getInstance().getConnection(url,
                this.config.getUser(), this.config.getPad(),
                this.config.getDBDriverFileName());
    }

    /**
     * Builds a jdbc:mysql URL from the configured host and port, with the configured schema as the
     * default database.
     */
    private String getConnectionURL() {
        return "jdbc:mysql://" + this.config.getHost() + ":" + this.config.getPort() + "/" + this.config.getSchemaName();
    }

}
