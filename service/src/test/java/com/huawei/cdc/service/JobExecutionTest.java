/*
 * Runs one CDL_JOB end to end through the service and a Kafka Connect worker, moving a PostgreSQL
 * table's changes into CSV files. setUp creates the source database, the links and the job, and
 * puts a plain file where the sink's output folder must go. The test starts the job and polls the
 * submission through execution() and waitForStatus(). It then frees the folder, restarts the
 * failed sink task and checks the CSV. It goes on through pause, resume, a config update, posted
 * logs and identifiers, and stop. The static submission id lets stopJob stop a job that a failed
 * assertion left running.
 */
package com.huawei.cdc.service;

import static com.huawei.cdc.service.LinkAndJobDefinitionTest.assertStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.cdc.common.metadata.client.ConnectorClient;
import com.huawei.cdc.common.task.RestartTaskResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.test.TestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A CDL_JOB from PostgreSQL to CSV files run by the service as a source and a
 * sink connector in the Connect worker; the connectors post their heartbeats, logs and task
 * identifiers back to the service.
 */
public class JobExecutionTest {

    private static final String DB = "service_run";
    private static final String JOB = "run_job";
    private static final String API = "/api/v1/cdl/job/" + JOB;
    private static final Path OUT = Paths.get("target/run-out").toAbsolutePath();

    /**
     * Set when the job starts and cleared after the test stops it, so stopJob only acts on a
     * submission left running by a failure.
     */
    private static String submission;

