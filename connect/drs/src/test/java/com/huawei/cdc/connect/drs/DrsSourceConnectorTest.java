/*
 * Runs the DRS source connector end to end. A separate embedded broker plays the DRS side, while
 * the Connect cluster's own broker receives the CDL records. startConnect starts one worker with a
 * schemaless JSON value converter and writes config.properties under CDL_CONF_DIR pointing at that
 * broker, so it must run before any connector is configured. The main test configures a MySQL and
 * an openGauss connector, waits until their consumer group holds positions, produces DRS messages
 * and reads four CDL records from each same-named topic. Two more tests drive the task processor
 * and the DDL formatting directly.
 */
package com.huawei.cdc.connect.drs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.connect.drs.config.ConnectorConfig;
import com.huawei.cdc.connect.drs.consumer.parser.DRSToCDLMessageFormatter;
import com.huawei.cdc.connect.drs.consumer.parser.DRSToCDLSchemaParser;
import com.huawei.cdc.connect.drs.processor.TaskProcessor;
import com.huawei.cdc.connect.drs.processor.TaskProcessorFactory;
import com.huawei.cdc.parser.java.mysql.MySQLDDLParser;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.apache.kafka.connect.util.clusters.EmbeddedKafkaCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * DRS source connector in Kafka Connect: DRS JSON messages on the DRS Kafka come out as CDL
 * records on the same-named topics of the CDL Kafka.
 */
public class DrsSourceConnectorTest {

    /** The DRS side: a broker of its own, since the connector writes topics named as it reads. */
    @ClassRule
    public static final EmbeddedKafkaCluster DRS_KAFKA = new EmbeddedKafkaCluster(1, new Properties());

    /**
     * Parses the consumed record values, which are schemaless JSON, into trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Shared by every test of the class; it is started once in startConnect and stopped in
     * stopConnect.
     */
    private static EmbeddedConnectCluster connect;

    @BeforeClass
    public static void startConnect() throws IOException {
        Map<String, String> workerProps = new HashMap<>();
        workerProps.put("value.converter", "org.apache.kafka.connect.json.JsonConverter");
        // Without schema envelopes the record value is the struct itself, so assertions can read
        // fields such as "data" directly.
        workerProps.put("value.converter.schemas.enable", "false");
        connect = new EmbeddedConnectCluster.Builder().name("drs-connect").numWorkers(1)
                .workerProps(workerProps).build();
        connect.start();
        // The connector reads its CDL-side broker address from config.properties in this
        // directory.
        File confDir = new File(System.getenv("CDL_CONF_DIR"));
        confDir.mkdirs();
        try (Writer writer = new FileWriter(new File(confDir, "config.properties"))) {
            writer.write("bootstrap.servers=" + connect.kafka().bootstrapServers() + "\n");
        }
    }

    @AfterClass
    public static void stopConnect() {
        // Stays null when startConnect failed before the cluster was built, and then nothing is
        // stopped.
        if (connect != null) {
            connect.stop();
        }
    }

