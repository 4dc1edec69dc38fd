/*
 * Declares the job-execution operations: computing a run's status, saving it when it changes, and
 * reading the latest stored status for batches of job definition ids.
 */
package com.huawei.cdc.service.job.service;

import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.service.job.view.JobStatusView;

import java.util.List;
import java.util.Map;

public interface JobExecutionService {
    public Map<String, Object> updateJobExecutionStatus(CdcJobExecution cdcJobExecution);

    public Map<String, Object> getJobExecutionStatus(CdcJobExecution cdcJobExecution);

    List<JobStatusView> getJobStatus(List<Integer> lastSubmissionIds);
}
