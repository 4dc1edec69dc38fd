/*
 * Checks the job list query, which pairs each job definition with its latest execution and filters
 * by several text arguments. Two static helpers store a definition and an execution;
 * JobExecutionManagementTest reuses them.
 */
package com.huawei.cdc.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The job list: the native query joining each definition with its latest execution.
 */
public class JobDefinitionManagementTest extends MetadataTestBase {

    /**
     * Stores a CDC_JOB definition with connector ids 1 and 2 and property JSON with empty inputs,
     * and returns the saved entity so callers can read its id.
     */
    static CdcJobDefinition definition(JobDefinitionManagement definitions, String name) {
        CdcJobDefinition definition = new CdcJobDefinition();
        definition.setName(name);
        definition.setJobType("CDC_JOB");
        definition.setSourceConnectorId(1);
        definition.setTargetConnectorId(2);
        definition.setSourceProperties("{\"inputs\":[]}");
        definition.setTargetProperties("{\"inputs\":[]}");
        return definitions.saveJobDefinition(definition);
    }

    /**
     * Stores an execution that copies name, definition id and job type from the definition, with
     * the given status.
     */
    static CdcJobExecution execution(JobExecutionManagement executions, CdcJobDefinition definition,
            String status) {
        CdcJobExecution execution = new CdcJobExecution();
        execution.setName(definition.getName());
        execution.setJobDefinitionId(definition.getId());
        execution.setJobType(definition.getJobType());
        execution.setStatus(status);
        return executions.createJobExecution(execution);
    }

    @Test
    public void jobListShowsLatestExecutionStatus() {
        try (JobDefinitionManagement definitions = new JobDefinitionManagement();
                JobExecutionManagement executions = new JobExecutionManagement()) {
            CdcJobDefinition ran = definition(definitions, "ran");
            CdcJobDefinition fresh = definition(definitions, "fresh");
            execution(executions, ran, "FAILED");
            CdcJobExecution latest = execution(executions, ran, "RUNNING");

            // Empty strings for every argument apply no filter, so both definitions come back.
            List<Map<String, Object>> all = definitions.getJobLists("", "", "", "", "", "");
            assertEquals(2, all.size());
            // "fresh" was saved after "ran" yet comes first.
            assertEquals("fresh", all.get(0).get("name"));
            // A definition without any execution still appears, with a null status.
            assertNull(all.get(0).get("status"));
            assertEquals("RUNNING", all.get(1).get("status"));
            // "eid" is the latest execution's id: the RUNNING one, not the earlier FAILED one.
            assertEquals(latest.getId(), all.get(1).get("eid"));

            // All filters set at once: the partial name "ra", the job type, the RUNNING status and
            // the id of "ran" narrow the list to that job.
            List<Map<String, Object>> running = definitions.getJobLists("ra", "CDC_JOB", "0", "10", "RUNNING",
                    String.valueOf(ran.getId()));
            assertEquals(1, running.size());
            // Status "NEW" is expected to select the definition that has never run.
            List<Map<String, Object>> newJobs = definitions.getJobLists("", "", "", "", "NEW", "");
            assertEquals(fresh.getId(), newJobs.get(0).get("id"));
            assertEquals(1, newJobs.size());
        }
    }
}
