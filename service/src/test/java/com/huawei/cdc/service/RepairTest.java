/*
 * Runs a data compare to completion and asks the service to repair it, then checks that the
 * out-of-sync rows land as a single JSON file under /tmp/cdl/dc/<job>/<submission id> in a
 * MiniDFSCluster. The class setup has to run first. It builds the compare data, starts HDFS from
 * the CDL_CONF_DIR site files, and registers the hdfs and hudi links plus the Hive and Spark
 * execution environments that repair() and the hudi job refer to by name. The test then puts the
 * app id returned by the hudi repair onto that execution, so that the service can read its
 * streaming statistics.
 */
package com.huawei.cdc.service;

import static com.huawei.cdc.service.DataCompareTest.DB;
import static com.huawei.cdc.service.DataCompareTest.await;
import static com.huawei.cdc.service.DataCompareTest.inputs;
import static com.huawei.cdc.service.DataCompareTest.job;
import static com.huawei.cdc.service.DataCompareTest.link;
import static com.huawei.cdc.service.DataCompareTest.ok;
import static com.huawei.cdc.service.DataCompareTest.send;
import static com.huawei.cdc.service.DataCompareTest.start;
import static com.huawei.cdc.service.ExecutionEnvTest.env;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.cdc.stubs.hdfs.MiniHdfs;
import com.huawei.cdl.app.launcher.ApplicationHandler;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Repair of compare results through the service. The out-of-sync rows go to a file in HDFS
 * (a single-node HDFS whose site files are in CDL_CONF_DIR), then the repair app is launched
 * through the launcher stand-in, which the code does for a hudi target only.
 */
public class RepairTest {

    private static MiniDFSCluster hdfs;

    @BeforeClass
    public static void startHdfs() throws Exception {
        DataCompareTest.createData();
        File conf = new File(System.getenv("CDL_CONF_DIR"));
        // The HDFS data directory is a sibling of the configuration directory under its parent, so
        // the cluster's files are not written into CDL_CONF_DIR itself.
        hdfs = MiniHdfs.start(new File(conf.getParentFile(), "repair-hdfs"), conf, 0);
        link("repairhdfs", "hdfs", "auth.type", "simple");
        link("repairhudi", "hudi", "storage.type", "hdfs");
        // repairhive is the Hive environment named in the hudi job's to-config-values; repairspark
        // is the Spark environment named in every repair() body.
        ok(send("POST", "/executionenv", env("repairhive", "Hive", "uri", "127.0.0.1:10000")));
        ok(send("POST", "/executionenv", env("repairspark", "MRS_Spark_YARN", "driver.memory", "1g",
            "executor.memory", "1g", "executor.cores", "1", "number.executors", "1")));
    }

    @AfterClass
    public static void stopHdfs() {
        hdfs.shutdown();
    }

    private static ObjectNode node() {
        return DataCompareTest.JSON.createObjectNode();
    }

    /**
     * The same repair body serves both repairs below; hdfs.link must match the link registered in
     * startHdfs, and execution.env must match the Spark environment.
     */
    private static ObjectNode repair() {
        return node().put("execution.env", "repairspark").put("master", "yarn").put("target.base.path", "/repair/base")
            .put("parallelism", "2").put("hdfs.link", "repairhdfs");
    }

