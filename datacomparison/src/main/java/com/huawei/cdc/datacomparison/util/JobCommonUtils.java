/*
 * Derives a comparison execution name from a compare definition and a job execution.
 */
package com.huawei.cdc.datacomparison.util;

import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;

public class JobCommonUtils {
    
    public static String getCompareExecutionName(CdcJobExecution jobExe, DcJobCompareDefinition compareDefinition){
        // For example, name "orders" and job definition id 7 give "orders_7".
        return compareDefinition.getName() +"_"+jobExe.getJobDefinitionId();
    }

}
