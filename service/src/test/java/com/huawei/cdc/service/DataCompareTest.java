package com.huawei.cdc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Data comparison jobs run by the service between MariaDB (mysql link) and PostgreSQL (pgsql
 * link), and between two PostgreSQL schemas for the checksum. Each table pair exists as one that
 * agrees (t_same) and one whose target misses a row, has a changed one and two extra (t_diff).
 */
public class DataCompareTest {

    static final String DB = "compare_cmp";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    static final ObjectMapper JSON = new ObjectMapper();

    private static boolean created;

    @BeforeClass
    public static void createData() throws Exception {
        if (created) {
            return;
        }
        created = true;
        CDLServiceTest.startService();
        mysql("DROP DATABASE IF EXISTS " + DB, "CREATE DATABASE " + DB,
            "CREATE OR REPLACE USER " + DB + "@'127.0.0.1' IDENTIFIED BY '" + DB + "'",
            "GRANT ALL ON " + DB + ".* TO " + DB + "@'127.0.0.1'", "USE " + DB,
            "CREATE TABLE t_same (id INT PRIMARY KEY, name VARCHAR(9), qty INT)",
            "CREATE TABLE t_diff (name VARCHAR(9), qty INT, id INT PRIMARY KEY)", "CREATE TABLE t_nokey (id INT, v INT)",
            "CREATE TABLE t_big (id INT PRIMARY KEY, name VARCHAR(9))",
            "INSERT INTO t_same VALUES (1,'a',1),(2,NULL,2),(3,'c',3),(4,'d',4),(5,'e',5)",
            "INSERT INTO t_diff VALUES (NULL,1,1),('b',2,2),('c',3,3),('d',4,4),('e',5,5)", "INSERT INTO t_nokey VALUES (1,1)",
            "INSERT INTO t_big SELECT seq, 'x' FROM seq_1_to_300000");
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement st = admin.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + DB);
            st.execute("DO $$ BEGIN CREATE ROLE " + DB + " LOGIN PASSWORD '" + DB + "'; "
                + "EXCEPTION WHEN duplicate_object THEN NULL; END $$");
            st.execute("CREATE DATABASE " + DB + " OWNER " + DB);
        }
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, DB, DB);
             Statement st = db.createStatement()) {
            for (String schema : new String[] {"cmp", "cmpsrc"}) {
                boolean target = schema.equals("cmp");
                st.execute("CREATE SCHEMA " + schema + "; SET search_path = " + schema
                    + "; CREATE TABLE t_same (id INT PRIMARY KEY, name VARCHAR(9), qty INT)"
                    + "; CREATE TABLE t_diff (name VARCHAR(9), qty INT, id INT PRIMARY KEY); CREATE TABLE t_nokey (id INT, v INT)"
                    + "; INSERT INTO t_same VALUES (1,'a',1),(2,NULL,2),(3,'c',3),(4,'d',4),(5,'e',5)"
                    + "; CREATE TABLE t_null (id INT PRIMARY KEY, name VARCHAR(9), qty INT)"
                    + "; INSERT INTO t_null VALUES (1,NULL," + (target ? 2 : 1) + ")"
                    + "; CREATE TABLE t_num (id INT PRIMARY KEY, amount NUMERIC); INSERT INTO t_num VALUES (1,"
                    + (target ? "1)" : "10)") + "; CREATE TABLE t_code (code VARCHAR(9) PRIMARY KEY, v INT)"
                    + "; INSERT INTO t_code VALUES ('a',1),('b'," + (target ? 3 : 2) + ")"
                    + (target ? "; INSERT INTO t_diff VALUES (NULL,1,1),('b',2,2),('c',9,3),('d',4,4),('f',6,6),('g',7,7)"
                        + "; CREATE TABLE t_big AS SELECT g AS id, 'x'::VARCHAR(9) AS name FROM generate_series(1, 300000) g"
                        + "; ALTER TABLE t_big ADD PRIMARY KEY (id)"
                        : "; INSERT INTO t_diff VALUES (NULL,1,1),('b',2,2),('c',3,3),('d',4,4),('e',5,5)"));
            }
        }
        link("cmpmy", "mysql", "host", "127.0.0.1", "port", "3306", "user", DB, "password", DB,
            "db.driver.file.name", "mysql-connector-java-8.0.21.jar");
        link("cmppg", "pgsql", "host", "127.0.0.1", "port", "5432", "user", DB, "password", DB, "db.name.alias", DB,
            "schema", "cmp");
    }

    static void mysql(String... statements) throws Exception {
        Process mysql = new ProcessBuilder("mysql", "-h127.0.0.1", "-uroot", "-e", String.join(";", statements))
            .inheritIO().start();
        assertEquals(0, mysql.waitFor());
    }

    static HttpResponse<String> send(String method, String path, Object body) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(CDLServiceTest.service + "/api/v1/cdl" + path))
            .header("Content-Type", "application/json")
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    static JsonNode ok(HttpResponse<String> response) throws Exception {
        assertTrue(response.statusCode() + " " + response.body(), response.statusCode() / 100 == 2);
        return JSON.readTree(response.body());
    }

    /** {"inputs":[{"name":k,"value":v},...]} from k, v, k, v... */
    static ObjectNode inputs(String... keyValues) {
        ObjectNode config = JSON.createObjectNode();
        ArrayNode inputs = config.putArray("inputs");
        for (int i = 0; i < keyValues.length; i += 2) {
            inputs.addObject().put("name", keyValues[i]).put("value", keyValues[i + 1]);
        }
        return config;
    }

    static void link(String name, String type, String... keyValues) throws Exception {
        ObjectNode link = JSON.createObjectNode().put("name", name).put("description", name).put("link-type", type)
            .put("enabled", "true");
        link.set("link-config-values", inputs(keyValues));
        ok(send("POST", "/link", link));
    }

    /** Creates a data compare job; each pair is name, table, then its algorithm keys and values. */
    static HttpResponse<String> job(String name, String from, String fromSchema, String to, String toSchema,
            String[]... pairs) throws Exception {
        ObjectNode job = JSON.createObjectNode().put("name", name).put("description", name)
            .put("job_type", "DATA_COMPARE_JOB").put("from-link-name", from).put("to-link-name", to);
        job.set("from-config-values", inputs("schema", fromSchema));
        job.set("to-config-values", inputs("schema", toSchema));
        ObjectNode config = inputs();
        for (String[] pair : pairs) {
            ObjectNode node = config.withArray("compare-pair").addObject().put("compare.pair.name", pair[0])
                .put("source.entity", pair[1]).put("target.entity", pair[1]);
            for (int i = 2; i < pair.length; i += 2) {
                node.put(pair[i], pair[i + 1]);
            }
        }
        job.set("job-config-values", config);
        return send("POST", "/job", job);
    }

    /** Starts the job and returns its submission id. */
    static int start(String job) throws Exception {
        return ok(send("PUT", "/job/" + job + "/start", null)).path("submission-id").asInt();
    }

    /**
     * Returns the submission once it has the status and no pair is STARTED or RUNNING; the GET does
     * not sync, so a status set by the scheduled sync is seen here.
     */
    static JsonNode await(String job, int id, String status) throws Exception {
        for (int i = 0; ; i++) {
            JsonNode submission = ok(send("GET", "/job/" + job + "/submissions/" + id, null));
            String pairs = submission.findValuesAsText("compare.status").toString();
            if (status.equals(submission.path("status").asText()) && !pairs.matches(".*(STARTED|RUNNING).*")
                    || i == 60) {
                return submission;
            }
            Thread.sleep(500);
        }
    }

    static Map<String, JsonNode> pairs(JsonNode submission) {
        Map<String, JsonNode> pairs = new HashMap<>();
        submission.path("compare-result").forEach(pair -> pairs.put(
            pair.path("compare.name").asText().replaceAll("_\\d+$", ""), pair));
        return pairs;
    }

    /** Out-of-sync insert, update and delete counts, then source and target rows processed. */
    static String counts(JsonNode pair) {
        return pair.path("compare.status").asText() + " " + pair.path("total.out.sync.insert.records").asInt() + "/"
            + pair.path("total.out.sync.update.records").asInt() + "/" + pair.path("total.out.sync.delete.records").asInt()
            + " " + pair.path("source.total.processed.rows").asInt() + "/" + pair.path("target.total.processed.rows").asInt();
    }

    /** The sessions of the compare user on PostgreSQL, waiting up to 5 s for them to end. */
    static int pgSessions() throws Exception {
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             PreparedStatement st = admin.prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE usename = ?")) {
            st.setString(1, DB);
            for (int i = 0; ; i++) {
                try (ResultSet sessions = st.executeQuery()) {
                    sessions.next();
                    if (sessions.getInt(1) == 0 || i == 20) {
                        return sessions.getInt(1);
                    }
                }
                Thread.sleep(250);
            }
        }
    }

    @Test
    public void rowAlgorithmsBetweenMariaDbAndPostgres() throws Exception {
        HttpResponse<String> unknown = job("cmpbad", "cmpnolink", DB, "cmppg", "cmp", new String[] {"p", "t_same"});
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body(), unknown.body().contains("cmpnolink"));

        String[][] pairs = new String[7][];
        String[] algorithms = {"row_hash", "column_for_column", "row_count"};
        for (int i = 0; i < 6; i++) {
            String table = i < 3 ? "t_same" : "t_diff";
            pairs[i] = new String[] {table.substring(2) + "_" + algorithms[i % 3], table, "row.compare.algorithm",
                algorithms[i % 3]};
        }
        pairs[6] = new String[] {"nokey", "t_nokey", "row.compare.algorithm", "row_hash"};
        ok(job("cmprows", "cmpmy", DB, "cmppg", "cmp", pairs));
        int id = start("cmprows");
        JsonNode submission = await("cmprows", id, "PARTIALLY RUNNING");
        assertEquals(submission.toString(), "PARTIALLY RUNNING", submission.path("status").asText());
        Map<String, JsonNode> result = pairs(submission);
        for (String algorithm : algorithms) {
            assertEquals(algorithm, "COMPLETED 0/0/0 5/5", counts(result.get("same_" + algorithm)));
        }
        assertEquals("COMPLETED 1/1/2 5/6", counts(result.get("diff_row_hash")));
        assertEquals("5", result.get("diff_row_hash").path("last.processed.identifier").asText());
        assertEquals("COMPLETED 1/1/2 5/6", counts(result.get("diff_column_for_column")));
        assertEquals("COMPLETED 0/0/0 5/6", counts(result.get("diff_row_count")));
        JsonNode nokey = result.get("nokey");
        assertEquals("FAILED", nokey.path("compare.status").asText());
        assertTrue(nokey.toString(), nokey.toString().contains("does not have a primary key column"));
        // finished and failed pairs close their connections
        assertEquals(0, pgSessions());

        JsonNode rows = ok(send("GET", "/job/cmprows/submissions/" + id + "/diff_row_hash", null));
        assertEquals("[INSERT, UPDATE, DELETE, DELETE]", rows.findValuesAsText("out.sync.type").toString());
        assertTrue(rows.findValuesAsText("target.row.data").contains("{\"name\":\"c\",\"qty\":\"9\",\"id\":\"3\"}"));

        // the failed pair is run again once its table has a key
        mysql("ALTER TABLE " + DB + ".t_nokey ADD PRIMARY KEY (id)");
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, DB, DB);
             Statement st = db.createStatement()) {
            st.execute("ALTER TABLE cmp.t_nokey ADD PRIMARY KEY (id)");
        }
        ok(send("PUT", "/job/cmprows/submissions/" + id + "/restart", null));
        submission = await("cmprows", id, "COMPLETED");
        assertEquals("COMPLETED 1/0/0 1/0", counts(pairs(submission).get("nokey")));

        assertEquals(200, send("DELETE", "/job/cmprows/submissions/" + id + "?comparePairName=nokey", null).statusCode());
        assertEquals(6, ok(send("GET", "/job/cmprows/submissions/" + id, null)).path("compare-result").size());
        assertEquals(200, send("DELETE", "/job/cmprows/submissions/" + id, null).statusCode());
        assertEquals(400, send("GET", "/job/cmprows/submissions/" + id, null).statusCode());
    }

    @Test
    public void checksumBetweenPostgresSchemas() throws Exception {
        ok(job("cmpsum", "cmppg", "cmpsrc", "cmppg", "cmp", new String[] {"same", "t_same", "entity.compare.algorithm",
            "checksum", "row.compare.algorithm", "row_hash"}, new String[] {"diff", "t_diff",
            "entity.compare.algorithm", "checksum", "row.compare.algorithm", "column_for_column"}, new String[] {"nul",
            "t_null", "entity.compare.algorithm", "checksum", "row.compare.algorithm", "column_for_column"},
            new String[] {"num", "t_num", "entity.compare.algorithm", "checksum", "row.compare.algorithm", "row_hash"},
            new String[] {"code", "t_code", "entity.compare.algorithm", "checksum", "row.compare.algorithm", "row_hash"}));
        Map<String, JsonNode> result = pairs(await("cmpsum", start("cmpsum"), "COMPLETED"));
        assertTrue(result.get("same").path("compare.pair.consistent").asBoolean());
        assertEquals("COMPLETED 0/0/0 5/5", counts(result.get("same")));
        assertEquals(false, result.get("diff").path("compare.pair.consistent").asBoolean(true));
        assertEquals("COMPLETED 1/1/2 5/6", counts(result.get("diff")));
        // a row holding a NULL still counts in the checksum
        assertEquals("COMPLETED 0/1/0 1/1", counts(result.get("nul")));
        // a whole number keeps its zeros: 10 is not 1
        assertEquals("COMPLETED 0/1/0 1/1", counts(result.get("num")));
        // a text key is compared as text
        assertEquals("COMPLETED 0/1/0 2/2", counts(result.get("code")));
    }

    @Test
    public void pauseResumeAndStop() throws Exception {
        ok(job("cmpbig", "cmpmy", DB, "cmppg", "cmp", new String[] {"big", "t_big", "row.compare.algorithm",
            "column_for_column"}));
        int id = start("cmpbig");
        String path = "/job/cmpbig/submissions/" + id;
        // A pair is paused once its thread runs; the pause itself syncs the job's status first.
        HttpResponse<String> paused = send("PUT", path + "/pause", null);
        for (int i = 0; i < 40 && paused.body().contains("job is started"); i++) {
            Thread.sleep(250);
            paused = send("PUT", path + "/pause", null);
        }
        assertEquals("PAUSED", ok(paused).path("status").asText());
        Thread.sleep(1000);
        assertEquals("PAUSED", pairs(ok(send("GET", path, null))).get("big").path("compare.status").asText());
        assertEquals("RUNNING", ok(send("PUT", path + "/resume", null)).path("status").asText());
        assertEquals("STOPPED", ok(send("PUT", path + "/stop", null)).path("status").asText());
        assertEquals("STOPPED", pairs(ok(send("GET", path, null))).get("big").path("compare.status").asText());
    }
}