    @Test
    public void drsMessagesBecomeCdlRecords() throws Exception {
        DRS_KAFKA.createTopic("drs_mysql", 1);
        DRS_KAFKA.createTopic("drs_gauss", 1);
        // Each connector maps its DRS topic to one table: drs_mysql to orders, drs_gauss to items.
        connect.configureConnector("drs-mysql", connectorProps("mysql", "drs_mysql", "orders"));
        connect.configureConnector("drs-gauss", connectorProps("opengauss", "drs_gauss", "items"));
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning("drs-mysql", 1, "mysql not running");
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning("drs-gauss", 1, "gauss not running");
        // Both topics are awaited together, since both connectors' positions are looked up in the
        // one group polled there.
        awaitConsumerPositions("drs_mysql", "drs_gauss");

        String mysqlTypes = "\"mysqlType\":{\"id\":\"int\",\"name\":\"varchar\",\"price\":\"decimal\","
                + "\"sold\":\"datetime\"}";
        // INSERT with primary key id; its unique image is expected to hold id alone.
        DRS_KAFKA.produce("drs_mysql", "{" + mysqlTypes + ",\"es\":1700000000000,\"database\":\"shop\","
                + "\"table\":\"orders\",\"type\":\"INSERT\",\"isDdl\":false,\"pkNames\":[\"id\"],"
                + "\"data\":[{\"id\":\"1\",\"name\":\"pen\",\"price\":\"9.5\",\"sold\":\"1700000000000\"}]}");
        // Text that is not JSON, expected to yield no CDL record.
        DRS_KAFKA.produce("drs_mysql", "this is not json");
        // The old row lists only id and name, so the before image is expected with price and sold
        // as null.
        DRS_KAFKA.produce("drs_mysql", "{" + mysqlTypes + ",\"es\":1700000001000,\"database\":\"shop\","
                + "\"table\":\"orders\",\"type\":\"UPDATE\",\"isDdl\":false,\"pkNames\":[\"id\"],"
                + "\"data\":[{\"id\":\"1\",\"name\":\"ink\",\"price\":\"9.5\",\"sold\":null}],"
                + "\"old\":[{\"id\":\"1\",\"name\":\"pen\"}]}");
        // DELETE carries only an old row, so data is expected to be null.
        DRS_KAFKA.produce("drs_mysql", "{" + mysqlTypes + ",\"es\":1700000002000,\"database\":\"shop\","
                + "\"table\":\"orders\",\"type\":\"DELETE\",\"isDdl\":false,\"pkNames\":[\"id\"],"
                + "\"old\":[{\"id\":\"1\",\"name\":\"ink\",\"price\":\"9.5\"}]}");
        // DDL with backquoted names; the expected SQL_REDO has the backquotes removed and the
        // table qualified as shop.orders.
        DRS_KAFKA.produce("drs_mysql", "{\"es\":1700000003000,\"database\":\"shop\",\"table\":\"orders\","
                + "\"isDdl\":true,\"type\":\"ALTER\",\"sql\":\"ALTER TABLE `orders` ADD COLUMN `note` varchar(20)\"}");
        // Table "unmapped" is not in the topic mapping; six messages go in and exactly four
        // records are expected, so this one must produce none.
        DRS_KAFKA.produce("drs_mysql", "{" + mysqlTypes + ",\"es\":1700000004000,\"database\":\"shop\","
                + "\"table\":\"unmapped\",\"type\":\"INSERT\",\"isDdl\":false,\"data\":[{\"id\":\"2\"}]}");

        String gaussTypes = "\"columnType\":{\"id\":\"integer\",\"label\":\"character varying\","
                + "\"ok\":\"boolean\",\"at\":\"timestamp without time zone\"}";
        // Without pkNames the unique image is expected to equal the whole after image.
        DRS_KAFKA.produce("drs_gauss", "{" + gaussTypes + ",\"es\":1700000000000,\"database\":\"inv\","
                + "\"schema\":\"public\",\"table\":\"items\",\"type\":\"INSERT\",\"isDdl\":false,"
                + "\"data\":[{\"id\":\"7\",\"label\":\"bolt\",\"ok\":\"t\",\"at\":\"1700000000000\"}]}");
        // "f" is expected to become false, and a null "at" to stay null.
        DRS_KAFKA.produce("drs_gauss", "{" + gaussTypes + ",\"es\":1700000001000,\"database\":\"inv\","
                + "\"schema\":\"public\",\"table\":\"items\",\"type\":\"UPDATE\",\"isDdl\":false,"
                + "\"pkNames\":[\"id\"],\"data\":[{\"id\":\"7\",\"label\":\"nut\",\"ok\":\"f\",\"at\":null}],"
                + "\"old\":[{\"id\":\"7\",\"label\":\"bolt\"}]}");
        DRS_KAFKA.produce("drs_gauss", "{" + gaussTypes + ",\"es\":1700000002000,\"database\":\"inv\","
                + "\"schema\":\"public\",\"table\":\"items\",\"type\":\"DELETE\",\"isDdl\":false,"
                + "\"pkNames\":[\"id\"],\"old\":[{\"id\":\"7\",\"label\":\"nut\"}]}");
        // This DDL message has no "type" field, so the expected OPERATION DROP_TABLE must come
        // from the parsed SQL.
        DRS_KAFKA.produce("drs_gauss", "{\"es\":1700000003000,\"database\":\"inv\",\"schema\":\"public\","
                + "\"table\":\"items\",\"isDdl\":true,\"sql\":\"DROP TABLE items\"}");

        // Records are read from the Connect cluster's broker, on topics named as on the DRS side.
        List<JsonNode> mysql = consume("drs_mysql", 4);
        assertEquals("MYSQL", mysql.get(0).get("DATA_STORE").asText());
        assertEquals("INSERT", mysql.get(0).get("OPERATION").asText());
        // TIMESTAMP is expected to be the message's "es" value, 1700000000000.
        assertEquals(1700000000000L, mysql.get(0).get("TIMESTAMP").asLong());
        // Values are typed: "1" becomes 1, "9.5" becomes 9.5, and the datetime text comes out as
        // the number 1700000000000.
        assertEquals("{\"id\":1,\"name\":\"pen\",\"price\":9.5,\"sold\":1700000000000}",
                mysql.get(0).get("data").toString());
        assertEquals("{\"id\":1}", mysql.get(0).get("unique").toString());
        assertTrue(mysql.get(0).get("before").isNull());
        assertEquals("UPDATE", mysql.get(1).get("OPERATION").asText());
        assertEquals("{\"id\":1,\"name\":\"pen\",\"price\":null,\"sold\":null}",
                mysql.get(1).get("before").toString());
        assertEquals("ink", mysql.get(1).get("data").get("name").asText());
        assertEquals("DELETE", mysql.get(2).get("OPERATION").asText());
        assertTrue(mysql.get(2).get("data").isNull());
        assertEquals("{\"id\":1}", mysql.get(2).get("unique").toString());
        assertEquals("ALTER_TABLE", mysql.get(3).get("OPERATION").asText());
        assertEquals("orders", mysql.get(3).get("OBJECT_NAME").asText());
        assertEquals("ALTER TABLE shop.orders ADD COLUMN note varchar(20)", mysql.get(3).get("SQL_REDO").asText());

        List<JsonNode> gauss = consume("drs_gauss", 4);
        assertEquals("OPENGAUSS", gauss.get(0).get("DATA_STORE").asText());
        // SEG_OWNER is the message's database "inv", not the connector's database.name "db".
        assertEquals("inv", gauss.get(0).get("SEG_OWNER").asText());
        assertEquals("{\"id\":7,\"label\":\"bolt\",\"ok\":true,\"at\":1700000000000}",
                gauss.get(0).get("data").toString());
        assertEquals(gauss.get(0).get("data"), gauss.get(0).get("unique"));
        assertEquals("{\"id\":7,\"label\":\"bolt\",\"ok\":null,\"at\":null}", gauss.get(1).get("before").toString());
        assertEquals(false, gauss.get(1).get("data").get("ok").asBoolean());
        assertEquals("{\"id\":7}", gauss.get(2).get("unique").toString());
        assertEquals("DROP_TABLE", gauss.get(3).get("OPERATION").asText());
        assertEquals("DROP TABLE inv.items", gauss.get(3).get("SQL_REDO").asText());
    }

