/*
 * Runs the MySQL source connector in an embedded Kafka Connect cluster against a live database and
 * checks the JSON change records it publishes. startConnect builds one worker with schemaless JSON
 * values, writes the config.properties the connector reads from CDL_CONF_DIR, and creates the
 * capture user. Each test then recreates its own database and starts capture at the binlog's
 * current end through connectorProps. It waits in awaitSnapshots until its tasks' snapshots are
 * done, runs SQL as root through sql, and reads topics back with consume. The cluster and the
 * encrypted password are static and shared by all tests, and each test deletes its connector when
 * it ends.
 */
package com.huawei.cdc.connect.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MySQL source connector in Kafka Connect, capturing a MariaDB with its binlog on (ROW format,
 * full row image), reached at the mysql.host and mysql.port system properties as root without a
 * password. The connector logs in as a user of its own with the grants it needs.
 */
public class MysqlSourceConnectorTest {

    /**
     * The JDBC URL names no database, so statements either qualify table names or issue USE first.
     * The same host and port defaults feed the connector's host and port settings.
     */
    private static final String URL = "jdbc:mysql://" + System.getProperty("mysql.host", "127.0.0.1") + ":"
            + System.getProperty("mysql.port", "3306") + "/?useSSL=false&allowPublicKeyRetrieval=true";

    /**
     * Parses each consumed record value, which is plain JSON because the worker's value converter
     * has schemas disabled.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Started once before all tests and stopped after them; each test adds and removes its own
     * connector on it.
     */
    private static EmbeddedConnectCluster connect;

    /**
     * The capture user's password as CrypterUtil.encrypt returns it, the form every connector gets
     * as its password property; it is set in startConnect, so connectorProps relies on that having
     * run.
     */
    private static String password;

    @BeforeClass
    public static void startConnect() throws Exception {
        Map<String, String> workerProps = new HashMap<>();
        // With schemas disabled each record value is the bare JSON object, which is what MAPPER
        // parses and the assertions compare.
        workerProps.put("value.converter", "org.apache.kafka.connect.json.JsonConverter");
        workerProps.put("value.converter.schemas.enable", "false");
        connect = new EmbeddedConnectCluster.Builder().name("mysql-connect").numWorkers(1)
                .workerProps(workerProps).build();
        connect.start();
        // The worker's REST address; its host and port become cdl.connect.servers.
        URI rest = URI.create(connect.endpointForResource(""));
        // CDL_CONF_DIR must be set; new File throws NullPointerException on a null path.
        File confDir = new File(System.getenv("CDL_CONF_DIR"));
        confDir.mkdirs();
        try (Writer writer = new FileWriter(new File(confDir, "config.properties"))) {
            writer.write("bootstrap.servers=" + connect.kafka().bootstrapServers() + "\n"
                    + "cdl.connect.servers=" + rest.getHost() + ":" + rest.getPort() + "\n"
                    + "db.driver.path=" + System.getProperty("driver.dir") + "\n"
                    + "crypter.security.config.path=" + new File(confDir, "crypter").getAbsolutePath() + "\n");
        }
        // The instance is dropped at once; only its constructor's effect is used, before the first
        // encrypt call.
        new CrypterUtils();
        password = CrypterUtil.encrypt("mysqldrs-pass");
        // IF NOT EXISTS lets setup run again on a server that already has the user. The grants
        // cover reading tables for the snapshot, locking and reloading, and reading the binlog as
        // a replica.
        sql("CREATE USER IF NOT EXISTS 'mysqldrs_cdc'@'%' IDENTIFIED BY 'mysqldrs-pass'",
                "GRANT SELECT, RELOAD, LOCK TABLES, SHOW DATABASES, REPLICATION SLAVE, REPLICATION CLIENT "
                        + "ON *.* TO 'mysqldrs_cdc'@'%'");
    }

    @AfterClass
    public static void stopConnect() {
        // connect stays null when building or starting the cluster failed, and then there is
        // nothing to stop.
        if (connect != null) {
            connect.stop();
        }
    }

