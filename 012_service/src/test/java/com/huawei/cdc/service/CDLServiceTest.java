package com.huawei.cdc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.util.JobControllerUtils;

import java.net.http.HttpResponse;

import org.apache.kafka.test.TestUtils;
import org.junit.Test;

/**
 * S1 and S14: health of the service, repository and worker, clean-up of the connector no job
 * owns, config and console forward (the service as ServiceTestBase starts it).
 */
public class CDLServiceTest extends ServiceTestBase {

    @Test
    public void healthReportsServiceRepositoryAndWorker() throws Exception {
        assertEquals("UP", get("/api/v1/cdl/health/cdl-service").body());
        TestUtils.waitForCondition(() -> !connect.connectors().contains("s1-orphan"), 60_000,
                "the connector no job owns was not removed");

        connect.configureConnector("s1-probe", probeConfig());
        connect.assertions().assertConnectorAndAtLeastNumTasksAreRunning("s1-probe", 1, "probe not running");
        String workerId = connect.connectorStatus("s1-probe").connector().workerId();

        HttpResponse<String> response = get("/api/v1/cdl/health");
        assertEquals(200, response.statusCode());
        JsonNode health = JSON.readTree(response.body());
        assertEquals("UP", health.path("cdl-repository").asText());
        assertEquals("UP", health.path("cdl-servers").path("server-0").path("status").asText());
        assertEquals(workerId, health.path("connectors").path("s1-probe").path("worker_id").asText());
        assertEquals("UP", health.path("connectors").path("s1-probe").path("status").asText());
        assertEquals("UP", health.path("cdl-health-status").asText());
    }

    @Test
    public void connectorAndJobStatusRules() {
        assertEquals("STOPPED", JobControllerUtils.getConnectorsTaskStatus("s1-absent", true));
        assertEquals(404, JobControllerUtils.getConnectorStatus("s1-absent", true).get("error_code"));
        try {
            JobControllerUtils.getConnectorStatus("s1-absent", false);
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