    /**
     * A task that finds the processor live while another task's preprocessing fails gets an
     * error instead of waiting for ever.
     */
    @Test(timeout = 30_000L)
    public void secondTaskFailsWhenPreprocessingFailed() {
        // The mapping "{}" is an object, not an array, so the first task's init is expected to
        // throw ConnectException.
        Map<String, String> props = connectorProps("mysql", "drs_bad", "orders");
        props.put("name", "drs-bad");
        props.put("topic.table.mapping", "{}");
        ConnectorConfig first = new ConnectorConfig(props);
        // The factory's processor is reused for the second init below, so that init sees the state
        // the failed first task left behind.
        TaskProcessor processor = TaskProcessorFactory.getInstance().getTaskProcessor(first);
        try {
            processor.init(first, "TASK");
            fail("init accepted a mapping that is not an array");
        } catch (ConnectException expected) {
            // The first task fails.
        }
        // The second task differs from the first only by internal.task.id "1".
        props.put("internal.task.id", "1");
        processor.init(new ConnectorConfig(props), "TASK");
        try {
            // Must throw rather than block; the 30-second timeout fails the test if it blocks.
            processor.waitForPreProcessing();
            fail("the second task went on without preprocessing");
        } catch (ConnectException expected) {
            // The second task fails too.
        }
    }