    @Test
    public void capturesRowChangesAndDdl() throws Exception {
        // Dropping the database first makes the test repeatable on a server that keeps data
        // between runs.
        sql("DROP DATABASE IF EXISTS mysqldrs_binlog", "CREATE DATABASE mysqldrs_binlog",
                "CREATE TABLE mysqldrs_binlog.t1 (id INT PRIMARY KEY, name VARCHAR(20))",
                "CREATE TABLE mysqldrs_binlog.t2 (id INT PRIMARY KEY, qty INT)");
        // The start position is read after the tables exist, so their CREATE TABLE statements lie
        // before it and are not replayed as changes.
        Map<String, String> props = connectorProps("mysqldrs_binlog", "binlog_global");
        props.put("enable.ddl", "true");
        // The mapping sends t2's rows to binlog_t2, so no t2 record appears on binlog_global.
        props.put("topic.table.mapping", "[{\"topicName\":\"binlog_t2\",\"tableName\":\"t2\"}]");
        connect.configureConnector("binlog", props);
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning("binlog", 1, "binlog not running");
        // No change may be made before this returns; see awaitSnapshots.
        awaitSnapshots("binlog", 1);

        // Statements run in the captured database, as an application's do.
        sql("USE mysqldrs_binlog", "INSERT INTO t1 VALUES (1, 'a')", "INSERT INTO t2 VALUES (1, 5)",
                "UPDATE t1 SET name = 'b' WHERE id = 1", "UPDATE t2 SET id = 2 WHERE id = 1", "DELETE FROM t1 WHERE id = 1",
                "ALTER TABLE t1 ADD COLUMN note VARCHAR(10)", "INSERT INTO t1 VALUES (2, 'c', 'n')",
                "CREATE INDEX i1 ON t1 (name)", "DROP INDEX i1 ON t1",
                "CREATE TABLE t3 (id INT PRIMARY KEY, mark VARCHAR(5) DEFAULT ';')", "INSERT INTO t3 (id) VALUES (1)");
        // A DDL event reloads the table's columns as they are when it is read, so t3 must still
        // exist then.
        consume(9, "binlog_global");
        // The assertions expect the rename and drop on t3's partition, after its insert.
        sql("USE mysqldrs_binlog", "RENAME TABLE t3 TO t4", "DROP TABLE t4");

        // A fresh consumer group reads from the earliest offset again, so eleven is the total: the
        // nine above plus RENAME_OBJECT and DROP_TABLE.
        Map<Integer, List<JsonNode>> global = consume(11, "binlog_global");
        // t3, new since the start, gets a partition of its own once its first row comes; its
        // CREATE_TABLE, read before that, is on partition 0 with the DDL of tables without one.
        assertEquals("[CREATE_TABLE]", operations(global.get(0)));
        assertEquals("[INSERT, UPDATE, DELETE, ALTER_TABLE, INSERT, CREATE_INDEX, DROP_INDEX]",
                operations(global.get(1)));
        assertEquals("[INSERT, RENAME_OBJECT, DROP_TABLE]", operations(global.get(2)));
        // The first record on t1's partition is the insert of (1, 'a'): data holds the row after
        // the change and unique its primary key columns.
        JsonNode insert = global.get(1).get(0);
        assertEquals("MYSQL", insert.get("DATA_STORE").asText());
        assertEquals("mysqldrs_binlog", insert.get("SEG_OWNER").asText());
        assertEquals("{\"id\":1,\"name\":\"a\"}", insert.get("data").toString());
        assertEquals("{\"id\":1}", insert.get("unique").toString());
        // Index 2 is the DELETE, whose before image is the row as the earlier UPDATE left it.
        assertEquals("{\"id\":1,\"name\":\"b\"}", global.get(1).get(2).get("before").toString());
        // Index 4 is the insert after ALTER TABLE, so its data includes the new note column.
        assertEquals("{\"id\":2,\"name\":\"c\",\"note\":\"n\"}", global.get(1).get(4).get("data").toString());
        assertEquals("t3", global.get(0).get(0).get("OBJECT_NAME").asText());
        // The semicolon inside the quoted default does not end the statement.
        assertEquals(2, global.get(0).get(0).get("data").get("TABLE_METADATA").get("COLUMNS").size());

        // Changing the key comes as one UPDATE with before id 1 and data id 2, not as a delete and
        // an insert.
        List<JsonNode> t2 = consume(2, "binlog_t2").get(0);
        assertEquals("[INSERT, UPDATE]", operations(t2));
        assertEquals("{\"id\":1,\"qty\":5}", t2.get(1).get("before").toString());
        assertEquals("{\"id\":2,\"qty\":5}", t2.get(1).get("data").toString());

        // consume asserts the count, so exactly two CREATE_TABLE records arrive on this topic,
        // both on partition 0.
        assertEquals("[CREATE_TABLE, CREATE_TABLE]", operations(consume(2, "cdl_schema_ddl_binlog").get(0)));
        // Removing the connector leaves the shared cluster free for the next test's connector.
        connect.deleteConnector("binlog");
    }

