package com.huawei.cdc.connect.mysql;

import com.huawei.cdc.connect.mysql.processor.TaskProcessor;

import io.debezium.config.Configuration;
import io.debezium.connector.mysql.BinlogReader;
import io.debezium.connector.mysql.CDLMysqlSnapshotReader;
import io.debezium.connector.mysql.ChainedReader;
import io.debezium.connector.mysql.Filters;
import io.debezium.connector.mysql.MySqlTaskContext;

import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.source.SourceRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs Debezium's MySQL readers for one task: a snapshot that starts at the processor's binlog
 * position, then the binlog reader. The records are handed back as Debezium makes them.
 */
public class MySQLDebeziumAdapter {

    private static final Logger log = LoggerFactory.getLogger(MySQLDebeziumAdapter.class);

    private MySqlTaskContext taskContext;

    private ChainedReader readers;

    /**
     * Starts the readers.
     *
     * @param taskProcessor processor holding the start position
     * @param debeziumProps Debezium MySQL connector settings
     */
    public void start(TaskProcessor taskProcessor, Map<String, String> debeziumProps) {
        Configuration config = Configuration.from(debeziumProps);
        taskContext = new MySqlTaskContext(config, new Filters.Builder(config).build());
        taskContext.start();
        taskContext.initializeHistoryStorage();

        CDLMysqlSnapshotReader snapshotReader = new CDLMysqlSnapshotReader("snapshot", taskContext);
        snapshotReader.setBinlogPosition(taskProcessor.getStartPosition());
        readers = new ChainedReader.Builder()
                .addReader(snapshotReader)
                .addReader(new BinlogReader("binlog", taskContext, null))
                .build();
        readers.initialize();
        readers.start();
        log.info("Debezium readers started for {}", config.getString("database.server.name"));
    }

    /**
     * Returns the records read since the last call, or null when there are none.
     */
    public List<SourceRecord> poll() throws InterruptedException {
        if (readers == null) {
            return null;
        }
        return readers.poll();
    }

    /**
     * Stops the readers and closes the database connections and history.
     */
    public void stop() {
        if (readers != null) {
            readers.stop();
            readers.destroy();
            readers = null;
        }
        if (taskContext != null) {
            taskContext.shutdown();
            taskContext = null;
        }
    }
}