    /** Only the table name itself is qualified in the SQL text, not a word that contains it, and only once. */
    @Test
    public void ddlQualifiesTheTableNameOnly() {
        Map<String, Object> message = new HashMap<>();
        message.put("database", "inv");
        message.put("es", 1L);
        // "items_idx" contains the table name but must stay as it is; only "items" after ON gets
        // the "inv." prefix.
        message.put("sql", "CREATE INDEX items_idx ON items (label)");
        DDLOperation ddl = (DDLOperation) new MySQLDDLParser().parseStatement((String) message.get("sql"), "inv");
        assertEquals("CREATE INDEX items_idx ON inv.items (label)", new DRSToCDLMessageFormatter()
                .getCDLDDLMessageStruct(message, "opengauss", "items", ddl).getString("SQL_REDO"));

        // A name already qualified, in other letter case, is kept as it is.
        message.put("sql", "ALTER TABLE INV.items ADD note int");
        ddl = (DDLOperation) new MySQLDDLParser().parseStatement((String) message.get("sql"), "inv");
        assertEquals("ALTER TABLE INV.items ADD note int", new DRSToCDLMessageFormatter()
                .getCDLDDLMessageStruct(message, "opengauss", "items", ddl).getString("SQL_REDO"));
        // The MySQL schema parser must also keep an already qualified name as written.
        assertEquals("ALTER TABLE INV.items ADD note int", new DRSToCDLSchemaParser()
                .getCDLDDLMessageStruct(message, "mysql", "items", ddl).getString("SQL_REDO"));
    }

    private static Map<String, String> connectorProps(String datastore, String topic, String table) {
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", DrsSourceConnector.class.getName());
        props.put("tasks.max", "1");
        props.put("datastore.type", datastore);
        props.put("database.name", "db");
        props.put("schema", "public");
        // The connector accepts IP addresses only.
        props.put("bootstrap.servers", DRS_KAFKA.bootstrapServers().replace("localhost", "127.0.0.1"));
        // A JSON array of topic and table pairs; the second test replaces it with an object to
        // make init fail.
        props.put("topic.table.mapping", "[{\"topicName\":\"" + topic + "\",\"tableName\":\"" + table + "\"}]");
        return props;
    }

    /**
     * The connector's consumer starts at the log end, so messages are sent only once its group has
     * committed a position on each topic.
     */
    private static void awaitConsumerPositions(String... topics) throws Exception {
        try (Admin admin = DRS_KAFKA.createAdminClient()) {
            // Polls every 500 ms for up to 60 seconds; after the deadline the assertion fails
            // instead of looping on.
            long deadline = System.currentTimeMillis() + 60_000L;
            while (true) {
                Map<TopicPartition, ?> offsets = admin.listConsumerGroupOffsets("CdlConsumer")
                        .partitionsToOffsetAndMetadata().get();
                boolean all = true;
                for (String topic : topics) {
                    // Only partition 0 is checked, since each DRS topic is created with one
                    // partition.
                    all &= offsets.containsKey(new TopicPartition(topic, 0));
                }
                if (all) {
                    return;
                }
                assertTrue("consumer group has no position", System.currentTimeMillis() < deadline);
                Thread.sleep(500L);
            }
        }
    }

    private static List<JsonNode> consume(String topic, int count) throws IOException {
        List<JsonNode> values = new ArrayList<>();
        // Reads at least count records from the Connect cluster's broker within 60 seconds; the
        // size check below then rejects any extra record.
        for (ConsumerRecord<byte[], byte[]> record : connect.kafka().consume(count, 60_000L, topic)) {
            values.add(MAPPER.readTree(record.value()));
        }
        assertEquals(count, values.size());
        return values;
    }
}
