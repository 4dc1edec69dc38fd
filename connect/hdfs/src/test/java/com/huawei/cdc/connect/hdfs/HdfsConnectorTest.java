/*
 * Tests the HDFS sink end to end and its writer directly, each against a fresh single-node HDFS
 * and an embedded Kafka Connect cluster with one worker and one broker. setUp points the sink's
 * Kafka notifications at that broker by rewriting config.properties under CDL_CONF_DIR. Each test
 * builds records in the PostgreSQL source layout with change and schemaRecord, then reads the
 * written CSV back through lines, which masks the current-time column so rows can be compared
 * exactly.
 */
package com.huawei.cdc.connect.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.cdc.common.storageutil.storageutilimpl.HdfsStorageImpl;
import com.huawei.cdc.connect.hdfs.writer.HdfsWriter;
import com.huawei.cdc.notification.INotification;
import com.huawei.cdc.stubs.hdfs.MiniHdfs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The HDFS sink in Kafka Connect against a real single-node HDFS, fed the records the
 * PostgreSQL source writes.
 */
// CommonConfiguration takes bootstrap.servers once per JVM, so the test that notifies through Kafka runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HdfsConnectorTest {
    /**
     * TOPIC carries change records, DDL_TOPIC carries schema records, and NOTIFY_TOPIC receives
     * the sink's messages about written files.
     */
    private static final String TOPIC = "dfs_pg_global";
    private static final String DDL_TOPIC = "cdl_schema_ddl_dfspg";
    private static final String NOTIFY_TOPIC = "dfs_notify";
    /**
     * ROW is optional so that an INSERT can have a null before and a DELETE a null data.
     */
    private static final Schema ROW = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
        .field("name", Schema.OPTIONAL_STRING_SCHEMA).field("doc", Schema.OPTIONAL_STRING_SCHEMA).optional().build();
    private static final Schema UNIQUE = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA).optional().build();
    private static final Schema PROPERTY = SchemaBuilder.struct()
        .field("name", Schema.STRING_SCHEMA).field("value", Schema.INT64_SCHEMA).build();
    /**
     * change fills properties with lsn = txId * 100 and txId, which is why txId 7 shows up as
     * transaction_identifier 7_700.
     */
    private static final Schema TRANSACTION = SchemaBuilder.struct().name("transaction")
        .field("properties", SchemaBuilder.array(PROPERTY).build()).build();
    /**
     * A fixed change time lets the test compute the data directory name and operationTimestamp;
     * both formats use the JVM default time zone.
     */
    private static final Date CHANGE_TIME = new Date(1700000000000L);

    private MiniDFSCluster hdfs;
    private EmbeddedConnectCluster connect;
    private final JsonConverter converter = new JsonConverter();

    @Before
    public void setUp() throws Exception {
        File confDir = new File(System.getenv("CDL_CONF_DIR"));
        // A new temporary directory under target keeps each test's HDFS data apart.
        hdfs = MiniHdfs.start(Files.createTempDirectory(new File("target").toPath(), "dfshdfs").toFile(), confDir, 0);
        Map<String, String> workerProps = new HashMap<>();
        workerProps.put("offset.flush.interval.ms", "500");
        connect = new EmbeddedConnectCluster.Builder().name("dfs").numWorkers(1).numBrokers(1)
            .workerProps(workerProps).build();
        connect.start();
        // Replaces config.properties with a single bootstrap.servers line for the embedded broker.
        Files.write(new File(confDir, "config.properties").toPath(),
            ("bootstrap.servers=" + connect.kafka().bootstrapServers() + "\n").getBytes(StandardCharsets.UTF_8));
        // schemas.enable true (false marks a value converter) makes produced JSON carry the schema
        // envelope, so the sink's JsonConverter can rebuild the Struct.
        converter.configure(Collections.singletonMap("schemas.enable", "true"), false);
    }

    @After
    public void tearDown() {
        connect.stop();
        hdfs.shutdown();
    }

    @Test
    public void appendsChangesAcrossFlushesAndDownloadsLobs() throws Exception {
        connect.kafka().createTopic(TOPIC, 1);
        connect.kafka().createTopic(DDL_TOPIC, 1);
        connect.kafka().createTopic(NOTIFY_TOPIC, 1);
        // The LOB as the PostgreSQL source uploads it with lob.direct.upload=HDFS.
        String lobKey = "/lob/public/t1/doc_1";
        // The LOB is stored under lobKey before any record refers to it; with
        // lob.direct.download=hdfs the sink copies it next to the CSV.
        HdfsStorageImpl storage = new HdfsStorageImpl();
        storage.initialize(Collections.singletonMap("auth.type", "simple"));
        storage.getClient();
        storage.write(Collections.singletonMap("objectkey", lobKey), "long text".getBytes(StandardCharsets.UTF_8));

        produce(TOPIC, change("INSERT", null, row(1, "a", lobKey), 7));
        produce(TOPIC, change("UPDATE", row(1, "a", null), row(1, "b", null), 8));
        produce(DDL_TOPIC, schemaRecord("CREATE_TABLE", "CREATE TABLE public.t1 (id integer, ts TIMESTAMP)"));
        produce(DDL_TOPIC, schemaRecord("CREATE_INDEX", "CREATE UNIQUE INDEX t1_pkey ON public.t1 (id)"));

        Map<String, String> props = new HashMap<>();
        props.put("connector.class", HdfsConnector.class.getName());
        props.put("tasks.max", "1");
        props.put("topics", TOPIC + "," + DDL_TOPIC);
        props.put("mode", "insert,update,delete");
        props.put("auth.type", "simple");
        // A relative path is taken from the root, as the path templates are.
        props.put("path", "cdl_out");
        // With cache.size 2, the two changes already queued fill the cache, so the first file is
        // written and notified without further records.
        props.put("cache.size", "2");
        props.put("interval", "1");
        props.put("lob.direct.download", "hdfs");
        props.put("notification.type", "kafka");
        props.put("notification.channel", NOTIFY_TOPIC);
        props.put("key.converter", "org.apache.kafka.connect.storage.StringConverter");
        props.put("value.converter", JsonConverter.class.getName());
        connect.configureConnector("dfshdfs", props);

        // Data files follow <path>/CDL/postgresql/schemas/<schema>/tables/<table>/data/<change
        // time>/<table>.csv.
        String base = "/cdl_out/CDL/postgresql/schemas/public";
        String t1 = base + "/tables/t1/data/" + new SimpleDateFormat("yyyyMMddHHmmss").format(CHANGE_TIME) + "/t1.csv";
        assertEquals("{\"table\":\"t1\",\"path\":\"" + t1 + "\"}",
            new String(connect.kafka().consume(1, 60000, NOTIFY_TOPIC).iterator().next().value(), StandardCharsets.UTF_8));
        // The next flush appends to the same file.
        produce(TOPIC, change("DELETE", row(1, "b", null), null, 9));
        // Waits until two notifications exist, the first one plus the one for the DELETE, so the
        // file is complete before it is read.
        connect.kafka().consume(2, 60000, NOTIFY_TOPIC);

        FileSystem fs = hdfs.getFileSystem();
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(CHANGE_TIME);
        // The LOB file name is table_column_id_txId_lsn: t1, doc, id 1, txId 7 and lsn 700 give
        // t1_doc_1_7_700.
        String lobFile = t1.replace("t1.csv", "t1_doc_1_7_700");
        // An UPDATE becomes a before row and an INSERT after row sharing 8_800, and a DELETE gives
        // only a before row. The doc cell holds the LOB file path, or stays empty when doc is
        // null.
        assertEquals(Arrays.asList("id,name,doc,source,operation,operationTimestamp,currentTimestamp,before/after,"
                + "transaction_identifier",
            "1,a," + lobFile + ",public.t1,INSERT," + ts + ",NOW,after,7_700",
            "1,a,,public.t1,UPDATE," + ts + ",NOW,before,8_800",
            "1,b,,public.t1,INSERT," + ts + ",NOW,after,8_800",
            "1,b,,public.t1,DELETE," + ts + ",NOW,before,9_900"), lines(fs, t1));
        assertEquals("long text", read(fs, lobFile));

        // DDL goes to metadata/<schema>.csv as a header plus one line per record; only prefixes
        // are checked because the trailing METADATA cell varies.
        List<String> ddl = lines(fs, base + "/metadata/public.csv");
        assertEquals(3, ddl.size());
        assertEquals("SQL,SEG_OWNER,OBJECTNAME,OPERATION,METADATA", ddl.get(0));
        // The CREATE TABLE text contains a comma and is therefore quoted; the index text has none
        // and stays bare.
        assertTrue(ddl.get(1), ddl.get(1).startsWith("\"CREATE TABLE public.t1 (id integer, ts TIMESTAMP)\","
            + "public,t1,CREATE_TABLE,"));
        assertTrue(ddl.get(2), ddl.get(2).startsWith("CREATE UNIQUE INDEX t1_pkey ON public.t1 (id),public,t1,CREATE_INDEX,"));
    }

    /** A LOB file that cannot be written fails the write instead of leaving the row pointing at it. */
    @Test
    public void failsWhenLobFileCannotBeWritten() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("name", "dfslobfail");
        props.put("topics", TOPIC);
        props.put("tasks.max", "1");
        props.put("mode", "insert");
        props.put("auth.type", "simple");
        props.put("path", "cdl_lobfail");
        // The writer is driven directly, outside Connect, so its ConnectException reaches the
        // test.
        HdfsWriter writer = new HdfsWriter();
        writer.initialize(props);
        // A directory already stands where the LOB file of row 1 goes.
        hdfs.getFileSystem().mkdirs(new Path("/cdl_lobfail/CDL/postgresql/schemas/public/tables/t1/data/"
            + new SimpleDateFormat("yyyyMMddHHmmss").format(CHANGE_TIME) + "/t1_doc_1_7_700"));
        // Without lob.direct.download, the doc value itself becomes the content of the LOB file.
        Struct value = change("INSERT", null, row(1, "a", "long text"), 7);
        try {
            // Offset 0 and a null second argument are enough for a single-record batch.
            writer.write(Collections.singletonList(new SinkRecord(TOPIC, 0, null, null, value.schema(), value, 0)), null);
            fail("the LOB write failure was not reported");
        } catch (ConnectException expected) {
            // the task fails and the batch is not committed
        }
    }

    @Test
    public void notifiesFileWrittenAtCacheLimit() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("name", "dfslimit");
        props.put("topics", TOPIC);
        props.put("tasks.max", "1");
        props.put("mode", "insert");
        props.put("auth.type", "simple");
        props.put("path", "cdl_limit");
        props.put("cache.size", "2");
        HdfsWriter writer = new HdfsWriter();
        writer.initialize(props);
        // With cache.size 2 the second row writes the header and both rows and closes the file.
        Struct first = change("INSERT", null, row(1, "a", null), 7);
        Struct second = change("INSERT", null, row(2, "b", null), 8);
        writer.write(Arrays.asList(new SinkRecord(TOPIC, 0, null, null, first.schema(), first, 0),
            new SinkRecord(TOPIC, 0, null, null, second.schema(), second, 1)), null);
        List<String> sent = new ArrayList<>();
        // This INotification collects the messages in sent instead of sending them to Kafka.
        writer.flush(new INotification() {
            public void sendData(String channel, String message) {
                sent.add(message);
            }

            public void close() {
            }
        }, NOTIFY_TOPIC);

        String t1 = "/cdl_limit/CDL/postgresql/schemas/public/tables/t1/data/"
            + new SimpleDateFormat("yyyyMMddHHmmss").format(CHANGE_TIME) + "/t1.csv";
        // Exactly one notification is expected, for the single file closed at the limit.
        assertEquals(Collections.singletonList("{\"table\":\"t1\",\"path\":\"" + t1 + "\"}"), sent);
        // Three lines: the header and the two rows.
        assertEquals(3, lines(hdfs.getFileSystem(), t1).size());
    }

    private static String read(FileSystem fs, String file) throws Exception {
        try (java.io.InputStream in = fs.open(new Path(file))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static List<String> lines(FileSystem fs, String file) throws Exception {
        // Only the timestamp directly followed by before or after, the current time, becomes NOW;
        // operationTimestamp is followed by another timestamp, so it stays.
        return Arrays.stream(read(fs, file).split("\n"))
            .map(l -> l.replaceAll(",\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},(before|after)", ",NOW,$1"))
            .collect(Collectors.toList());
    }

    private void produce(String topic, Struct value) {
        // The value is serialized with its schema envelope and produced as a string to partition 0
        // with a null key.
        String json = new String(converter.fromConnectData(topic, value.schema(), value), StandardCharsets.UTF_8);
        connect.kafka().produce(topic, 0, null, json);
    }

    private static Struct row(int id, String name, String doc) {
        return new Struct(ROW).put("id", id).put("name", name).put("doc", doc);
    }

    /**
     * A change record of table public.t1 in the layout of the PostgreSQL source's
     * RecordFormatProcessor; doc is its LOB column.
     */
    private static Struct change(String operation, Struct before, Struct after, long txId) {
        // The schema is named public.t1 and holds the source fields the sink reads; data and
        // before both use ROW.
        Schema schema = SchemaBuilder.struct().name("public.t1")
            .field("DATA_STORE", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA)
            .field("TABLE_NAME", Schema.STRING_SCHEMA).field("TIMESTAMP", Timestamp.SCHEMA)
            .field("OPERATION", Schema.STRING_SCHEMA).field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
            .field("transaction", TRANSACTION).field("unique", UNIQUE)
            .field("data", ROW).field("before", ROW).build();
        // unique takes id from the after row, or from the before row for a DELETE.
        Struct key = after != null ? after : before;
        // LOB_COLUMNS names doc, so the sink treats that column as a LOB.
        return new Struct(schema).put("DATA_STORE", "POSTGRESQL").put("SEG_OWNER", "public")
            .put("TABLE_NAME", "t1").put("TIMESTAMP", CHANGE_TIME).put("OPERATION", operation)
            .put("LOB_COLUMNS", "doc")
            .put("transaction", new Struct(TRANSACTION).put("properties", Arrays.asList(
                new Struct(PROPERTY).put("name", "lsn").put("value", txId * 100),
                new Struct(PROPERTY).put("name", "txId").put("value", txId))))
            .put("unique", new Struct(UNIQUE).put("id", key.getInt32("id")))
            .put("data", after).put("before", before);
    }

    /**
     * A schema record of table public.t1 in the layout of the PostgreSQL source's PgSchemaCreation.
     */
    private static Struct schemaRecord(String operation, String sql) {
        Schema data = SchemaBuilder.struct().field("tableName", Schema.STRING_SCHEMA).build();
        // The record schema is named public.t1.<operation>, for example public.t1.CREATE_INDEX.
        Schema schema = SchemaBuilder.struct().name("public.t1." + operation)
            .field("DATA_STORE", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA)
            .field("TABLE_NAME", Schema.STRING_SCHEMA).field("OPERATION", Schema.STRING_SCHEMA)
            .field("SQL_REDO", Schema.STRING_SCHEMA).field("data", data).build();
        return new Struct(schema).put("DATA_STORE", "POSTGRESQL").put("SEG_OWNER", "public")
            .put("TABLE_NAME", "t1").put("OPERATION", operation).put("SQL_REDO", sql)
            .put("data", new Struct(data).put("tableName", "t1"));
    }
}
