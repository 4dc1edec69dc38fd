/*
 * Tests the OBS sink connector against a local ObsServer that keeps each object as a file under a
 * temporary directory. setUp starts that server with buckets cdl and lobs and a fresh embedded
 * Kafka Connect cluster, and writes config.properties with the brokers; tearDown stops both after
 * each test. Input records are built by change and schemaRecord in the layouts the PostgreSQL
 * source uses, turned into JSON with embedded schemas by converter and produced as strings. Output
 * is read back from the server's files through lines, which masks the wall-clock column of each
 * CSV row.
 */
package com.huawei.cdc.connect.obs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.cdc.common.storageutil.storageutilimpl.OBSStroageImpl;
import com.huawei.cdc.connect.obs.writer.ObsWriter;
import com.huawei.cdc.stubs.obs.ObsServer;
import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.sink.SinkRecord;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The OBS sink in Kafka Connect against the OBS stand-in, fed the records the PostgreSQL source
 * writes with lob.direct.upload=OBS.
 */
// CommonConfiguration takes bootstrap.servers once per JVM, so the test that notifies through Kafka runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObsConnectorTest {
    /**
     * TOPIC carries row changes, DDL_TOPIC schema records, and NOTIFY_TOPIC the sink's
     * announcements of written objects.
     */
    private static final String TOPIC = "bucket_pg_global";
    private static final String DDL_TOPIC = "cdl_schema_ddl_bucketpg";
    private static final String NOTIFY_TOPIC = "bucket_notify";
    /**
     * Row image of t1; doc is the LOB column, and the inserted row carries a bucket#key reference
     * in it.
     */
    private static final Schema ROW = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA)
        .field("name", Schema.OPTIONAL_STRING_SCHEMA).field("doc", Schema.OPTIONAL_STRING_SCHEMA).optional().build();
    /**
     * Key columns of a row, filled from whichever image is present.
     */
    private static final Schema UNIQUE = SchemaBuilder.struct().field("id", Schema.INT32_SCHEMA).optional().build();
    private static final Schema PROPERTY = SchemaBuilder.struct()
        .field("name", Schema.STRING_SCHEMA).field("value", Schema.INT64_SCHEMA).build();
    /**
     * properties is a list of name and value pairs; change fills lsn and txId, and the CSV's
     * transaction_identifier shows them as txId_lsn, e.g. txId 7 with lsn 700 gives 7_700.
     */
    private static final Schema TRANSACTION = SchemaBuilder.struct().name("transaction")
        .field("properties", SchemaBuilder.array(PROPERTY).build()).build();
    /**
     * Fixed change time; the expected data folder and operationTimestamp are both formatted from
     * it with the local zone, so expectations are computed rather than written out.
     */
    private static final Date CHANGE_TIME = new Date(1700000000000L);

    /**
     * Root of the ObsServer's files; the object key in a bucket is the file obsData/bucket/key.
     */
    private Path obsData;
    private ObsServer obs;
    private EmbeddedConnectCluster connect;
    /**
     * Shared by produce and configured in setUp, so each message carries its schema next to its
     * payload.
     */
    private final JsonConverter converter = new JsonConverter();

    @Before
    public void setUp() throws Exception {
        System.setProperty("beetle.application.home.path", new File("target/crypter").getAbsolutePath());
        // A new directory per test, under target, so no object from one test shows in another.
        obsData = Files.createTempDirectory(new File("target").toPath(), "bucketobs");
        // Port 0 lets a free port be chosen, read back later through port(); the two keys are the
        // credentials clients must present.
        obs = new ObsServer(obsData, 0, "bucketak", "bucketsk");
        obs.createBucket("cdl");
        obs.createBucket("lobs");
        // Buckets are created before start, so they exist from the first request on.
        obs.start();
        Map<String, String> workerProps = new HashMap<>();
        // The worker commits offsets, and so calls the sink's flush, every 500 ms, well inside the
        // test's wait times.
        workerProps.put("offset.flush.interval.ms", "500");
        connect = new EmbeddedConnectCluster.Builder().name("bucket").numWorkers(1).numBrokers(1)
            .workerProps(workerProps).build();
        connect.start();
        File confDir = new File(System.getenv("CDL_CONF_DIR"));
        confDir.mkdirs();
        Files.write(new File(confDir, "config.properties").toPath(),
            ("bootstrap.servers=" + connect.kafka().bootstrapServers() + "\n").getBytes(StandardCharsets.UTF_8));
        // false marks it as a value converter; with schemas.enable each message is an envelope of
        // schema and payload.
        converter.configure(Collections.singletonMap("schemas.enable", "true"), false);
    }

    @After
    public void tearDown() {
        // Connect stops first, so no sink task is still writing when the object server goes down.
        connect.stop();
        obs.stop();
    }

    @Test
    public void appendsChangesAcrossFlushesAndCopiesLobs() throws Exception {
        // One partition each, so records are read in the order they are produced.
        connect.kafka().createTopic(TOPIC, 1);
        connect.kafka().createTopic(DDL_TOPIC, 1);
        connect.kafka().createTopic(NOTIFY_TOPIC, 1);
        String endpoint = "http://127.0.0.1:" + obs.port();
        // The LOB as the PostgreSQL source uploads it with lob.direct.upload=OBS.
        OBSStroageImpl storage = new OBSStroageImpl();
        Map<String, String> obsProps = new HashMap<>();
        obsProps.put("endpoint", endpoint);
        obsProps.put("ak", "bucketak");
        obsProps.put("sk", "bucketsk");
        storage.initialize(obsProps);
        storage.getClient();
        // bucket and objectkey are added only after the client exists; write stores the bytes at
        // lobs/lob/t1/doc_1, the object that the INSERT's reference lobs#lob/t1/doc_1 points to.
        obsProps.put("bucket", "lobs");
        obsProps.put("objectkey", "lob/t1/doc_1");
        storage.write(obsProps, "long text".getBytes(StandardCharsets.UTF_8));

        // Records are produced before the connector is created, and its sink task reads them from
        // the start of the topic.
        produce(TOPIC, change("INSERT", null, row(1, "a", "lobs#lob/t1/doc_1"), 7));
        // The UPDATE carries no LOB value, so doc is empty in both of its CSV lines.
        produce(TOPIC, change("UPDATE", row(1, "a", null), row(1, "b", null), 8));
        produce(DDL_TOPIC, schemaRecord("CREATE TABLE public.t1 (id integer, ts TIMESTAMP)"));

        Map<String, String> props = new HashMap<>();
        props.put("connector.class", ObsConnector.class.getName());
        props.put("tasks.max", "1");
        // One task takes both topics, so row changes and DDL share it.
        props.put("topics", TOPIC + "," + DDL_TOPIC);
        props.put("mode", "insert,update,delete");
        props.put("endpoint", endpoint);
        props.put("ak", CrypterUtil.encrypt("bucketak"));
        props.put("sk", CrypterUtil.encrypt("bucketsk"));
        props.put("bucket", "cdl");
        props.put("path", "out");
        props.put("cache.size", "2");
        props.put("interval", "1");
        // lob.direct.download with the source.* settings lets the sink fetch each LOB referenced
        // as bucket#key from bucket lobs and copy it into the output.
        props.put("lob.direct.download", "obs");
        props.put("source.endpoint", endpoint);
        props.put("source.ak", CrypterUtil.encrypt("bucketak"));
        props.put("source.sk", CrypterUtil.encrypt("bucketsk"));
        props.put("source.bucket", "lobs");
        // Each written object is announced on NOTIFY_TOPIC, which the test waits on instead of
        // polling the store.
        props.put("notification.type", "kafka");
        props.put("notification.channel", NOTIFY_TOPIC);
        // Keys are null; values are the JSON strings produced above, decoded with their schemas.
        props.put("key.converter", "org.apache.kafka.connect.storage.StringConverter");
        props.put("value.converter", JsonConverter.class.getName());
        connect.configureConnector("bucketobs", props);

        // Output layout: the path setting, CDL, the data store in lower case, then the schema.
        String base = "out/CDL/postgresql/schemas/public";
        // The data folder is the change time as yyyyMMddHHmmss; both flushes land in this one
        // t1.csv.
        String t1 = base + "/tables/t1/data/" + new SimpleDateFormat("yyyyMMddHHmmss").format(CHANGE_TIME) + "/t1.csv";
        // The first notification names the object as an s3a URI in bucket cdl.
        assertEquals("{\"table\":\"t1\",\"path\":\"s3a://cdl/" + t1 + "\"}",
            new String(connect.kafka().consume(1, 60000, NOTIFY_TOPIC).iterator().next().value(), StandardCharsets.UTF_8));
        // The next flush appends to the same object.
        produce(TOPIC, change("DELETE", row(1, "b", null), null, 9));
        // Two notifications in total mean the second flush, the one holding the DELETE, has been
        // written.
        connect.kafka().consume(2, 60000, NOTIFY_TOPIC);

        // operationTimestamp comes from the record's TIMESTAMP field; currentTimestamp varies and
        // lines turns it into NOW.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(CHANGE_TIME);
        // The copied LOB's key is the CSV object's key with a suffix ending in the transaction
        // identifier 7_700.
        String lobKey = t1 + "_doc_1_7_700";
        // An UPDATE gives two lines, before then after, both with identifier 8_800, and its after
        // line is labelled INSERT; the insert line holds the copied LOB's key in place of the
        // reference.
        assertEquals(Arrays.asList("id,name,doc,source,operation,operationTimestamp,currentTimestamp,before/after,"
                + "transaction_identifier",
            "1,a," + lobKey + ",public.t1,INSERT," + ts + ",NOW,after,7_700",
            "1,a,,public.t1,UPDATE," + ts + ",NOW,before,8_800",
            "1,b,,public.t1,INSERT," + ts + ",NOW,after,8_800",
            "1,b,,public.t1,DELETE," + ts + ",NOW,before,9_900"), lines("cdl/" + t1));
        // The LOB bytes now also sit in bucket cdl under that key.
        assertEquals("long text", new String(Files.readAllBytes(obsData.resolve("cdl/" + lobKey)), StandardCharsets.UTF_8));
        // DDL goes to metadata/public.csv, beside the tables folder.
        List<String> ddl = lines("cdl/" + base + "/metadata/public.csv");
        assertEquals("SQL,SEG_OWNER,OBJECTNAME,OPERATION,METADATA", ddl.get(0));
        // Only the start is compared; the METADATA value that follows is not checked.
        assertTrue(ddl.get(1), ddl.get(1).startsWith("\"CREATE TABLE public.t1 (id integer, ts TIMESTAMP)\","
            + "public,t1,CREATE_TABLE,"));
    }

    @Test
    public void eachWriterWritesToItsOwnBucket() throws Exception {
        Map<String, String> props = new HashMap<>();
        props.put("name", "bucketa");
        props.put("topics", TOPIC);
        props.put("tasks.max", "1");
        props.put("mode", "insert");
        props.put("endpoint", "http://127.0.0.1:" + obs.port());
        props.put("ak", CrypterUtil.encrypt("bucketak"));
        props.put("sk", CrypterUtil.encrypt("bucketsk"));
        props.put("bucket", "cdl");
        props.put("path", "own");
        ObsWriter first = new ObsWriter();
        first.initialize(props);
        // The same map is changed after first.initialize, and the assertion below needs first to
        // keep writing to cdl.
        props.put("bucket", "lobs");
        new ObsWriter().initialize(props);

        Struct value = change("INSERT", null, row(1, "a", null), 7);
        // One record at offset 0; flush is called directly, with no offsets, to write it out.
        first.write(Collections.singletonList(new SinkRecord(TOPIC, 0, null, null, value.schema(), value, 0)), null);
        first.flush(null, null);
        String t1 = "cdl/own/CDL/postgresql/schemas/public/tables/t1/data/"
            + new SimpleDateFormat("yyyyMMddHHmmss").format(CHANGE_TIME) + "/t1.csv";
        // A header plus one INSERT line, in bucket cdl.
        assertEquals(2, lines(t1).size());
    }

    private List<String> lines(String object) throws Exception {
        // Splits on newlines and replaces a yyyy-MM-dd HH:mm:ss.SSS value followed by ,before or
        // ,after with NOW; operationTimestamp is followed by the current time, not by before or
        // after, so it stays unchanged.
        return Arrays.stream(new String(Files.readAllBytes(obsData.resolve(object)), StandardCharsets.UTF_8).split("\n"))
            .map(l -> l.replaceAll(",\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3},(before|after)", ",NOW,$1"))
            .collect(Collectors.toList());
    }

    private void produce(String topic, Struct value) {
        // The output embeds the schema, so the sink's JsonConverter, with schemas enabled by
        // default, can rebuild the Struct.
        String json = new String(converter.fromConnectData(topic, value.schema(), value), StandardCharsets.UTF_8);
        // Partition 0 with a null key.
        connect.kafka().produce(topic, 0, null, json);
    }

    private static Struct row(int id, String name, String doc) {
        // Fields given null stay null because name and doc are optional in ROW.
        return new Struct(ROW).put("id", id).put("name", name).put("doc", doc);
    }

    /**
     * A change record of table public.t1 in the layout of the PostgreSQL source's
     * RecordFormatProcessor; doc is its LOB column.
     */
    private static Struct change(String operation, Struct before, Struct after, long txId) {
        // The schema name is the qualified table name; TIMESTAMP uses Connect's Timestamp logical
        // type, so the Date travels as epoch milliseconds.
        Schema schema = SchemaBuilder.struct().name("public.t1")
            .field("DATA_STORE", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA)
            .field("TABLE_NAME", Schema.STRING_SCHEMA).field("TIMESTAMP", Timestamp.SCHEMA)
            .field("OPERATION", Schema.STRING_SCHEMA).field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
            .field("transaction", TRANSACTION).field("unique", UNIQUE)
            .field("data", ROW).field("before", ROW).build();
        // unique takes its id from the after image, or from before for a DELETE, whose after is
        // null.
        Struct key = after != null ? after : before;
        // LOB_COLUMNS names doc in every record, including those whose doc is null.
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
    private static Struct schemaRecord(String sql) {
        // data carries only the table name.
        Schema data = SchemaBuilder.struct().field("tableName", Schema.STRING_SCHEMA).build();
        Schema schema = SchemaBuilder.struct().name("public.t1.CREATE_TABLE")
            .field("DATA_STORE", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA)
            .field("TABLE_NAME", Schema.STRING_SCHEMA).field("OPERATION", Schema.STRING_SCHEMA)
            .field("SQL_REDO", Schema.STRING_SCHEMA).field("data", data).build();
        return new Struct(schema).put("DATA_STORE", "POSTGRESQL").put("SEG_OWNER", "public")
            .put("TABLE_NAME", "t1").put("OPERATION", "CREATE_TABLE").put("SQL_REDO", sql)
            .put("data", new Struct(data).put("tableName", "t1"));
    }
}
