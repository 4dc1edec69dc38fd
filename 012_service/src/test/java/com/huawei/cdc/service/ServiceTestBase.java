package com.huawei.cdc.service;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.junit.BeforeClass;

/**
 * CDLService started by its main against PostgreSQL and an in-process Kafka Connect worker, once
 * for all test classes of the run (the service reads $CDL_CONF_DIR/config.properties once, so the
 * config is written before any service class loads). A connector that no job execution owns is on
 * the worker before the start; the service's clean-up, run at start and then every 10 minutes
 * here, must remove it.
 */
public abstract class ServiceTestBase {

    protected static final String DB = "service_s1";
    protected static final HttpClient HTTP = HttpClient.newHttpClient();
    protected static final ObjectMapper JSON = new ObjectMapper();

    protected static EmbeddedConnectCluster connect;
    protected static String service;
    /** $CDL_CONF_DIR; db.driver.path and cdl.user.lib are its drivers and userlib folders. */
    protected static Path conf;

    @BeforeClass
    public static synchronized void startService() throws Exception {
        if (service != null) {
            return;
        }
        connect = new EmbeddedConnectCluster.Builder().name("s1").numWorkers(1).numBrokers(1).build();
        connect.start();
        Runtime.getRuntime().addShutdownHook(new Thread(ServiceTestBase::stopConnect));
        connect.configureConnector("s1-orphan", probeConfig());
        createDatabase();
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        URI worker = connect.workers().iterator().next().url();
        conf = Paths.get(System.getenv("CDL_CONF_DIR"));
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
                "cdl.user.lib=" + conf.resolve("userlib")));
        CDLService.main(new String[] {"--server.port=" + port, "--fixedDelay.for.connection.status=600000"});
        service = "http://127.0.0.1:" + port;
    }

    /**
     * Stops the worker and broker; the shutdown hook of the run does so unless a test class did.
     */
    public static synchronized void stopConnect() {
        if (connect != null) {
            connect.stop();
            connect = null;
        }
    }

    protected static Map<String, String> probeConfig() {
        Map<String, String> config = new HashMap<>();
        config.put("connector.class", MonitorableSourceConnector.class.getName());
        config.put("tasks.max", "1");
        config.put("topic", "s1-topic");
        config.put("throughput", "1");
        return config;
    }

    private static void createDatabase() throws Exception {
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement st = admin.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            st.execute("DO $$ BEGIN CREATE ROLE " + DB + " LOGIN PASSWORD '" + DB + "'; "
                    + "EXCEPTION WHEN duplicate_object THEN NULL; END $$");
            st.execute("CREATE DATABASE " + DB + " OWNER " + DB);
        }
        try (InputStream in = ServiceTestBase.class.getResourceAsStream("/schema/postgresql.sql");
             Connection db = metadataDb();
             Statement st = db.createStatement()) {
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The service's metadata database. */
    protected static Connection metadataDb() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, DB, DB);
    }

    protected static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(service + path)));
    }

    protected static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(service + path));
    }
}
