/*
 * Runs the MySQL snapshot from a caller-supplied binlog position rather than one read from the
 * server. setBinlogPosition must be called before readBinlogPosition runs, except for a
 * schema-only recovery snapshot, which reuses the filename already held in SourceInfo. Schema
 * change records are enqueued only when enabled and the DDL text is non-empty.
 */
package io.debezium.connector.mysql;

import com.huawei.cdc.connect.mysql.util.BinlogPosition;

import io.debezium.jdbc.JdbcConnection;
import io.debezium.relational.TableId;
import io.debezium.util.Strings;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Snapshot reader that starts the snapshot at a binlog position supplied through
 * {@link #setBinlogPosition(BinlogPosition)} instead of one read from the server.
 */
public class CDLMysqlSnapshotReader extends SnapshotReader {
	/**
	 * Read only on the non-recovery path, where a null value fails at the first getter call.
	 */
	private BinlogPosition binlogPosition;

    public CDLMysqlSnapshotReader(String name, MySqlTaskContext context) {
        super(name, context);
    }

	@Override
    protected void enqueueSchemaChanges(String dbName, Set<TableId> tables, String ddlStatement) {
        if (context.includeSchemaChangeRecords() && ddlStatement.length() != 0) {
            // schemaChanges returns how many records it passed to enqueueRecord, so the trace line
            // appears only when at least one was made.
            if (context.makeRecord().schemaChanges(dbName, tables, ddlStatement, super::enqueueRecord) > 0) {
                logger.trace("\t {}", dbName);
            }
        }
    }

    @Override
    protected void readBinlogPosition(int step, SourceInfo source, JdbcConnection mysql, AtomicReference<String> sql) {
        if (context.isSchemaOnlyRecoverySnapshot()) {
            // Recovery resumes from the offset already in source, so a missing filename leaves no
            // start point.
            if (Strings.isNullOrEmpty(source.binlogFilename())) {
                throw new IllegalStateException("Could not find existing binlog information while attempting schema only recovery snapshot");
            }
            source.startSnapshot();
        } else {
            logger.info("Step {}: read binlog position of MySQL primary server", step);
            String binlogFilename = binlogPosition.getFileName();
            long binlogStartPosition = binlogPosition.getPosition();
            source.setBinlogStartPoint(binlogFilename, binlogStartPosition);

            final String gtidSet = binlogPosition.getGtidSet();
            // A null or empty GTID set leaves the completed set in source unchanged.
            if (null != gtidSet && !gtidSet.isEmpty()) {
                source.setCompletedGtidSet(gtidSet);
            }
            logger.info("\t using binlog '{}' at position '{}'", binlogFilename, binlogStartPosition);
            source.startSnapshot();
        }
    }

	public void setBinlogPosition(BinlogPosition binlog) {
		this.binlogPosition = binlog;
	}

}
