/*
 * Uses two separate DistributeLockManagement instances to show that a resource's lock is a single
 * row. The second create on the same resource fails with a RollbackException from the unique
 * RESOURCE column. The same call succeeds once the first holder deletes the row.
 */
package com.huawei.cdc.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.huawei.cdc.metadata.distributelock.DistributeLockManagement;

import javax.persistence.RollbackException;

import org.junit.Test;

/**
 * The distribute lock: a second holder of a fresh lock is refused.
 */
public class DistributeLockManagementTest extends MetadataTestBase {

    @Test
    public void secondHolderIsRefused() throws Exception {
        try (DistributeLockManagement first = new DistributeLockManagement();
                DistributeLockManagement second = new DistributeLockManagement()) {
            first.createDistributeLock("UPDATE-JOB-STATUS-LOCK", "cdl");
            try {
                second.createDistributeLock("UPDATE-JOB-STATUS-LOCK", "other");
                fail("a second lock on the same resource was granted");
            } catch (RollbackException expected) {
                // the unique resource refuses the insert
            }
            // "JOB-STATUS" still finds the UPDATE-JOB-STATUS-LOCK row, so queryAll matches part of
            // the resource name.
            assertEquals(1, first.queryAll("JOB-STATUS").size());
            first.deleteDistributeLockByResource("UPDATE-JOB-STATUS-LOCK");
            // This succeeds only because the delete above removed the row; with the row still
            // present it would roll back again.
            second.createDistributeLock("UPDATE-JOB-STATUS-LOCK", "other");
        }
    }
}
