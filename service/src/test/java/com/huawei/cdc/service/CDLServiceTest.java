package com.huawei.cdc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.connect.rest.CdlRestExtension;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.util.JobControllerUtils;
import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.integration.MonitorableSourceConnector;
import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.apache.kafka.test.TestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CDLService started by its main against PostgreSQL and an in-process Kafka Connect
 * worker. The service reads $CDL_CONF_DIR/config.properties once, so the test writes it before
 * any service class loads. A connector that no job execution owns is on the worker before the
 * start; the service's clean-up, run at start and then every 10 minutes here, must remove it. The
 * job status and metrics update runs every 2 seconds.
 */
public class CDLServiceTest {

    static final String DB = System.getProperty("main.db", "service_main");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();

    static EmbeddedConnectCluster connect;
    static String service;

    /**
     * Starts the service once per test JVM (it reads its config once), for every test class that
     * calls the service. The worker is set as in bin/stack.sh (JSON records, the Connect REST
     * extension stand-in) and commits sink offsets, i.e. flushes the file sink, every second; the
     * connectors of the test classpath post heartbeats.
     */
    @BeforeClass
    public static void startService() throws Exception {
        if (service != null) {
            return;
        }
        Map<String, String> workerProps = new HashMap<>();
        workerProps.put("rest.extension.classes", CdlRestExtension.class.getName());
        workerProps.put("key.converter", JsonConverter.class.getName());
        workerProps.put("value.converter", JsonConverter.class.getName());
        workerProps.put("offset.flush.interval.ms", "1000");
        connect = new EmbeddedConnectCluster.Builder().name("main").numWorkers(1).numBrokers(1)
                .workerProps(workerProps).build();
        connect.start();
        connect.configureConnector("main-orphan", probeConfig());
        createDatabase();
        int port;
        int resourceManagerPort;
        try (ServerSocket socket = new ServerSocket(0); ServerSocket rmSocket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            resourceManagerPort = rmSocket.getLocalPort();
        }
        service = "http://127.0.0.1:" + port;
        URI worker = connect.workers().iterator().next().url();
        Path conf = Paths.get(System.getenv("CDL_CONF_DIR"));
        Files.createDirectories(conf);
        System.setProperty("beetle.application.home.path", conf.toString());
        Files.writeString(conf.resolve("config.properties"), String.join("\n",
                "cdl.metadata.db.driver=org.postgresql.Driver",
                "cdl.metadata.db.url=jdbc:postgresql://127.0.0.1:5432/" + DB,
                "cdl.metadata.db.user=" + DB,
                "cdl.metadata.db.password=" + CrypterUtil.encrypt(DB),
                "cdl.connect.servers=" + worker.getHost() + ":" + worker.getPort(),
                "cdl.rest.servers=127.0.0.1:" + port,
                "bootstrap.servers=" + connect.kafka().bootstrapServers(),
                "db.driver.path=" + conf.resolve("drivers"),
                "cdl.user.lib=" + conf.resolve("userlib"),
                "cdl.heartbeat.enabled=true",
                "cdl.heartbeat.frequency=1"));
        // where the launcher stand-in answers for the Spark applications it started
        Files.writeString(conf.resolve("yarn-site.xml"), "<configuration><property><name>"
                + "yarn.resourcemanager.webapp.address</name><value>127.0.0.1:" + resourceManagerPort
                + "</value></property></configuration>");
        CDLService.main(new String[] {"--server.port=" + port, "--fixedDelay.for.connection.status=600000",
                "--fixedDelay.in.milliseconds=2000"});
    }

    private static Map<String, String> probeConfig() {
        Map<String, String> config = new HashMap<>();
        config.put("connector.class", MonitorableSourceConnector.class.getName());
        config.put("tasks.max", "1");
        config.put("topic", "main-topic");
        config.put("throughput", "1");
        return config;
    }

    private static void createDatabase() throws Exception {
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement st = admin.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB);
            st.execute("DO $$ BEGIN CREATE ROLE " + DB + " LOGIN PASSWORD '" + DB + "'; "
                    + "EXCEPTION WHEN duplicate_object THEN NULL; END $$");
            st.execute("CREATE DATABASE " + DB + " OWNER " + DB);
        }
        try (InputStream in = CDLServiceTest.class.getResourceAsStream("/schema/postgresql.sql");
             Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, DB, DB);
             Statement st = db.createStatement()) {
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Stops the worker, for a test JVM whose service tests are all done (the tests of one JVM share it).
     */
    public static void stopConnect() {
        if (connect != null) {
            connect.stop();
        }
    }

    static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(service + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * A request to the service with an optional JSON body.
     */
    static HttpResponse<String> send(String method, String path, String json) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(service + path)).header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void healthReportsServiceRepositoryAndWorker() throws Exception {
        assertEquals("UP", get("/api/v1/cdl/health/cdl-service").body());
        TestUtils.waitForCondition(() -> !connect.connectors().contains("main-orphan"), 60_000,
                "the connector no job owns was not removed");

        connect.configureConnector("main-probe", probeConfig());
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning("main-probe", 1, "probe not running");
        String workerId = connect.connectorStatus("main-probe").connector().workerId();

        HttpResponse<String> response = get("/api/v1/cdl/health");
        assertEquals(200, response.statusCode());
        JsonNode health = JSON.readTree(response.body());
        assertEquals("UP", health.path("cdl-repository").asText());
        assertEquals("UP", health.path("cdl-servers").path("server-0").path("status").asText());
        assertEquals(workerId, health.path("connectors").path("main-probe").path("worker_id").asText());
        assertEquals("UP", health.path("connectors").path("main-probe").path("status").asText());
        assertEquals("UP", health.path("cdl-health-status").asText());
    }

    @Test
    public void connectorAndJobStatusRules() {
        assertEquals("STOPPED", JobControllerUtils.getConnectorsTaskStatus("main-absent", true));
        assertEquals(404, JobControllerUtils.getConnectorStatus("main-absent", true).get("error_code"));
        try {
            JobControllerUtils.getConnectorStatus("main-absent", false);
            fail("an absent connector must throw");
        } catch (EntityException e) {
            assertEquals(303, e.getCode());
            assertTrue(e.getMessage().contains("No status found"));
        }
        assertEquals("PARTIALLY RUNNING", JobControllerUtils.getJobStatus("RUNNING", "FAILED"));
        assertEquals("PAUSED", JobControllerUtils.getJobStatus("PAUSED", "RUNNING"));
        assertEquals("STOPPED", JobControllerUtils.getJobStatus("RUNNING", "KILLED"));
    }

    @Test
    public void configAndConsoleForward() throws Exception {
        JsonNode config = JSON.readTree(get("/cdl/getconfig").body());
        assertEquals(connect.kafka().bootstrapServers(), config.path("bootstrap.servers").asText());
        assertEquals("simple", config.path("auth.type").asText());
        assertEquals("PLAINTEXT", config.path("security.protocol").asText());

        HttpResponse<String> console = get("/cdlconsole/job");
        assertEquals(200, console.statusCode());
        assertTrue(console.body().contains("CDL console"));
    }
}
