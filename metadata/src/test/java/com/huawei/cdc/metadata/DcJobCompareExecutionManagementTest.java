/*
 * Checks the data-comparison management classes on the test metadata database. It saves a compare
 * pair for job definition 3 and lists it, and saves three compare executions across job executions
 * 9 and 10. It also saves one out-of-sync row of compare pair 4, then deletes it. The entities
 * take the ids as strings while the lookups take ints, so each id appears in both forms.
 */
package com.huawei.cdc.metadata;

import static org.junit.Assert.assertEquals;

import com.huawei.cdc.metadata.datacomparison.DcJobCompareDefinitionManagement;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareExecutionManagement;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareExecutionRowManagement;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.metadata.models.DcJobCompareExecution;
import com.huawei.cdc.metadata.models.DcJobCompareExecutionRow;

import org.junit.Test;

/**
 * Data comparison: the compare pairs of a job, their executions by job execution, and the removal of
 * a pair's out-of-sync rows.
 */
public class DcJobCompareExecutionManagementTest extends MetadataTestBase {

    /**
     * Every execution is saved as SUCCEEDED; the returned value comes straight from the save call.
     */
    private static DcJobCompareExecution execution(DcJobCompareExecutionManagement executions, String name,
            int jobExecutionId) {
        DcJobCompareExecution execution = new DcJobCompareExecution();
        execution.setName(name);
        execution.setJobExecutionId(String.valueOf(jobExecutionId));
        execution.setStatus("SUCCEEDED");
        return executions.saveDcJobCompareExecution(execution);
    }

    @Test
    public void compareExecutionsByJobExecution() {
        try (DcJobCompareDefinitionManagement definitions = new DcJobCompareDefinitionManagement();
                DcJobCompareExecutionManagement executions = new DcJobCompareExecutionManagement()) {
            DcJobCompareDefinition pair = new DcJobCompareDefinition();
            pair.setName("job_pair1");
            pair.setJobDefinitionId("3");
            definitions.saveJobDefinition(pair);
            // The pair is found by job definition id 3 with both text arguments empty.
            assertEquals(1, definitions.getDcJobCompareDefinitions(3, "", "").size());

            execution(executions, "job_pair1", 9);
            execution(executions, "job_pair1", 10);
            execution(executions, "job_pair2", 10);

            // Two executions belong to job execution 10 (job_pair1 and job_pair2), so the count is
            // 2; the one for 9 is not counted.
            assertEquals(2, executions.getDcJobCompareExecutions(10, "", "", "").size());
            // job_pair1 has executions for 9 and then 10, and the latest one reads "10".
            assertEquals("10", executions.getLatestDcCompareExecution("job_pair1").getJobExecutionId());
        }
    }

    @Test
    public void rowsOfAComparePairAreDeleted() {
        try (DcJobCompareExecutionRowManagement rows = new DcJobCompareExecutionRowManagement()) {
            DcJobCompareExecutionRow row = new DcJobCompareExecutionRow();
            row.setComparePairId("4");
            row.setJobExecutionId("10");
            row.setOutOfSyncType("INSERT");
            rows.saveDcJobCompareExecutionRow(row);
            // Found by compare pair 4 together with job execution "10", with the remaining text
            // arguments empty.
            assertEquals(1, rows.getDcJobCompareExecutionRowsWithJobExecutionId(4, "10", "", "", "").size());
            rows.deleteDcJobCompareExecutionRows(4);
            // Deleting by pair id 4 leaves that pair with no rows.
            assertEquals(0, rows.getDcJobCompareExecutionRows(4, "", "", "").size());
        }
    }
}
