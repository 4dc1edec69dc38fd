/*
 * Checks that storing a second heartbeat for the same source task leaves one current heartbeat and
 * moves the first into history, where the historical lag average reads it. Both tests build
 * heartbeats through one helper with fixed task and submission ids and compare stored ids after
 * each insert.
 */
package com.huawei.cdc.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.huawei.cdc.metadata.heartbeat.HeartbeatDBUtil;
import com.huawei.cdc.metadata.heartbeat.model.Heartbeat;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;

import java.time.LocalDateTime;

import org.junit.Test;

/**
 * Heartbeats: a new heartbeat of a task moves the task's previous one to the history.
 */
public class HeartbeatDBUtilTest extends MetadataTestBase {

    /**
     * Builds a heartbeat for task "job---1---7-0" and submission 7, with the Kafka commit
     * 250,000,000 ns (250 ms) after the source commit, so the expected source-to-Kafka lag is
     * known in advance.
     */
    private static Heartbeat heartbeat(LocalDateTime sourceCommit, int totalLag) {
        Heartbeat heartbeat = new Heartbeat();
        heartbeat.setSourceTaskId("job---1---7-0");
        heartbeat.setSourceCommitTime(sourceCommit);
        heartbeat.setKafkaCommitTime(sourceCommit.plusNanos(250_000_000));
        heartbeat.setSourceConnectionId("1");
        heartbeat.setSubmissionId(7);
        heartbeat.setTotalLag(totalLag);
        return heartbeat;
    }

    @Test
    public void insertMovesOlderHeartbeatToHistory() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        // Both managers are closed by try-with-resources at the end of the test.
        try (HeartbeatDBUtil heartbeats = new HeartbeatDBUtil();
                JobExecutionMetricsManagement metrics = new JobExecutionMetricsManagement()) {
            Heartbeat first = heartbeats.insert(heartbeat(now, 100));
            Heartbeat second = heartbeats.insert(heartbeat(now.plusSeconds(1), 300));

            // The first heartbeat belongs to the same task id, so the second insert leaves only
            // one current row.
            assertEquals(1, heartbeats.getAllHeartbeats().size());
            assertEquals(second.getId(), heartbeats.getAllHeartbeats().get(0).getId());
            // The expected 250 is the 250 ms gap set by the helper.
            assertEquals(Integer.valueOf(250), heartbeats.getHeartbeat(second.getId()).getSrcKafkaLag());
            // The instant average for submission 7 covers only the current heartbeat (total lag
            // 300); the historical one covers only the moved heartbeat (100).
            assertEquals("300.0", metrics.getAverageInstSourceToSinkLag(7));
            assertEquals("100.0", metrics.getAverageHistSourceToSinkLag(7));
            // A lookup of a moved heartbeat is expected to return an object with a null id rather
            // than null itself.
            assertNull(heartbeats.getHeartbeat(first.getId()).getId());
        }
    }

    @Test
    public void jobHeartbeatIsTheNewestOfItsTasks() throws Exception {
        LocalDateTime now = LocalDateTime.now();
        try (HeartbeatDBUtil heartbeats = new HeartbeatDBUtil()) {
            heartbeats.insert(heartbeat(now, 100));
            // A second task of the same job and submission, differing only in the last part of the
            // task id.
            Heartbeat task1 = heartbeat(now.plusSeconds(1), 200);
            task1.setSourceTaskId("job---1---7-1");
            heartbeats.insert(task1);
            // The id is read back from task1 itself, so the test relies on insert setting the id
            // on the object it was given.
            assertEquals(task1.getId(), heartbeats.getHeartbeat("job", 7).getId());
        }
    }
}