    /**
     * With DDL capture off and two tasks, each row comes once, and a row written after a column
     * was added still comes out.
     */
    @Test
    public void tasksSplitTablesAndFollowAlterWithoutDdlCapture() throws Exception {
        // No USE statement follows, so every table name below is qualified.
        sql("DROP DATABASE IF EXISTS mysqldrs_binlogb", "CREATE DATABASE mysqldrs_binlogb",
                "CREATE TABLE mysqldrs_binlogb.t1 (id INT PRIMARY KEY)", "CREATE TABLE mysqldrs_binlogb.t2 (id INT PRIMARY KEY)");
        Map<String, String> props = connectorProps("mysqldrs_binlogb", "binlogb_global");
        props.put("tasks.max", "2");
        props.put("schema.auto.creation", "false");
        connect.configureConnector("binlogb", props);
        // Both tasks must be running, and awaitSnapshots then waits for two completed snapshots.
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning("binlogb", 2, "binlogb not running");
        awaitSnapshots("binlogb", 2);

        sql("INSERT INTO mysqldrs_binlogb.t1 VALUES (1)", "INSERT INTO mysqldrs_binlogb.t2 VALUES (1)",
                "ALTER TABLE mysqldrs_binlogb.t1 ADD COLUMN note VARCHAR(10)",
                "INSERT INTO mysqldrs_binlogb.t1 VALUES (2, 'n')");

        // consume fails if a fourth record arrives in its grace period, which is how a row
        // delivered by both tasks would show.
        Map<Integer, List<JsonNode>> records = consume(3, "binlogb_global");
        List<String> rows = new ArrayList<>();
        // Rows are gathered from every partition and sorted as strings, since the order between
        // tasks is not fixed.
        records.values().forEach(list -> list.forEach(r -> rows.add(r.get("data").toString())));
        rows.sort(null);
        assertEquals("[{\"id\":1}, {\"id\":1}, {\"id\":2,\"note\":\"n\"}]", rows.toString());
        connect.deleteConnector("binlogb");
    }

    /** An update of a row whose geometry column is NULL comes out with a null before value. */
    @Test
    public void updatesRowWithNullGeometry() throws Exception {
        // p is a nullable POINT column, and n is changed later so that the row gets an update.
        sql("DROP DATABASE IF EXISTS mysqldrs_binlogg", "CREATE DATABASE mysqldrs_binlogg",
                "CREATE TABLE mysqldrs_binlogg.g (id INT PRIMARY KEY, p POINT NULL, n INT)");
        connect.configureConnector("binlogg", connectorProps("mysqldrs_binlogg", "binlogg_global"));
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning("binlogg", 1, "binlogg not running");
        awaitSnapshots("binlogg", 1);
        // The insert stores NULL in both p and n; the update then carries a before image whose
        // geometry is NULL.
        sql("INSERT INTO mysqldrs_binlogg.g VALUES (1, NULL, NULL)", "UPDATE mysqldrs_binlogg.g SET n = 5");
        // Only the lowest partition's list is taken, so both records must be on it for get(1) to
        // exist.
        List<JsonNode> records = consume(2, "binlogg_global").values().iterator().next();
        // Index 1 is the UPDATE; its before image keeps p as a JSON null.
        assertEquals("{\"id\":1,\"p\":null,\"n\":null}", records.get(1).get("before").toString());
        connect.deleteConnector("binlogg");
    }

    /**
     * Builds the settings all tests share and places the start of capture at the binlog's current
     * end.
     */
    private static Map<String, String> connectorProps(String database, String globalTopic) throws SQLException {
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", MysqlSourceConnector.class.getName());
        props.put("tasks.max", "1");
        props.put("host", System.getProperty("mysql.host", "127.0.0.1"));
        props.put("port", System.getProperty("mysql.port", "3306"));
        props.put("user", "mysqldrs_cdc");
        props.put("password", password);
        props.put("schema", database);
        props.put("global.topic", globalTopic);
        // The driver jar is looked up under db.driver.path, written as the driver.dir property in
        // startConnect.
        props.put("db.driver.file.name", "mysql-connector-java.jar");
        // Debezium 1.4 parses every DDL in the binlog; MariaDB's own statements (CREATE OR REPLACE
        // USER...) by other users of the server would stop it.
        props.put("dbz.database.history.skip.unparseable.ddl", "true");
        // SHOW MASTER STATUS gives the binlog file now being written and the offset after its last
        // event, so the connector reads only changes made after this call. Without a binlog the
        // result has no row and getString throws SQLException.
        try (Connection connection = DriverManager.getConnection(URL, "root", "");
             Statement statement = connection.createStatement();
             ResultSet status = statement.executeQuery("SHOW MASTER STATUS")) {
            status.next();
            props.put("start.binlog", status.getString("File"));
            props.put("start.position", status.getString("Position"));
        }
        return props;
    }

