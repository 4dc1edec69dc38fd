package com.huawei.cdc.connect.pgsql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;
import com.huawei.cdc.connect.pgsql.processor.TableFilter;
import com.huawei.cdc.connect.pgsql.processor.TaskProcessor;
import com.huawei.cdc.connect.pgsql.processor.TaskProcessorFactory;
import com.huawei.cdc.connect.pgsql.processor.TopicTableMapping;
import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.apache.kafka.test.TestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The PostgreSQL source connector in Kafka Connect against this machine's PostgreSQL. The
 * schema holds a partitioned table orders (mapped to its own topic) and a table items (global
 * topic).
 */
public class PgsqlSourceConnectorTest {
    private static final String DB = "pgsql_wal";
    private static final String NAME = "pgsql_wal";
    private static final String GLOBAL_TOPIC = "pgsql_wal_global";
    private static final String ORDERS_TOPIC = "pgsql_wal_orders";
    /**
     * Expected to match the DDL topic TaskProcessor registers, which is a prefix joined by "_" to
     * the connector name.
     */
    private static final String DDL_TOPIC = "cdl_schema_ddl_" + NAME;
    /**
     * A base name. The wait in the main test counts the slots whose names start with this value
     * plus "_task", and expects one per task.
     */
    private static final String SLOT = "pgsql_walslot";

    private static EmbeddedConnectCluster connect;
    private static final JsonConverter CONVERTER = new JsonConverter();

