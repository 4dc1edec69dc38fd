/*
 * Writes counters for submission 7 into its cache topic, then reads them summed through the
 * worker. The records values 5, 7 and 3 give 15, so two writes to one task key both count. It then
 * deletes the topic and polls up to 30 seconds for a 404.
 */
package com.huawei.cdc.connect.rest;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.metadata.cache.CacheUtil;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.kafka.connect.util.clusters.EmbeddedConnectCluster;
import org.junit.Test;

/**
 * A Connect worker with the extension answers a submission's metrics from the cache topic the source
 * tasks write, and drops that topic.
 */
public class CdlRestExtensionTest {

    @Test
    public void answersAndDeletesSubmissionMetrics() throws Exception {
        Map<String, String> workerProps = new HashMap<>();
        workerProps.put("rest.extension.classes", CdlRestExtension.class.getName());
        EmbeddedConnectCluster connect = new EmbeddedConnectCluster.Builder().name("connectrest").numWorkers(1)
                .workerProps(workerProps).build();
        connect.start();
        try {
            CacheUtil cache = new CacheUtil("7", connect.kafka().bootstrapServers(), "PLAINTEXT");
            cache.initProducerOnly();
            cache.put("cdc-records-0", "5");
            cache.put("cdc-records-1", "7");
            cache.put("cdc-records-0", "3");
            cache.put("cdc-tables-0", "2");
            cache.put("cdc-data-0", "300");
            cache.put("cdc-data-1", "100");
            cache.closeProducer();

            String path = connect.endpointForResource("connectors/job---1---7/submissions/7");
            Response metrics = connect.requestGet(path);
            assertEquals(200, metrics.getStatus());
            Map<?, ?> answer = new ObjectMapper().readValue((String) metrics.getEntity(), Map.class);
            assertEquals("2", answer.get("Replicated Tables Count"));
            assertEquals("15", answer.get("Records Count"));
            assertEquals("400", answer.get("Data processed"));

            assertEquals(204, connect.requestDelete(path + "/delete_cache").getStatus());
            long deadline = System.currentTimeMillis() + 30000;
            while (cache.doesSubmissionTopicExist() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(404, connect.requestGet(path).getStatus());
        } finally {
            connect.stop();
        }
    }
}
