/*
 * Tests the file sink connector with records built in the layout the PostgreSQL source writes.
 * setUp starts a fresh one-worker, one-broker Connect cluster for each test, points
 * config.properties under CDL_CONF_DIR at its broker, and configures a JsonConverter that carries
 * schemas. The main test produces change and schema records and runs the connector. It then checks
 * the notifications, the CSV files, the DDL metadata file and the committed offsets. Two more
 * tests call FileWriter directly; change and schemaRecord build the input structs, and lines masks
 * the write-time column so CSV lines can be compared.
 */
package com.huawei.cdc.connect.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.cdc.connect.file.writer.FileWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.apache.kafka.test.TestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The file sink in Kafka Connect, fed the records the PostgreSQL source writes.
 */
public class FileConnectorTest {
    /**
     * The sink's consumer group is "connect-" followed by this name, as looked up in committed.
     */
    private static final String NAME = "csvfile";
    private static final String TOPIC = "csv_pg_global";
    private static final String DDL_TOPIC = "cdl_schema_ddl_csvpg";
    private static final String NOTIFY_TOPIC = "csv_notify";
    /**
     * Optional, so data or before can be null in a change record.
     */
    private static final Schema ROW = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
        .field("name", Schema.OPTIONAL_STRING_SCHEMA).optional().build();
    private static final Schema UNIQUE = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA).optional().build();
    private static final Schema PROPERTY = SchemaBuilder.struct()
        .field("name", Schema.STRING_SCHEMA).field("value", Schema.INT64_SCHEMA).build();
    /**
     * Named "transaction"; lsn and txId are carried as name-value properties.
     */
    private static final Schema TRANSACTION = SchemaBuilder.struct().name("transaction")
        .field("properties", SchemaBuilder.array(PROPERTY).build()).build();
    /**
     * Every change carries this time; the output directory name and the operation timestamp column
     * are both formatted from it in the default time zone.
     */
    private static final Date CHANGE_TIME = new Date(1700000000000L);

    private EmbeddedConnectCluster connect;
    private final JsonConverter converter = new JsonConverter();

    @Before
    public void setUp() throws Exception {
        Map<String, String> workerProps = new HashMap<>();
        // A short flush interval lets sink offsets be committed well within the 30-second wait of
        // the main test.
        workerProps.put("offset.flush.interval.ms", "500");
        connect = new EmbeddedConnectCluster.Builder().name("csv").numWorkers(1).numBrokers(1)
            .workerProps(workerProps).build();
        connect.start();
        File confDir = new File(System.getenv("CDL_CONF_DIR"));
        confDir.mkdirs();
        Files.write(new File(confDir, "config.properties").toPath(),
            ("bootstrap.servers=" + connect.kafka().bootstrapServers() + "\n").getBytes(StandardCharsets.UTF_8));
        // With schemas enabled, the produced JSON carries the schema envelope the sink's
        // JsonConverter needs to rebuild Structs; false configures it as a value converter.
        converter.configure(Collections.singletonMap("schemas.enable", "true"), false);
    }

    @After
    public void tearDown() {
        connect.stop();
    }

    @Test
    public void writesChangesAndSchemaRecordsAndNotifies() throws Exception {
        // Two partitions let the test check that each partition commits its own offset.
        connect.kafka().createTopic(TOPIC, 2);
        connect.kafka().createTopic(DDL_TOPIC, 1);
        connect.kafka().createTopic(NOTIFY_TOPIC, 1);
        // t1's three changes go to partition 0 in order; t2's insert goes alone to partition 1.
        produce(TOPIC, 0, change("t1", "INSERT", null, row(1, "a"), 7));
        produce(TOPIC, 0, change("t1", "UPDATE", row(1, "a"), row(1, "b"), 8));
        produce(TOPIC, 0, change("t1", "DELETE", row(1, "b"), null, 9));
        produce(TOPIC, 1, change("t2", "INSERT", null, row(5, "x"), 10));
        // The schema record goes to the DDL topic and is expected in metadata/public.csv.
        produce(DDL_TOPIC, 0, schemaRecord("t1", "CREATE TABLE public.t1 (id integer, name text, ts TIMESTAMP)"));

        // A relative path is taken from the worker's directory.
        String relativeBase = "target/csv-out";
        FileUtils.deleteDirectory(new File(relativeBase));
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", FileConnector.class.getName());
        props.put("tasks.max", "1");
        props.put("topics", TOPIC + "," + DDL_TOPIC);
        props.put("mode", "insert,update,delete");
        props.put("path", relativeBase);
        props.put("cache.size", "2");
        props.put("interval", "1");
        props.put("notification.type", "kafka");
        props.put("notification.channel", NOTIFY_TOPIC);
        props.put("key.converter", "org.apache.kafka.connect.storage.StringConverter");
        props.put("value.converter", JsonConverter.class.getName());
        connect.configureConnector(NAME, props);

        List<ConsumerRecord<byte[], byte[]>> notes = new ArrayList<>();
        // Two notifications are expected, one per table, each naming the path of that table's CSV
        // file.
        connect.kafka().consume(2, 60000, NOTIFY_TOPIC).forEach(notes::add);
        // Files are written under CDL/postgresql/schemas/<schema> of the absolute base, then under
        // tables/<table>/data/<change time>/<table>.csv.
        Path base = Paths.get(relativeBase).toAbsolutePath().resolve("CDL/postgresql/schemas/public");
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(CHANGE_TIME);
        Path t1 = base.resolve("tables/t1/data/" + time + "/t1.csv");
        Path t2 = base.resolve("tables/t2/data/" + time + "/t2.csv");
        // Sorted, because the two tables' notifications can arrive in either order.
        List<String> messages = notes.stream().map(r -> new String(r.value(), StandardCharsets.UTF_8)).sorted()
            .collect(Collectors.toList());
        assertEquals(Arrays.asList("{\"table\":\"t1\",\"path\":\"" + t1 + "\"}",
            "{\"table\":\"t2\",\"path\":\"" + t2 + "\"}"), messages);

        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(CHANGE_TIME);
        // An UPDATE becomes two lines: the before row tagged UPDATE and the after row tagged
        // INSERT. The last column joins txId and lsn with "_", so txId 7 with lsn 700 gives 7_700.
        assertEquals(Arrays.asList("id,name,source,operation,operationTimestamp,currentTimestamp,before/after,"
                + "transaction_identifier",
            "1,a,public.t1,INSERT," + ts + ",NOW,after,7_700",
            "1,a,public.t1,UPDATE," + ts + ",NOW,before,8_800",
            "1,b,public.t1,INSERT," + ts + ",NOW,after,8_800",
            "1,b,public.t1,DELETE," + ts + ",NOW,before,9_900"), lines(t1));
        assertEquals("5,x,public.t2,INSERT," + ts + ",NOW,after,10_1000", lines(t2).get(1));

        // The SQL is quoted because it contains commas; only the start of the line is compared.
        List<String> ddl = lines(base.resolve("metadata/public.csv"));
        assertEquals("SQL,SEG_OWNER,OBJECTNAME,OPERATION,METADATA", ddl.get(0));
        assertTrue(ddl.get(1), ddl.get(1).startsWith("\"CREATE TABLE public.t1 (id integer, name text, ts TIMESTAMP)\","
            + "public,t1,CREATE_TABLE,"));

        // Each partition commits the offset it has reached.
        Map<TopicPartition, Long> expected = new HashMap<>();
        // Committed offsets are the next offset to read: three records in partition 0 give 3, and
        // one record gives 1.
        expected.put(new TopicPartition(TOPIC, 0), 3L);
        expected.put(new TopicPartition(TOPIC, 1), 1L);
        expected.put(new TopicPartition(DDL_TOPIC, 0), 1L);
        try (Admin admin = connect.kafka().createAdminClient()) {
            // Polls for up to 30 seconds, since offsets are committed only on the flush interval.
            TestUtils.waitForCondition(() -> expected.equals(committed(admin)), 30000, "offsets not committed");
        }
    }

    @Test
    public void writerWithoutLobDownloadStartsAfterOneWithIt() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("name", "csvlob");
        props.put("topics", TOPIC);
        props.put("tasks.max", "1");
        props.put("mode", "insert");
        props.put("path", "target/csv-lob");
        props.put("lob.direct.download", "hdfs");
        // Passes if neither initialize call throws: the first with lob.direct.download set to
        // "hdfs", the second, in the same JVM, without it.
        new FileWriter().initialize(props);
        props.remove("lob.direct.download");
        new FileWriter().initialize(props);
    }

    /** A BYTES LOB column is written to its LOB file as the bytes themselves. */
    @Test
    public void writesBytesLobAsTheBytesThemselves() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("name", "csvblob");
        props.put("topics", TOPIC);
        props.put("tasks.max", "1");
        props.put("mode", "insert");
        props.put("path", "target/csv-blob");
        FileUtils.deleteDirectory(new File("target/csv-blob"));
        FileWriter writer = new FileWriter();
        writer.initialize(props);
        Schema blobRow = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
            .field("doc", Schema.OPTIONAL_BYTES_SCHEMA).optional().build();
        // (byte) 200 is -56, outside ASCII, so the read-back check shows the file holds the raw
        // bytes.
        byte[] doc = {0, 1, (byte) 200};
        // "doc" is named in LOB_COLUMNS, which marks it as a LOB column.
        Struct value = change("t3", "INSERT", null, new Struct(blobRow).put("id", 3).put("doc", doc), 11, "doc");
        // Written directly as offset 0 of partition 0, with a null key; the second argument is
        // passed as null.
        writer.write(Collections.singletonList(new SinkRecord(TOPIC, 0, null, null, value.schema(), value, 0)), null);
        // The LOB file name joins table, column, unique id, txId and lsn: t3, doc, 3, 11 and 11 ×
        // 100 = 1100.
        Path lob = Paths.get("target/csv-blob").toAbsolutePath().resolve("CDL/postgresql/schemas/public/tables/t3/data/"
            + new SimpleDateFormat("yyyyMMddHHmmss").format(CHANGE_TIME) + "/t3_doc_3_11_1100");
        assertArrayEquals(doc, Files.readAllBytes(lob));
    }

    private static Map<TopicPartition, Long> committed(Admin admin) throws Exception {
        Map<TopicPartition, OffsetAndMetadata> offsets =
            admin.listConsumerGroupOffsets("connect-" + NAME).partitionsToOffsetAndMetadata().get();
        // Keeps only the offset of each committed position, so the map can be compared with the
        // expected one.
        return offsets.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().offset()));
    }

    private static List<String> lines(Path file) throws Exception {
        return Files.readAllLines(file).stream()
            .map(l -> l.replaceAll(",\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},(before|after)", ",NOW,$1"))
            .collect(Collectors.toList());
    }

    private void produce(String topic, int partition, Struct value) {
        // Serialises the value with its schema envelope and sends it as a string with a null key
        // to the given partition.
        String json = new String(converter.fromConnectData(topic, value.schema(), value), StandardCharsets.UTF_8);
        connect.kafka().produce(topic, partition, null, json);
    }

    private static Struct row(int id, String name) {
        return new Struct(ROW).put("id", id).put("name", name);
    }

    /**
     * A change record in the layout of the PostgreSQL source's RecordFormatProcessor.
     */
    private static Struct change(String table, String operation, Struct before, Struct after, long txId) {
        return change(table, operation, before, after, txId, null);
    }

    private static Struct change(String table, String operation, Struct before, Struct after, long txId,
            String lobColumns) {
        // The image that exists gives the schema of both data and before and the unique id, so at
        // least one of after and before must be non-null.
        Struct key = after != null ? after : before;
        Schema schema = SchemaBuilder.struct().name("public." + table)
            .field("DATA_STORE", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA)
            .field("TABLE_NAME", Schema.STRING_SCHEMA).field("TIMESTAMP", Timestamp.SCHEMA)
            .field("OPERATION", Schema.STRING_SCHEMA).field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
            .field("transaction", TRANSACTION).field("unique", UNIQUE)
            .field("data", key.schema()).field("before", key.schema()).build();
        return new Struct(schema).put("DATA_STORE", "POSTGRESQL").put("SEG_OWNER", "public")
            .put("TABLE_NAME", table).put("TIMESTAMP", CHANGE_TIME).put("OPERATION", operation)
            .put("LOB_COLUMNS", lobColumns)
            .put("transaction", new Struct(TRANSACTION).put("properties", Arrays.asList(
                new Struct(PROPERTY).put("name", "lsn").put("value", txId * 100),
                new Struct(PROPERTY).put("name", "txId").put("value", txId))))
            .put("unique", new Struct(UNIQUE).put("id", key.getInt32("id")))
            .put("data", after).put("before", before);
    }

    /**
     * A schema record in the layout of the PostgreSQL source's PgSchemaCreation.
     */
    private static Struct schemaRecord(String table, String sql) {
        Schema data = SchemaBuilder.struct().field("tableName", Schema.STRING_SCHEMA).build();
        // Named <schema>.<table>.<operation>, here public.t1.CREATE_TABLE.
        Schema schema = SchemaBuilder.struct().name("public." + table + ".CREATE_TABLE")
            .field("DATA_STORE", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA)
            .field("TABLE_NAME", Schema.STRING_SCHEMA).field("OPERATION", Schema.STRING_SCHEMA)
            .field("SQL_REDO", Schema.STRING_SCHEMA).field("data", data).build();
        return new Struct(schema).put("DATA_STORE", "POSTGRESQL").put("SEG_OWNER", "public")
            .put("TABLE_NAME", table).put("OPERATION", "CREATE_TABLE").put("SQL_REDO", sql)
            .put("data", new Struct(data).put("tableName", table));
    }
}