    /**
     * Debezium's snapshot reads the tables' current definitions while the binlog is read from the
     * earlier start position, so changes are made only once each task's snapshot is done.
     */
    private static void awaitSnapshots(String connector, int tasks) throws Exception {
        // The embedded worker runs in this JVM, so Debezium's snapshot metrics are MBeans on the
        // platform server.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Matches every connector's snapshot MBean; the server key property then picks this
        // connector's.
        ObjectName pattern = new ObjectName("debezium.mysql:type=connector-metrics,context=snapshot,*");
        long deadline = System.currentTimeMillis() + 60_000L;
        while (true) {
            int completed = 0;
            for (ObjectName name : server.queryNames(pattern, null)) {
                // The server name must be the connector name followed by digits only, so binlog
                // does not match binlogb0, because b is not a digit.
                if (name.getKeyProperty("server").matches(connector + "\\d+")
                        && Boolean.TRUE.equals(server.getAttribute(name, "SnapshotCompleted"))) {
                    completed++;
                }
            }
            // Returns only when exactly the expected number of completed snapshots is seen.
            if (completed == tasks) {
                return;
            }
            // Fails once 60 seconds pass; the check comes after counting, so the last round still
            // counts.
            assertTrue("snapshots of " + connector + " not done", System.currentTimeMillis() < deadline);
            Thread.sleep(500L);
        }
    }

    /**
     * Each call opens a new root connection, so a USE holds only for later statements in the same
     * call; statements run in order, and the first failure throws and skips the rest.
     */
    private static void sql(String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL, "root", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Reads the topic's values by partition until the count is reached, then a little longer, so
     * that records beyond the count are seen too.
     */
    private static Map<Integer, List<JsonNode>> consume(int count, String topic) throws IOException {
        // TreeMap keeps partitions in ascending order, so values() and get(0) start at partition
        // 0.
        Map<Integer, List<JsonNode>> byPartition = new TreeMap<>();
        Map<String, Object> consumerProps = new HashMap<>();
        consumerProps.put("auto.offset.reset", "earliest");
        // Partitions added while reading are seen too, and the rebalance that adds them keeps the
        // positions reached.
        consumerProps.put("metadata.max.age.ms", "500");
        consumerProps.put("enable.auto.commit", "true");
        // A group id unique per call makes each call read the topic from its start, whatever
        // earlier calls read.
        consumerProps.put("group.id", "check-" + topic + System.nanoTime());
        int seen = 0;
        // 90 seconds overall; once count is reached the deadline drops to 3 seconds later, so
        // extra records are still counted and fail the assertion below.
        long deadline = System.currentTimeMillis() + 90_000L;
        try (KafkaConsumer<byte[], byte[]> consumer = connect.kafka().createConsumerAndSubscribeTo(consumerProps, topic)) {
            while (System.currentTimeMillis() < deadline) {
                for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                    byPartition.computeIfAbsent(record.partition(), p -> new ArrayList<>())
                            .add(MAPPER.readTree(record.value()));
                    seen++;
                }
                if (seen >= count) {
                    // Math.min keeps the first shortened deadline: later rounds compute a later
                    // time and leave it unchanged.
                    deadline = Math.min(deadline, System.currentTimeMillis() + 3_000L);
                }
            }
        }
        // The failure message lists what arrived, by partition.
        assertEquals("records on " + topic + ": " + byPartition, count, seen);
        return byPartition;
    }

    /**
     * For example, records with OPERATION INSERT then UPDATE give "[INSERT, UPDATE]", the string
     * form the assertions compare.
     */
    private static String operations(List<JsonNode> records) {
        List<String> operations = new ArrayList<>();
        records.forEach(r -> operations.add(r.get("OPERATION").asText()));
        return operations.toString();
    }
}
