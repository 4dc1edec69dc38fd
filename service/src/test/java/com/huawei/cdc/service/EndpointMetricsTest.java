/*
 * Drives three calls through the running service, then reads CDC_METRICS over JDBC to check what
 * was recorded for each URI. The test issues the calls and polls rows() until the monitored URI
 * has four rows. It then compares values, batch ids and methods across the returned map. rows() is
 * keyed by metric name, so a second row with the same name replaces the first.
 */
package com.huawei.cdc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.test.TestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each call of an endpoint that config/endpoint-metrics.properties names is stored in
 * CDC_METRICS as a _TIME and a _CODE row of one batch; other endpoints are not stored.
 */
public class EndpointMetricsTest {

    private static final String ENV = "/api/v1/cdl/executionenv";
    private static final String UNMONITORED = "/api/v1/cdl/health/cdl-service";

    @BeforeClass
    public static void start() throws Exception {
        CDLServiceTest.startService();
    }

    @Test
    public void monitoredCallsAreStored() throws Exception {
        assertEquals(200, CDLServiceTest.get(ENV).statusCode());
        // a create without its mandatory fields
        assertEquals(400, CDLServiceTest.send("POST", ENV, "{}").statusCode());
        assertEquals(200, CDLServiceTest.get(UNMONITORED).statusCode());

        // The metrics are written after the responses return, so the test polls for up to 30
        // seconds. Four rows means a _TIME and a _CODE row for each of the two monitored calls.
        TestUtils.waitForCondition(() -> rows(ENV).size() == 4, 30_000, "endpoint metrics not stored");
        Map<String, String[]> rows = rows(ENV);
        assertEquals("200", rows.get("VIEW_ENV_CODE")[0]);
        assertEquals("400", rows.get("CREATE_ENV_CODE")[0]);
        assertTrue(Long.parseLong(rows.get("VIEW_ENV_TIME")[0]) >= 0);
        // A call's two rows share a batch id, and the two calls have different ones; index 1 is
        // the batch id as rows() stores it.
        assertEquals(rows.get("VIEW_ENV_TIME")[1], rows.get("VIEW_ENV_CODE")[1]);
        assertEquals(rows.get("CREATE_ENV_TIME")[1], rows.get("CREATE_ENV_CODE")[1]);
        assertNotEquals(rows.get("VIEW_ENV_CODE")[1], rows.get("CREATE_ENV_CODE")[1]);
        assertEquals("POST", rows.get("CREATE_ENV_CODE")[2]);
        assertTrue(rows(UNMONITORED).isEmpty());
    }

    /** Metric name to value, batch id and method of the rows stored for the URI. */
    private static Map<String, String[]> rows(String uri) throws Exception {
        Map<String, String[]> rows = new HashMap<>();
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + CDLServiceTest.DB,
                CDLServiceTest.DB, CDLServiceTest.DB);
             PreparedStatement st = db.prepareStatement(
                     "SELECT metric_name, value, batch_id, sub_category FROM cdc_metrics WHERE properties = ?")) {
            st.setString(1, uri);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // Array order is value, batch id, sub_category, and the HTTP method is read
                    // from sub_category. A repeated metric name keeps only the last row read.
                    rows.put(rs.getString(1), new String[] {rs.getString(2), rs.getString(3), rs.getString(4)});
                }
            }
        }
        return rows;
    }
}
