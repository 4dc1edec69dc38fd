/*
 * Starts an embedded Kafka Connect cluster with one worker and a local HTTP server that answers
 * the connector's REST calls, then configures the Oracle connector and checks both the records
 * that reach its global topic and the error posts the server receives. start has to run before any
 * test: it needs the broker's address to write the config file the connector reads, and it sets
 * the system properties naming that file's directory and the redo script. The server handler fills
 * the shared POSTED list, which posted polls. records consumes a fixed count of values and sorts
 * them by SCN, so each test can read them by position.
 */
package com.huawei.cdc.connect.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.connect.oracle.lob.SpatialProcessor;
import com.huawei.hadoop.security.crypter.CrypterUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Oracle source connector in Kafka Connect, mining the Oracle stand-in's redo script
 * (src/test/resources/cdc.redo) into the global topic.
 */
public class OracleSourceConnectorTest {
    /**
     * One mapper parses every consumed value, because the converter writes values as plain JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Each entry is the request path, a space and the body, so posted can match on the path as a
     * prefix. It is guarded by synchronizing on the list itself, as the server's handler threads
     * add to it while posted reads it.
     */
    private static final List<String> POSTED = new ArrayList<>();
    private static EmbeddedConnectCluster connect;
    private static HttpServer service;

    @BeforeClass
    public static void start() throws Exception {
        // The CDL REST service: health UP, and every posted body kept.
        service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets status 200: the health path gets the body "UP" and any other path gets
        // "{}".
        service.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith("/health/cdl-service")
                    ? "UP".getBytes(StandardCharsets.UTF_8) : "{}".getBytes(StandardCharsets.UTF_8);
            // Only POST bodies are kept; a GET, such as the health check, is answered but not
            // recorded.
            if ("POST".equals(exchange.getRequestMethod())) {
                synchronized (POSTED) {
                    POSTED.add(exchange.getRequestURI().getPath() + " "
                            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // The headers, with the body length as content length, must be sent before the body is
            // written; close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        Map<String, String> worker = new HashMap<>();
        // The worker's offset and status topics and the broker's consumer offsets topic each get a
        // single partition.
        worker.put("offset.storage.partitions", "1");
        worker.put("status.storage.partitions", "1");
        Properties broker = new Properties();
        broker.put("offsets.topic.num.partitions", "1");
        connect = new EmbeddedConnectCluster.Builder().name("oracle-connect").numWorkers(1).workerProps(worker)
                .brokerProps(broker).build();
        connect.start();
        // The CDL config (CDL_CONF_DIR, set by surefire) names the broker, so it is written once the broker runs.
        Path conf = Paths.get(System.getenv("CDL_CONF_DIR"));
        Files.createDirectories(conf);
        // The REST port is the one the system picked when the server bound to port 0, read back
        // from its address.
        Files.write(conf.resolve("config.properties"), String.join("\n",
                "bootstrap.servers=" + connect.kafka().bootstrapServers(),
                "db.driver.path=" + new File("target/oracle-driver").getAbsolutePath(),
                "cdl.connect.servers=127.0.0.1:8083",
                "cdl.rest.servers=127.0.0.1:" + service.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
        System.setProperty("beetle.application.home.path", conf.toAbsolutePath().toString());
        // The redo script is read from the copy the build places under target/test-classes.
        System.setProperty("oracle.standin.redo", new File("target/test-classes/cdc.redo").getAbsolutePath());
    }

    @AfterClass
    public static void stop() {
        // The cluster is stopped before the server, so the connector's last calls still get an
        // answer.
        connect.stop();
        service.stop(0);
    }

    /**
     * Each connector gets its own global topic, named after it, so the tests never read each
     * other's records. job.submission.id chooses the logs path that posted checks, so 42 gives
     * /api/v1/cdl/submissions/42/logs.
     */
    private static Map<String, String> connectorConfig(String name) {
        Map<String, String> props = new HashMap<>();
        props.put("connector.class", OracleSourceConnector.class.getName());
        props.put("tasks.max", "2");
        props.put("name", name);
        props.put("db.name.alias", "orcl");
        props.put("sid", "ORCL");
        props.put("host", "127.0.0.1");
        props.put("port", "1521");
        props.put("user", "CDC");
        props.put("password", CrypterUtil.encrypt("cdcpwd"));
        props.put("schema", "CDC");
        props.put("global.topic", name + "-topic");
        props.put("reset.offset", "false");
        props.put("start.position", "1000");
        props.put("db.driver.file.name", "oracle-driver.jar");
        props.put("job.submission.id", "42");
        props.put("task.threads", "1");
        // JsonConverter with schemas disabled writes bare JSON objects with no schema envelope,
        // which is the form records parses.
        props.put("value.converter", "org.apache.kafka.connect.json.JsonConverter");
        props.put("value.converter.schemas.enable", "false");
        return props;
    }

    private static List<JsonNode> records(String topic, int count) throws Exception {
        List<JsonNode> values = new ArrayList<>();
        // consume waits up to 60 s for count records and fails if fewer arrive.
        for (ConsumerRecord<byte[], byte[]> record : connect.kafka().consume(count, 60_000, topic)) {
            values.add(JSON.readTree(record.value()));
        }
        // Records can arrive in any order, so they are sorted by SCN to give the test a fixed
        // order.
        values.sort((a, b) -> Long.compare(scn(a), scn(b)));
        return values;
    }

    private static long scn(JsonNode value) {
        // Expects the first entry under transaction.properties to hold the SCN; a value with no
        // properties would make get(0) return null.
        return value.path("transaction").path("properties").get(0).path("value").asLong();
    }

    @Test
    public void insertsUpdatesAndDeletesOfTwoTablesReachTheTopic() throws Exception {
        connect.configureConnector("ora", connectorConfig("ora"));
        // Seven changes: three on EMP, a joined row, the CLOB row and two rows after the skipped
        // statement.
        List<JsonNode> values = records("ora-topic", 7);
        assertEquals(7, values.size());

        JsonNode insert = values.get(0);
        assertEquals("INSERT", insert.path("OPERATION").asText());
        assertEquals("EMP", insert.path("TABLE_NAME").asText());
        assertEquals(1, insert.path("unique").path("ID").asLong());
        assertEquals("Ann", insert.path("data").path("NAME").asText());
        // Timestamps come out as epoch milliseconds, compared with values that Timestamp.valueOf
        // computes in the JVM's default time zone.
        assertEquals(java.sql.Timestamp.valueOf("2024-04-30 09:30:00").getTime(),
                insert.path("data").path("HIRED").asLong());
        assertEquals(java.sql.Timestamp.valueOf("2024-05-01 09:30:00.25").getTime(),
                insert.path("data").path("SEEN").asLong());
        // The decimal column is written as an object that carries its scale, here 2.
        assertEquals(2, insert.path("data").path("SALARY").path("scale").asInt());
        assertTrue(insert.path("before").isNull());

        // Joined from two continuation rows; NULLs stay null.
        JsonNode joined = values.get(1);
        assertEquals(2, joined.path("data").path("ID").asLong());
        assertTrue(joined.path("data").path("NAME").isNull());

        JsonNode update = values.get(2);
        assertEquals("UPDATE", update.path("OPERATION").asText());
        assertEquals("Bob", update.path("data").path("NAME").asText());
        assertEquals(2, update.path("before").path("ID").asLong());

        JsonNode delete = values.get(3);
        assertEquals("DELETE", delete.path("OPERATION").asText());
        assertTrue(delete.path("data").isNull());
        assertEquals("Ann", delete.path("before").path("NAME").asText());

        // The CLOB written after the insert is part of the inserted row.
        JsonNode document = values.get(4);
        assertEquals("DOC", document.path("TABLE_NAME").asText());
        assertEquals("BODY", document.path("LOB_COLUMNS").asText());
        assertEquals("Hello, LOB", new String(Base64.getDecoder().decode(document.path("data").path("BODY").asText()),
                StandardCharsets.UTF_8));

        // The unreadable statement at SCN 1011 is skipped; the rows after it still arrive.
        assertEquals(1013, scn(values.get(5)));
        assertEquals("Memo", values.get(5).path("data").path("TITLE").asText());
        assertEquals("DELETE", values.get(6).path("OPERATION").asText());
        // No value may carry the SCN of the skipped statement.
        assertNull(values.stream().filter(v -> scn(v) == 1011).findAny().orElse(null));
        // POSTED is the failure message, so a failed assertion shows everything the server
        // received.
        assertTrue(POSTED.toString(), posted("/api/v1/cdl/submissions/42/logs", "MEDIUM"));
    }

    @Test
    public void anUnreadableStatementFailsATaskWithoutLobTables() throws Exception {
        Map<String, String> props = connectorConfig("bad");
        props.put("schema", "BAD");
        props.put("job.submission.id", "43");
        connect.configureConnector("bad", props);
        // Passes only when the connector stays running while exactly one of its tasks has failed.
        connect.assertions().assertConnectorIsRunningAndTasksHaveFailed("bad", 1, "the task did not fail");
        assertTrue(POSTED.toString(), posted("/api/v1/cdl/submissions/43/logs", "HIGH"));
    }

    @Test
    public void aGeometryOfAHundredOrdinatesIsParsed() {
        // A geometry redo whose ordinate list holds 100 NUMBER elements, numbered 0 to 99.
        StringBuilder redo = new StringBuilder(" XML_REDO := ' \n<SDO_GEOMETRY>\n  <SDO_GTYPE>2003</SDO_GTYPE>\n"
                + "  <SDO_ORDINATES>\n");
        for (int i = 0; i < 100; i++) {
            redo.append("    <NUMBER>").append(i).append("</NUMBER>\n");
        }
        redo.append("  </SDO_ORDINATES>\n</SDO_GEOMETRY>\n' amount: 2517");
        // Read without a StackOverflowError; with no task processor to convert it the result is null.
        assertNull(new SpatialProcessor().processXMLDocWrite(null, redo.toString()));
    }

    /**
     * Whether the service got (within 10 s) an error post on the path whose body has the text.
     */
    private static boolean posted(String path, String text) throws InterruptedException {
        // The do-while checks at least once, then sleeps 200 ms between checks, which gives about
        // 50 checks within the 10 s.
        long until = System.currentTimeMillis() + 10_000;
        do {
            synchronized (POSTED) {
                if (POSTED.stream().anyMatch(p -> p.startsWith(path) && p.contains(text))) {
                    return true;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < until);
        return false;
    }
}