    @BeforeClass
    public static void setUp() throws Exception {
        try (Connection admin = pg("postgres", "postgres", "");
             Statement st = admin.createStatement()) {
            // Slots go first because PostgreSQL will not drop a database that still has logical
            // replication slots. The LIKE pattern also catches slots left by earlier runs.
            st.execute("SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE slot_name LIKE 'pgsql_wal%'");
            st.execute("DROP DATABASE IF EXISTS " + DB);
            // Owned by cdl, so the connector's user can create the tables below.
            st.execute("CREATE DATABASE " + DB + " OWNER cdl");
        }
        try (Connection db = pg(DB, "cdl", "cdl");
             Statement st = db.createStatement()) {
            // Ids 0 to 999 land in orders_2024, because the upper bound of a range partition is
            // exclusive.
            st.execute("CREATE TABLE orders (id int PRIMARY KEY, name varchar(20), amount numeric(10,2), span interval) PARTITION BY RANGE (id)");
            st.execute("CREATE TABLE orders_2024 PARTITION OF orders FOR VALUES FROM (0) TO (1000)");
            st.execute("CREATE TABLE items (id int PRIMARY KEY, label text)");
            // Set on the partition that holds the rows, so updates and deletes log the full old
            // row that the test reads back as "before".
            st.execute("ALTER TABLE orders_2024 REPLICA IDENTITY FULL");
            st.execute("ALTER TABLE items REPLICA IDENTITY FULL");
            // same-named tables in another schema
            st.execute("CREATE SCHEMA other");
            // These tables reuse the names items and orders in a second schema, so
            // partitionsOfOtherSchemasStayOut can check that other.orders_old is not taken for
            // public.orders.
            st.execute("CREATE TABLE other.items (code int PRIMARY KEY, extra text)");
            st.execute("CREATE TABLE other.orders (id int) PARTITION BY RANGE (id)");
            st.execute("CREATE TABLE other.orders_old PARTITION OF other.orders FOR VALUES FROM (0) TO (10)");
        }

        Map<String, String> workerProps = new HashMap<>();
        workerProps.put("offset.flush.interval.ms", "500");
        workerProps.put("key.converter", JsonConverter.class.getName());
        workerProps.put("value.converter", JsonConverter.class.getName());
        connect = new EmbeddedConnectCluster.Builder().name("wal").numWorkers(1).numBrokers(1)
            .workerProps(workerProps).build();
        connect.start();
        // CDL_CONF_DIR must be set; a missing variable makes new File(null) throw
        // NullPointerException.
        File confDir = new File(System.getenv("CDL_CONF_DIR"));
        confDir.mkdirs();
        Files.write(new File(confDir, "config.properties").toPath(), ("bootstrap.servers=" + connect.kafka().bootstrapServers()
            + "\ncdl.connect.servers=" + connect.endpointForResource("").replaceAll("^http://|/$", "")
            + "\ncrypter.security.config.path=" + confDir.getAbsolutePath() + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("beetle.application.home.path", confDir.getAbsolutePath());
        // The false argument configures it for record values rather than keys.
        CONVERTER.configure(Map.of("schemas.enable", "true"), false);
    }

    @AfterClass
    public static void tearDown() {
        if (connect != null) {
            connect.stop();
        }
    }

    private static Connection pg(String db, String user, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, user, password);
    }

    /**
     * Takes the plaintext password and encrypts it, so passing "wrong" still gives a well-formed
     * config that only fails when the connection is made. Tables other than orders have no mapping
     * entry.
     */
    private static Map<String, String> connectorProps(String password) {
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", PgsqlSourceConnector.class.getName());
        props.put("tasks.max", "2");
        props.put("name", NAME);
        props.put("host", "127.0.0.1");
        props.put("port", "5432");
        props.put("user", "cdl");
        props.put("password", CrypterUtil.encrypt(password));
        props.put("db.name.alias", DB);
        props.put("schema", "public");
        props.put("global.topic", GLOBAL_TOPIC);
        props.put("topic.table.mapping", "[{\"topicName\":\"" + ORDERS_TOPIC + "\",\"tableName\":\"orders\"}]");
        props.put("slot.name", SLOT);
        props.put("publication.name", "pgsql_walpub");
        props.put("slot.drop", "true");
        props.put("timezone", "true");
        return props;
    }

    /**
     * Waits up to 60 seconds for at least count records. The cast assumes every value decodes to a
     * Struct.
     */
    private static List<Struct> values(String topic, int count) {
        List<Struct> values = new ArrayList<>();
        for (ConsumerRecord<byte[], byte[]> record : connect.kafka().consume(count, 60000, topic)) {
            values.add((Struct) CONVERTER.toConnectData(topic, record.value()).value());
        }
        return values;
    }

    /**
     * Flattens the name/value pairs into a map. Collectors.toMap throws IllegalStateException if a
     * name repeats.
     */
    private static Map<String, Long> transaction(Struct row) {
        return row.getStruct("transaction").getArray("properties").stream().map(p -> (Struct) p)
            .collect(Collectors.toMap(p -> p.getString("name"), p -> p.getInt64("value")));
    }

    @Test
    public void capturesChangesIntoGlobalMappedAndSchemaTopics() throws Exception {
        // Sends the config with the wrong password to the plugin's validate endpoint; the test
        // expects a 500 status whose body carries the connection error.
        Response refused = connect.requestPut(connect.endpointForResource("connector-plugins/"
            + PgsqlSourceConnector.class.getSimpleName() + "/config/validate"),
            new ObjectMapper().writeValueAsString(connectorProps("wrong")));
        String body = String.valueOf(refused.getEntity());
        assertEquals(500, refused.getStatus());
        assertTrue(body, body.contains("Error while validating Postgre connection"));

        connect.configureConnector(NAME, connectorProps("cdl"));
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning(NAME, 2, "connector and tasks not running");
        // Changes are made only after both task slots report a confirmed flush position, so none
        // are made before streaming starts.
        TestUtils.waitForCondition(() -> {
            try (Connection admin = pg("postgres", "postgres", "");
                 ResultSet rs = admin.createStatement().executeQuery(
                     "SELECT count(*) FROM pg_replication_slots WHERE slot_name LIKE 'pgsql_walslot_task%' AND confirmed_flush_lsn IS NOT NULL")) {
                return rs.next() && rs.getInt(1) == 2;
            }
        }, 60000, "replication slots of both tasks not ready");

        try (Connection db = pg(DB, "cdl", "cdl");
             Statement st = db.createStatement()) {
            // With JDBC autocommit on, each statement commits as its own transaction.
            st.execute("INSERT INTO orders VALUES (1, 'pen', 2.50, '1 hour')");
            st.execute("UPDATE orders SET name = 'ink' WHERE id = 1");
            st.execute("DELETE FROM orders WHERE id = 1");
            st.execute("INSERT INTO items VALUES (7, 'box')");
        }

        // The three orders records are expected in commit order: insert, update, delete.
        List<Struct> orders = values(ORDERS_TOPIC, 3);
        assertEquals(Arrays.asList("INSERT", "UPDATE", "DELETE"),
            orders.stream().map(r -> r.getString("OPERATION")).collect(Collectors.toList()));
        Struct insert = orders.get(0);
        assertEquals("POSTGRESQL", insert.getString("DATA_STORE"));
        assertEquals("public", insert.getString("SEG_OWNER"));
        assertEquals("orders", insert.getString("TABLE_NAME"));
        // TABLE_NAME names the parent table, while PARTITION_NAME names the child that holds the
        // row.
        assertEquals("orders_2024", insert.getString("PARTITION_NAME"));
        assertEquals(1, (int) insert.getStruct("unique").getInt32("id"));
        assertEquals("pen", insert.getStruct("data").getString("name"));
        String span = insert.getStruct("data").getString("span");
        // One hour is 3600 × 1,000,000 = 3,600,000,000 microseconds, the number expected before
        // the bracket.
        assertTrue(span, span.startsWith("3600000000["));
        assertNull(insert.get("before"));
        // Each record's transaction properties hold exactly lsn and txId.
        assertEquals(new HashSet<>(Arrays.asList("lsn", "txId")), transaction(insert).keySet());
        assertEquals("pen", orders.get(1).getStruct("before").getString("name"));
        assertEquals("ink", orders.get(1).getStruct("data").getString("name"));
        // A delete carries only the old row: data is null and before holds the last name.
        assertNull(orders.get(2).get("data"));
        assertEquals("ink", orders.get(2).getStruct("before").getString("name"));

        Struct item = values(GLOBAL_TOPIC, 1).get(0);
        assertEquals("items", item.getString("TABLE_NAME"));
        assertEquals("INSERT", item.getString("OPERATION"));
        assertEquals("box", item.getStruct("data").getString("label"));

        // Expects four DDL records, CREATE_TABLE and CREATE_INDEX for each of orders_2024 and
        // items. They are compared as a set, so their order does not matter, and the partition
        // name stands in for orders.
        List<Struct> ddl = values(DDL_TOPIC, 4);
        assertEquals(new HashSet<>(Arrays.asList("orders_2024.CREATE_TABLE", "orders_2024.CREATE_INDEX",
                "items.CREATE_TABLE", "items.CREATE_INDEX")),
            ddl.stream().map(r -> r.getString("TABLE_NAME") + "." + r.getString("OPERATION")).collect(Collectors.toSet()));
        assertTrue(ddl.stream().anyMatch(r -> r.getString("SQL_REDO").contains("CREATE TABLE public.items")));
        Struct itemsTable = ddl.stream().filter(r -> "items".equals(r.getString("TABLE_NAME"))
            && "CREATE_TABLE".equals(r.getString("OPERATION"))).findFirst().get().getStruct("data").getStruct("TABLE_METADATA");
        // The columns are listed in the order the table declares them.
        assertEquals(Arrays.asList("id", "label"), itemsTable.getArray("COLUMNS").stream()
            .map(c -> ((Struct) c).getString("COLUMN_NAME")).collect(Collectors.toList()));
    }

    /**
     * A partitioned table of the same name in another schema adds none of its partitions.
     */
    @Test
    public void partitionsOfOtherSchemasStayOut() {
        // Only public's partition orders_2024 appears under orders, not other.orders_old.
        assertEquals(Collections.singleton("orders_2024"),
            new TableFilter().getAllTablesWithPartitions(new ConnectorConfig(connectorProps("cdl"))).get("orders"));
    }

    /**
     * A mapping entry may list several tables; a partitioned table in the list brings its
     * partitions to the topic.
     */
    @Test
    public void mappingListOfTablesTakesPartitionsOfEachTable() {
        Map<String, String> props = connectorProps("cdl");
        // tableName holds a comma-separated list. The mapping is given the partition name
        // orders_2024, not orders, and both must resolve to the shared topic.
        props.put("topic.table.mapping", "[{\"topicName\":\"pgsql_wal_both\",\"tableName\":\"items,orders\"}]");
        TopicTableMapping mapping = new TopicTableMapping();
        mapping.process(new HashSet<>(Arrays.asList("orders_2024", "items")), new ConnectorConfig(props));
        assertEquals("pgsql_wal_both", mapping.getTopicPartition("orders_2024").topic());
        assertEquals("pgsql_wal_both", mapping.getTopicPartition("items").topic());
    }

    /**
     * An alternate key entry without its key columns is skipped; the other entries still apply.
     */
    @Test
    public void altKeyEntryWithoutColumnsIsSkipped() {
        Map<String, String> props = connectorProps("cdl");
        // A separate name and global topic give this test its own processor, because the factory
        // keys processors by connector name.
        props.put("name", NAME + "_altpk");
        props.put("global.topic", NAME + "_altpk");
        props.put("topic.table.mapping", "[{\"topicName\":\"pgsql_wal_altpk_orders\",\"tableName\":\"orders\"}]");
        // The first entry lacks altPrimaryKey, so it is skipped. The second maps items to {label}.
        props.put("table.alt.pk", "[{\"tableName\":\"orders\"},{\"tableName\":\"items\",\"altPrimaryKey\":\"label\"}]");
        ConnectorConfig config = new ConnectorConfig(props);
        TaskProcessor processor = TaskProcessorFactory.getInstance().getTaskProcessor(config);
        try {
            // As a "TASK" caller this records the task id and, because the processor is new, runs
            // the full setup, including table filtering and topic creation against the running
            // cluster.
            processor.init(config, "TASK");
            assertEquals(Collections.singleton("label"), processor.getAltPrimaryKeyCols("items"));
        } finally {
            // This is the only attached task, so detaching it empties the task set and resets the
            // processor, which removes it from the factory.
            processor.detach(config.getIntTaskId());
        }
    }
}
