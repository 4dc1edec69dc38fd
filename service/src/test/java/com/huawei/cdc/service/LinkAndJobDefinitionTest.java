/*
 * Tests links and job definitions through the REST API, and supplies the helpers the other service
 * tests build on. setUp starts the shared service, creates a PostgreSQL source database and a
 * MariaDB user, and copies the MySQL driver jar into the service's drivers folder. inputs(),
 * link(), pgsqlLink() and cdlJob() assemble JSON bodies as strings, and assertStatus() checks a
 * response's status and parses its body. One test covers creating, validating, updating, listing
 * and deleting links. The other covers job definitions and how they block deletion of their links.
 */
package com.huawei.cdc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Links and job definitions through the REST API: links are test-connected against this
 * machine's PostgreSQL, MariaDB (through the driver jar the link names) and the test's Kafka.
 */
public class LinkAndJobDefinitionTest {

    /**
     * Shared with the other test classes for building and parsing JSON.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    private static final String SOURCE_DB = "service_links";
    private static final String MYSQL_USER = "service_links";

    @BeforeClass
    public static void setUp() throws Exception {
        CDLServiceTest.startService();
        createSourceDatabase(SOURCE_DB);
        try (Connection maria = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement st = maria.createStatement()) {
            // IF NOT EXISTS lets setup run again against a server that already has the user; the
            // password equals the user name.
            st.execute("CREATE USER IF NOT EXISTS '" + MYSQL_USER + "'@'%' IDENTIFIED BY '" + MYSQL_USER + "'");
        }
        // The drivers folder lies under the directory named by the CDL_CONF_DIR environment
        // variable; the mysql link's db.driver.file.name refers to the jar copied here.
        Path drivers = Files.createDirectories(Paths.get(System.getenv("CDL_CONF_DIR"), "drivers"));
        // The jar holding the MySQL driver class on the test classpath is copied as
        // mysql-driver.jar, replacing one left by an earlier run.
        Files.copy(Paths.get(com.mysql.cj.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
                drivers.resolve("mysql-driver.jar"), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * A database owned by a login role of the same name (password too), with a table orders whose
     * changes carry full rows.
     */
    static void createSourceDatabase(String name) throws Exception {
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement st = admin.createStatement();
             PreparedStatement slots = admin.prepareStatement(
                     "SELECT pg_drop_replication_slot(slot_name) FROM pg_replication_slots WHERE database = ?")) {
            // Replication slots on the database are dropped first, because PostgreSQL refuses to
            // drop a database that a logical slot still uses.
            slots.setString(1, name);
            slots.execute();
            st.execute("DROP DATABASE IF EXISTS " + name);
            // The DO block ignores duplicate_object, so the role survives reruns while the
            // database itself is recreated each time.
            st.execute("DO $$ BEGIN CREATE ROLE " + name + " LOGIN REPLICATION PASSWORD '" + name + "'; "
                    + "EXCEPTION WHEN duplicate_object THEN NULL; END $$");
            st.execute("CREATE DATABASE " + name + " OWNER " + name);
        }
        // The table is created while logged in as the owning role, the same user and password
        // pgsqlLink gives the link.
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + name, name, name);
             Statement st = db.createStatement()) {
            st.execute("CREATE TABLE orders (id int PRIMARY KEY, name varchar(20), amount numeric(10,2))");
            // Full replica identity makes updates and deletes carry the whole old row, which the
            // CSV before rows depend on.
            st.execute("ALTER TABLE orders REPLICA IDENTITY FULL");
        }
    }

    /**
     * Builds an inputs array from alternating names and values, escaping double quotes in values
     * only. For example, inputs("a", "x\"y") gives {"inputs":[{"name":"a","value":"x\"y"}]}.
     */
    static String inputs(String... nameValues) {
        StringBuilder inputs = new StringBuilder("{\"inputs\":[");
        for (int i = 0; i < nameValues.length; i += 2) {
            inputs.append(i == 0 ? "" : ",").append("{\"name\":\"").append(nameValues[i])
                    .append("\",\"value\":\"").append(nameValues[i + 1].replace("\"", "\\\"")).append("\"}");
        }
        return inputs.append("]}").toString();
    }

    /**
     * Fields are concatenated without escaping, so name and type must not contain quotes. The
     * description is the type followed by " link", which the tests below replace to change it.
     */
    static String link(String name, String type, String configInputs) {
        return "{\"name\":\"" + name + "\",\"description\":\"" + type + " link\",\"link-type\":\"" + type
                + "\",\"enabled\":\"true\",\"link-config-values\":" + configInputs + "}";
    }

    static String pgsqlLink(String name, String database) {
        return link(name, "pgsql", inputs("host", "127.0.0.1", "port", "5432", "user", database, "password", database,
                "db.name.alias", database));
    }

    /**
     * A CDL_JOB from a PostgreSQL link to a file link; the source replicates the database's tables
     * through a slot and publication named after the job, the sink writes CSV files under path.
     */
    static String cdlJob(String name, String from, String to, String database, String topic, String path) {
        // Source and sink are tied through one topic, set in topic.table.mapping, topics and
        // global.topic. Other tests edit this text by string replacement, for example the
        // "cache.size","value":"1" fragment.
        return "{\"job_type\":\"CDL_JOB\",\"name\":\"" + name + "\",\"description\":\"orders to CSV\","
                + "\"from-link-name\":\"" + from + "\",\"to-link-name\":\"" + to + "\","
                + "\"from-config-values\":" + inputs("connector.class", "com.huawei.cdc.connect.pgsql.PgsqlSourceConnector",
                "schema", "public", "db.name.alias", database, "tasks.max", "1", "slot.name", name,
                "publication.name", name, "slot.drop", "true", "topic.table.mapping",
                "[{\"topicName\":\"" + topic + "\",\"tableName\":\"orders\"}]") + ","
                + "\"to-config-values\":" + inputs("connector.class", "com.huawei.cdc.connect.file.FileConnector",
                "tasks.max", "1", "topics", topic, "path", path, "mode", "insert,update,delete", "cache.size", "1",
                "interval", "1") + ","
                + "\"job-config-values\":" + inputs("global.topic", topic) + "}";
    }

    static JsonNode assertStatus(int status, HttpResponse<String> response) throws Exception {
        // The body is the assertion message, so a failure shows what the service answered; a body
        // that is not JSON makes readTree throw.
        assertEquals(response.body(), status, response.statusCode());
        return JSON.readTree(response.body());
    }

    @Test
    public void linksAreTestedStoredUpdatedListedAndDeleted() throws Exception {
        String pg = pgsqlLink("linkspg", SOURCE_DB);
        JsonNode valid = assertStatus(200, CDLServiceTest.send("POST", "/api/v1/cdl/link?validate=true", pg));
        assertEquals("SUCCESS", valid.path("status").asText());
        // A 101-character description in place of "pgsql link" fails validation, yet the request
        // still answers 200 with the error code in the body.
        assertEquals(103, assertStatus(200, CDLServiceTest.send("POST", "/api/v1/cdl/link?validate=true",
                pg.replace("pgsql link", "d".repeat(101)))).path("cdl.error.code").asInt());
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link", pg));
        assertEquals(110, assertStatus(400, CDLServiceTest.send("POST", "/api/v1/cdl/link", pg))
                .path("cdl.error.code").asInt());

        String mysqlInputs = inputs("host", "127.0.0.1", "port", "3306", "user", MYSQL_USER, "password", MYSQL_USER,
                "db.driver.file.name", "mysql-driver.jar");
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link", link("linksmysql", "mysql", mysqlInputs)));
        JsonNode refused = assertStatus(400, CDLServiceTest.send("POST", "/api/v1/cdl/link",
                link("linksbadpwd", "mysql", mysqlInputs.replace("\"password\",\"value\":\"" + MYSQL_USER, "\"password\",\"value\":\"wrong"))));
        assertEquals(301, refused.path("cdl.error.code").asInt());
        assertTrue(refused.toString(), refused.path("cdl.error.message").asText().contains("Access denied"));
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link", link("linkskafka", "kafka",
                inputs("bootstrap.servers", CDLServiceTest.connect.kafka().bootstrapServers().replace("localhost", "127.0.0.1")))));

        assertStatus(200, CDLServiceTest.send("PUT", "/api/v1/cdl/link/linkspg", pg.replace("pgsql link", "orders source")));
        JsonNode one = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/link/linkspg")).path("links").get(0);
        assertEquals("orders source", one.path("description").asText());
        // Reading a link back shows the password value as eight asterisks inside the stored config
        // string.
        assertTrue(one.path("link-config-values").asText().contains("\"value\":\"********\""));

        JsonNode page = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/link?page_no=0&page_size=1&link_name=links"));
        // The name filter matches linkspg, linksmysql and linkskafka; linksbadpwd was refused. So
        // the total is 3, with one link shown on page 0 of size 1.
        assertEquals(3, page.path("total").asInt());
        assertEquals(1, page.path("links").size());
        assertEquals(1, assertStatus(200, CDLServiceTest.get("/api/v1/cdl/link?link-type=kafka&link_name=links"))
                .path("total").asInt());

        assertStatus(200, CDLServiceTest.send("DELETE", "/api/v1/cdl/link/linkskafka", null));
        // After deletion a lookup by name still answers 200, with total 0.
        assertEquals(0, assertStatus(200, CDLServiceTest.get("/api/v1/cdl/link/linkskafka")).path("total").asInt());
    }

    @Test
    public void jobDefinitionsNeedTheirLinksAndKeepThemInUse() throws Exception {
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link", pgsqlLink("jobdefpg", SOURCE_DB)));
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link", link("jobdeffile", "file", "{\"inputs\":[]}")));
        String job = cdlJob("jobdef_job", "jobdefpg", "jobdeffile", SOURCE_DB, "jobdef_topic", "target/jobdef-out");
        assertEquals(201, assertStatus(400, CDLServiceTest.send("POST", "/api/v1/cdl/job",
                job.replace("\"jobdefpg\"", "\"jobdefmissing\""))).path("cdl.error.code").asInt());
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/job", job));
        assertEquals(105, assertStatus(400, CDLServiceTest.send("POST", "/api/v1/cdl/job", job))
                .path("cdl.error.code").asInt());
        assertStatus(200, CDLServiceTest.send("PUT", "/api/v1/cdl/job/jobdef_job", job.replace("orders to CSV", "orders")));

        JsonNode stored = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/job/jobdef_job")).path("jobs").get(0);
        assertEquals("orders", stored.path("description").asText());
        JsonNode list = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/job?jobType=CDL_JOB&job_name=jobdef_&status=NEW"));
        assertEquals(1, list.path("total").asInt());
        // jobTypeDetail names source, transport and target types, and the middle is kafka although
        // the job names only its two links.
        assertEquals("pgsql ---> kafka ---> file", list.path("jobs").get(0).path("jobTypeDetail").asText());
        JsonNode detail = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/job/detail?name=jobdef_job"));
        assertEquals("pgsql", detail.path("sourceType").asText());
        assertEquals("file", detail.path("targetType").asText());
        // The topic already belongs to jobdef_job, so validating it for another job name fails and
        // for the owning job passes.
        assertEquals(311, assertStatus(400, CDLServiceTest.get("/api/v1/cdl/job/validateTopic?topicName=jobdef_topic&jobName=other"))
                .path("cdl.error.code").asInt());
        assertStatus(200, CDLServiceTest.get("/api/v1/cdl/job/validateTopic?topicName=jobdef_topic&jobName=jobdef_job"));

        // A link used by a job cannot be deleted. After the job is deleted and recreated,
        // forceDelete removes the link, and the empty lookup shows the job went with it.
        assertTrue(assertStatus(400, CDLServiceTest.send("DELETE", "/api/v1/cdl/link/jobdefpg", null)).toString()
                .contains("used by job(s) jobdef_job"));
        assertStatus(200, CDLServiceTest.send("DELETE", "/api/v1/cdl/job/jobdef_job", null));
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/job", job));
        assertStatus(200, CDLServiceTest.send("DELETE", "/api/v1/cdl/link/jobdefpg?forceDelete=true", null));
        assertEquals(0, assertStatus(200, CDLServiceTest.get("/api/v1/cdl/job/jobdef_job")).path("total").asInt());
    }
}