    /**
     * Fails unless exactly one file sits in the submission's folder; for example, job repairpg
     * with submission 3 is read from /tmp/cdl/dc/repairpg/3.
     */
    private static String written(String job, int id) throws Exception {
        FileSystem fs = hdfs.getFileSystem();
        FileStatus[] files = fs.listStatus(new Path("/tmp/cdl/dc/" + job + "/" + id));
        assertEquals(1, files.length);
        try (var in = fs.open(files[0].getPath())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void rowsToHdfsAndTheRepairApp() throws Exception {
        // One compare pair, diff, checks table t_diff against itself with row hashing, so the
        // known differences in the test data show up as out-of-sync rows.
        ok(job("repairpg", "cmpmy", DB, "cmppg", "cmp", new String[] {"diff", "t_diff", "row.compare.algorithm", "row_hash"}));
        int id = start("repairpg");
        await("repairpg", id, "COMPLETED");
        // The repair by submission answers 500 for this target, yet the rows file is read below,
        // so a failed launch still leaves that file in place.
        HttpResponse<String> pgRepair = send("PUT", "/job/repairpg/submissions/" + id + "/repair", repair());
        assertEquals(500, pgRepair.statusCode());
        assertTrue(pgRepair.body(), pgRepair.body().contains("App Handler is null, job name is repairpg"));
        // path(0) takes the first table entry, and findValuesAsText gathers every outOfSyncType
        // beneath it in order: four rows, one insert, one update and two deletes.
        JsonNode rows = DataCompareTest.JSON.readTree(written("repairpg", id)).path(0);
        assertEquals("t_diff", rows.path("tableName").asText());
        assertEquals("[INSERT, UPDATE, DELETE, DELETE]", rows.findValuesAsText("outOfSyncType").toString());

        ObjectNode hudiJob = node().put("name", "repairhudi").put("description", "repairhudi").put("job_type", "DATA_COMPARE_JOB")
            .put("from-link-name", "cmpmy").put("to-link-name", "repairhudi");
        hudiJob.set("from-config-values", inputs("schema", DB));
        hudiJob.set("to-config-values", inputs("schema", "default", "hive.execution.env", "repairhive"));
        hudiJob.set("job-config-values", inputs());
        ((ObjectNode) hudiJob.path("job-config-values")).putArray("compare-pair").addObject()
            .put("compare.pair.name", "diff").put("source.entity", "t_diff").put("target.entity", "t_diff")
            .put("row.compare.algorithm", "row_hash");
        ok(send("POST", "/job", hudiJob));
        int hudiId = start("repairhudi");
        // The target side cannot be read through the Hive driver, so this run ends FAILED; the
        // repair below is still allowed to launch for it.
        JsonNode failed = await("repairhudi", hudiId, "FAILED");
        assertTrue(failed.toString(), failed.toString().contains("not supported by the HiveServer2 stand-in"));
        // This repair has no submission id in its path, yet its file appears under hudiId, so it
        // works on that latest, failed submission.
        JsonNode launched = ok(send("PUT", "/job/repairhudi/repair", repair()));
        assertEquals("STARTED", launched.path("status").asText());
        assertEquals(ApplicationHandler.State.RUNNING, YarnClientUtil.getStatus(launched.path("app-id").asText()));
        // The failed compare found no rows, so the table entry carries an empty data array.
        assertEquals("[{\"data\":[],\"tableName\":\"t_diff\"}]", written("repairhudi", hudiId).trim());
        // With the app id on the execution (the repair answers it without storing it), its
        // streaming statistics come from the launcher stand-in at the ResourceManager web address
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + CDLServiceTest.DB,
                CDLServiceTest.DB, CDLServiceTest.DB);
             PreparedStatement st = db.prepareStatement("UPDATE cdc_job_execution SET app_id = ? WHERE id = ?")) {
            st.setString(1, launched.path("app-id").asText());
            // cdc_job_execution rows are keyed by the submission id, so this ties the launched app
            // to hudiId.
            st.setInt(2, hudiId);
            st.executeUpdate();
        }
        // This path uses /jobs, where the repair calls above use /job.
        JsonNode statistics = ok(send("GET", "/jobs/repairhudi/submissions/" + hudiId + "/yarn-app-metric-info", null));
        assertTrue(statistics.toString(), statistics.has("startTime"));
        // asInt(-1) makes a missing field fail the check instead of reading as 0.
        assertEquals(0, statistics.path("numProcessedRecords").asInt(-1));
    }
}
