/*
 * Starts a CDL_JOB from a PostgreSQL table to CSV files, inserts three rows once replication is
 * streaming, and checks the job's metrics through several service endpoints. metrics() reads the
 * submission's stored metrics into a name-to-value map. It is polled until the scheduled update
 * reports the records, and then used to track a metric added, changed and deleted through the API.
 * The submission id is kept in a static field so stopJob can stop the job after the test, whether
 * or not it passed.
 */
package com.huawei.cdc.service;

import static com.huawei.cdc.service.LinkAndJobDefinitionTest.assertStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.test.TestUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The metrics of a running CDL_JOB from PostgreSQL to CSV files. The scheduled update
 * stores what the source connector counted (read through the Connect REST extension stand-in),
 * metric-info reports the data processed, metrics are added, changed and deleted through the API,
 * and the monitor summary counts the job.
 */
public class JobMetricsTest {

    private static final String DB = "service_metrics";
    private static final String JOB = "metrics_job";
    private static final String METRICS = "/api/v1/cdl/jobs/" + JOB + "/submissions/";

    private static String submission;

    @BeforeClass
    public static void setUp() throws Exception {
        CDLServiceTest.startService();
        LinkAndJobDefinitionTest.createSourceDatabase(DB);
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link", LinkAndJobDefinitionTest.pgsqlLink("metricspg", DB)));
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/link",
                LinkAndJobDefinitionTest.link("metricsfile", "file", "{\"inputs\":[]}")));
        assertStatus(201, CDLServiceTest.send("POST", "/api/v1/cdl/job", LinkAndJobDefinitionTest.cdlJob(JOB, "metricspg",
                "metricsfile", DB, "metrics_topic", Paths.get("target/metrics-out").toAbsolutePath().toString())));
    }

    @AfterClass
    public static void stopJob() throws Exception {
        if (submission != null) {
            CDLServiceTest.send("PUT", "/api/v1/cdl/job/" + JOB + "/submissions/" + submission + "/stop", null);
        }
    }

    /** The stored metrics of the submission as the API shows them, by name. */
    private static Map<String, String> metrics() throws Exception {
        Map<String, String> metrics = new HashMap<>();
        // Names map to their value strings, so numbers compare as text such as "3"; a repeated
        // name keeps the last value read.
        assertStatus(200, CDLServiceTest.get(METRICS + submission + "/metrics")).path("metrics")
                .forEach(m -> metrics.put(m.path("name").asText(), m.path("value").asText()));
        return metrics;
    }

    @Test
    public void runningJobMetrics() throws Exception {
        submission = assertStatus(201, CDLServiceTest.send("PUT", "/api/v1/cdl/job/" + JOB + "/start", null))
                .path("submission-id").asText();
        // Rows are inserted only once an active replication slot whose name starts with the job
        // name exists.
        TestUtils.waitForCondition(() -> {
            try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
                 Statement st = admin.createStatement()) {
                return st.executeQuery("SELECT 1 FROM pg_replication_slots WHERE active AND slot_name LIKE '"
                        + JOB + "%'").next();
            }
        }, 60_000, "source not streaming");
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DB, DB, DB);
             Statement st = db.createStatement()) {
            st.execute("INSERT INTO orders VALUES (1, 'pen', 2.50), (2, 'ink', 1.00), (3, 'pad', 4.00)");
        }

        // The scheduled update reads the source's counters through the Connect stand-in.
        TestUtils.waitForCondition(() -> "3".equals(metrics().get("Records Count")), 60_000, "metrics not updated");
        Map<String, String> metrics = metrics();
        assertEquals("1", metrics.get("Replicated Tables Count"));
        assertTrue(metrics.get("Data processed"), metrics.get("Data processed").endsWith("bytes"));
        assertEquals("RUNNING", metrics.get("Job Execution Status"));
        // The job status is stored under Job Execution Status, and no metric is stored under the
        // connector status key.
        assertFalse(metrics.containsKey("source-connector-status"));
        JsonNode info = assertStatus(200, CDLServiceTest.get(METRICS + submission + "/metric-info"));
        // processedData must start with a nonzero digit and end in Byte: 312Byte matches, while
        // 0Byte does not.
        assertTrue(info.toString(), info.path("processedData").asText().matches("[1-9][0-9.]*Byte"));
        // The YARN application endpoint answers an empty JSON object for this job.
        assertEquals("{}", CDLServiceTest.get(METRICS + submission + "/yarn-app-metric-info").body());

        // A metric posted as name/value fields, changed, refused under another name, and deleted.
        JsonNode created = assertStatus(201, CDLServiceTest.send("POST", METRICS + submission + "/metrics",
                "{\"metrics\":[{\"name\":\"name\",\"value\":\"Rows Checked\"},{\"name\":\"value\",\"value\":\"5\"},"
                        + "{\"name\":\"unit\",\"value\":\"rows\"}]}")).path("metrics").get(0);
        // The create body gives name, value and unit as name/value pairs. The first returned
        // metric carries the id used by the change and delete below.
        String id = created.path("metrics-id").asText();
        String change = "{\"name\":\"Rows Checked\",\"value\":\"6\",\"unit\":\"rows\",\"description\":\"d\","
                + "\"category\":\"c\",\"sub-category\":\"s\"}";
        assertStatus(200, CDLServiceTest.send("PUT", METRICS + submission + "/metrics/" + id, change));
        assertEquals("6", metrics().get("Rows Checked"));
        // Renaming the metric to Records Count, a name the scheduled update already stores for
        // this submission, is refused.
        assertStatus(400, CDLServiceTest.send("PUT", METRICS + submission + "/metrics/" + id,
                change.replace("Rows Checked", "Records Count")));
        // A job name that does not own the submission is refused for both delete and list. A
        // create body without a metrics array is refused as well.
        assertStatus(400, CDLServiceTest.send("DELETE", "/api/v1/cdl/jobs/other_job/submissions/" + submission
                + "/metrics/" + id, null));
        assertStatus(400, CDLServiceTest.get("/api/v1/cdl/jobs/other_job/submissions/" + submission + "/metrics"));
        assertStatus(400, CDLServiceTest.send("POST", METRICS + submission + "/metrics", "{}"));
        assertStatus(200, CDLServiceTest.send("DELETE", METRICS + submission + "/metrics/" + id, null));
        assertFalse(metrics().containsKey("Rows Checked"));

        // The monitor summary over today's jobs; a malformed bound is refused.
        JsonNode monitor = assertStatus(200, CDLServiceTest.get("/api/v1/cdl/monitor/jobs/metrics?startTime="
                + LocalDate.now() + "&endTime=" + LocalDate.now().plusDays(1)));
        // Counts are checked as at least one because the service is shared with the other test
        // classes, which define and start jobs of their own.
        assertTrue(monitor.path("job-definition-count").asInt() >= 1);
        assertTrue(monitor.path("job-execution-running-count").asInt() >= 1);
        assertTrue(monitor.toString(), monitor.path("top-jobs-data-processed").findValuesAsText("submission-id")
                .contains(submission));
        // The bounds above are ISO dates for today and tomorrow; plain words in their place are
        // refused with 400.
        assertStatus(400, CDLServiceTest.get("/api/v1/cdl/monitor/jobs/metrics?startTime=today&endTime=tomorrow"));
    }
}
