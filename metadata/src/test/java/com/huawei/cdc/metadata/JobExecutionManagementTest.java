/*
 * Checks the execution lookups: the latest execution of a job, the latest one counted as running,
 * and the running list read in a date range. A second test stores lag metrics for two executions
 * and expects the top-jobs ranking to order them by number, not by text.
 */
package com.huawei.cdc.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import org.junit.Test;

/**
 * Executions: the latest one of a job, the latest one still running, and the running list of the
 * monitor.
 */
public class JobExecutionManagementTest extends MetadataTestBase {

    @Test
    public void latestAndRunningExecutions() {
        try (JobDefinitionManagement definitions = new JobDefinitionManagement();
                JobExecutionManagement executions = new JobExecutionManagement()) {
            CdcJobDefinition job = JobDefinitionManagementTest.definition(definitions, "job");
            // Before any execution exists, the latest lookup gives null.
            assertNull(executions.getLatestJobExecution("job"));
            CdcJobExecution running = JobDefinitionManagementTest.execution(executions, job, "RUNNING");
            CdcJobExecution stopped = JobDefinitionManagementTest.execution(executions, job, "STOPPED");

            // The name is passed with spaces around it and must still match "job".
            assertEquals(stopped.getId(), executions.getLatestJobExecution(" job ").getId());
            // STOPPED was stored after RUNNING, but the running lookup skips it.
            assertEquals(running.getId(), executions.getLatestRunningJobExecution("job").getId());

            // The range reaches from 2000 to 2100, so every execution stored here falls inside it;
            // each pair holds an execution id and a job name.
            List<Pair<Integer, String>> pairs = executions.getAllRunningJobNameAndSubmissionIds("2000-01-01",
                    "2100-01-01 00:00");
            assertEquals(1, pairs.size());
            assertEquals(running.getId(), pairs.get(0).getKey());
            assertEquals("job", pairs.get(0).getValue());
            // The expected result is the FAILED execution: the running lookup returns it over the
            // earlier RUNNING one.
            CdcJobExecution failed = JobDefinitionManagementTest.execution(executions, job, "FAILED");
            assertEquals(failed.getId(), executions.getLatestRunningJobExecution("job").getId());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void laggingJobsRankByNumber() throws Exception {
        try (JobDefinitionManagement definitions = new JobDefinitionManagement();
                JobExecutionManagement executions = new JobExecutionManagement();
                JobExecutionMetricsManagement metrics = new JobExecutionMetricsManagement()) {
            CdcJobDefinition job = JobDefinitionManagementTest.definition(definitions, "job");
            // Each pass stores a new RUNNING execution and records one historical lag for it,
            // 900.0 and then 1200.0.
            for (String lag : new String[] {"900.0", "1200.0"}) {
                metrics.persistMetrics(Map.of("Average source to target heartbeat lag (historical)", lag, "createDate",
                        LocalDateTime.now()), JobDefinitionManagementTest.execution(executions, job, "RUNNING").getId());
            }
            // The map values are untyped, hence the unchecked cast and the annotation on the
            // method.
            List<Map<String, Object>> top = (List<Map<String, Object>>) metrics.getTopJobsMetrics("", "")
                    .get("top-jobs-execution-lag");
            // As text "900.0" sorts above "1200.0"; expecting "1200.0" first proves a numeric
            // ranking. The key has no "(historical)" suffix, unlike the stored one.
            assertEquals("1200.0", top.get(0).get("Average source to target heartbeat lag"));
        }
    }
}