    @BeforeClass
    public static void setUp() throws Exception {
        CDLServiceTest.startService();
        LinkAndJobDefinitionTest.createSourceDatabase(DB);
        FileUtils.deleteQuietly(OUT.toFile());
        // A file where the sink wants a folder makes the sink task fail until it is removed.
        Files.createDirectories(OUT.getParent());
        Files.writeString(OUT, "in the way");
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link", LinkAndJobDefinitionTest.pgsqlLink("runpg", DB)));
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link",
                LinkAndJobDefinitionTest.link("runfile", "file", "{\"inputs\":[]}")));
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/job",
                LinkAndJobDefinitionTest.cdlJob(JOB, "runpg", "runfile", DB, "run_topic", OUT.resolve("csv").toString())));
    }

    @AfterClass
    public static void stopJob() throws Exception {
        if (submission != null) {
            CDLServiceTest.send("PUT", API + "/submissions/" + submission + "/stop", null);
        }
    }

    private static void sql(String... statements) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, DB, DB);
             Statement st = db.createStatement()) {
            for (String statement : statements) {
                st.execute(statement);
            }
        }
    }

    private static JsonNode execution() throws Exception {
        // Fetches the submission's execution record fresh on each call; its status,
        // sink-connector-id and source-connector-id fields are read from it.
        return assertStatus(200, CDLServiceTest.get(API + "/submissions/" + submission));
    }

    private static void waitForStatus(String status) throws Exception {
        TestUtils.waitForCondition(() -> status.equals(execution().path("status").asText()), 60_000,
                "job not " + status);
    }

    private static List<String> csvLines() throws Exception {
        // While the blocking file is still in place, OUT is a regular file, so this returns an
        // empty list instead of walking it.
        if (!Files.isDirectory(OUT)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(OUT)) {
            // Only the first file whose name ends in orders.csv is read, in the order Files.walk
            // yields them, and every line of it is returned, the first one included.
            List<Path> csv = files.filter(f -> f.toString().endsWith("orders.csv")).collect(Collectors.toList());
            return csv.isEmpty() ? List.of() : Files.readAllLines(csv.get(0));
        }
    }

    @Test
    public void runsPausesRestartsAndStopsThroughConnect() throws Exception {
        JsonNode started = assertStatus(201, CDLServiceTest.send("PUT", API + "/start", null));
        submission = started.path("submission-id").asText();
        waitForStatus("RUNNING");
        assertTrue(assertStatus(400, CDLServiceTest.send("PUT", API + "/start", null)).toString()
                .contains("cannot be started as the job is running"));
        // The replication slot is made when the source task starts streaming.
        TestUtils.waitForCondition(() -> {
            try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                 Statement st = admin.createStatement()) {
                // Changes are inserted only after an active slot whose name starts with the job
                // name exists; cdlJob sets slot.name to the job name.
                return st.executeQuery("SELECT 1 FROM pg_replication_slots WHERE active AND slot_name LIKE '"
                        + JOB + "%'").next();
            }
        }, 60_000, "source not streaming");
        // These three statements yield five CSV records: two inserts, an update written as a
        // before row and an after row typed INSERT, and a delete's before row.
        sql("INSERT INTO orders VALUES (1, 'pen', 2.50), (2, 'ink', 1.00)", "UPDATE orders SET name = 'pencil' WHERE id = 1",
                "DELETE FROM orders WHERE id = 2");

        // The first record fails the sink task; with the folder free, its restart writes them all.
        waitForStatus("PARTIALLY RUNNING");
        // Connector names in the Connect worker join job name, connector id and submission id with
        // three dashes; the heartbeat check and the config lookup below rely on this form.
        String sinkName = JOB + "---" + execution().path("sink-connector-id").asText() + "---" + submission;
        // With the blocking file gone, the restarted sink task can create the folder it writes to.
        Files.delete(OUT);
        assertStatus(201, CDLServiceTest.send("PUT", API + "/submissions/" + submission + "/restart",
                "{\"sink-connector\":[{\"task-id\":\"0\"}]}"));
        waitForStatus("RUNNING");
        // Six lines are a leading line plus the five change records; subList(1, 6) skips that
        // first line.
        TestUtils.waitForCondition(() -> csvLines().size() == 6, 60_000, "changes not in the CSV file");
        // The tail of each line is cut from the first comma followed by four digits and a dash, up
        // to the last before or after marker, and only that marker is kept. For example,
        // 1,pen,2.50,public.orders,INSERT,<time>,...,after becomes
        // 1,pen,2.50,public.orders,INSERT,after.
        List<String> rows = csvLines().stream().map(l -> l.replaceAll(",\\d{4}-.*(,before|,after).*$", "$1"))
                .collect(Collectors.toList());
        assertEquals(List.of("1,pen,2.50,public.orders,INSERT,after", "2,ink,1.00,public.orders,INSERT,after",
                "1,pen,2.50,public.orders,UPDATE,before", "1,pencil,2.50,public.orders,INSERT,after",
                "2,ink,1.00,public.orders,DELETE,before"), rows.subList(1, 6));
        TestUtils.waitForCondition(() -> {
            JsonNode heartbeats = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/heartbeat")).path("items");
            // Sink task 0 must appear as target.task.id in some heartbeat item, which shows a
            // heartbeat aimed at it was posted.
            return heartbeats.findValuesAsText("target.task.id").contains(sinkName + "_0");
        }, 30_000, "no heartbeat from source to target");

        assertEquals("PAUSED", assertStatus(200, CDLServiceTest.send("PUT", API + "/submissions/" + submission + "/pause", null))
                .path("status").asText());
        // The status query takes a list of submission ids and answers with an array whose first
        // entry is this submission.
        JsonNode statuses = assertStatus(200, CDLServiceTest.send("POST", "/api/v1/cdl/job/status",
                "{\"lastSubmissionIds\":[" + submission + "]}"));
        assertEquals("PAUSED", statuses.get(0).path("status").asText());
        assertEquals("RUNNING", assertStatus(200, CDLServiceTest.send("PUT", API + "/submissions/" + submission + "/resume", null))
                .path("status").asText());

        // An update of the running job reaches its connectors.
        assertStatus(200, CDLServiceTest.send("PUT", API, LinkAndJobDefinitionTest.cdlJob(JOB, "runpg", "runfile", DB,
                "run_topic", OUT.resolve("csv").toString()).replace("\"cache.size\",\"value\":\"1\"", "\"cache.size\",\"value\":\"5\"")));
        // The new cache.size of 5, set by replacing the value 1 in the body sent above, must reach
        // the sink connector's config, read through the Connect worker's REST endpoint.
        String sinkConfig = CDLServiceTest.connect.endpointForResource("connectors/" + sinkName + "/config");
        TestUtils.waitForCondition(() -> "5".equals(LinkAndJobDefinitionTest.JSON.readTree(
                (String) CDLServiceTest.connect.requestGet(sinkConfig).getEntity()).path("cache.size").asText()),
                30_000, "sink config not updated");

        // A task's error log and the identifiers a stopping task leaves, as the connectors post them.
        String sourceName = JOB + "---" + execution().path("source-connector-id").asText() + "---" + submission;
        // The client posts to the service as the connectors do. initSource is called before the
        // posts, and shutdown after the last request.
        ConnectorClient client = new ConnectorClient();
        client.initSource("pgsql", false);
        client.postError("pgsql", submission, "HIGH", "TASK FAILED", new IllegalStateException("slot in use"));
        // The posted exception's message becomes the first log entry's message, and its job-log-id
        // fetches that entry with the given severity.
        JsonNode log = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/submissions/" + submission + "/logs"))
                .path("responseList").get(0);
        assertEquals("slot in use", log.path("message").asText());
        assertEquals("HIGH", assertStatus(200, CDLServiceTest.get("/api/v1/cdl/submissions/" + submission + "/logs/"
                + log.path("job-log-id").asText())).path("severity").asText());
        client.updateFailedIdentifier("{\"lsn\":\"12\"}", "{\"lsn\":\"10\"}", sourceName, "0", "PGSQL");
        // Of the two failed-identifier posts for task 0, the later one is returned: lsn 22 as the
        // failed record and lsn 20 as the last processed one.
        client.updateFailedIdentifier("{\"lsn\":\"22\"}", "{\"lsn\":\"20\"}", sourceName, "0", "PGSQL");
        RestartTaskResponse identifiers = client.getLastProcessedIdentifiers(sourceName, "0")
                .readEntity(RestartTaskResponse.class);
        client.shutdown();
        assertEquals("{\"lsn\":\"20\"}", identifiers.getLastProcessedRecordIdentifier());
        assertEquals("{\"lsn\":\"22\"}", identifiers.getFailedRecordIdentifier());

        JsonNode submissions = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/job/submissions?jobName=" + JOB));
        assertEquals("RUNNING", submissions.path("submissions").get(0).path("source-connector-status").asText());
        assertEquals("STOPPED", assertStatus(200, CDLServiceTest.send("PUT", API + "/submissions/" + submission + "/stop", null))
                .path("status").asText());
        // Stopping removes the sink connector from the Connect worker, and a stopped submission
        // refuses a restart until it is started again.
        assertFalse(CDLServiceTest.connect.connectors().contains(sinkName));
        assertTrue(assertStatus(400, CDLServiceTest.send("PUT", API + "/submissions/" + submission + "/restart", null))
                .toString().contains("stopped. Please start it first"));
        // Cleared so stopJob does not stop an already stopped submission.
        submission = null;

        // A job on the link that never ran keeps the link in use too.
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/job", LinkAndJobDefinitionTest.cdlJob("run_idle",
                "runpg", "runfile", DB, "run_idle_topic", OUT.resolve("idle").toString())));
        // Deleting the PostgreSQL link is refused while run_idle, which was never started, still
        // references it, and the error names that job.
        assertTrue(assertStatus(400, CDLServiceTest.send("DELETE", "/api/v1/cdl/link/runpg", null)).toString()
                .contains("run_idle"));
    }
}
