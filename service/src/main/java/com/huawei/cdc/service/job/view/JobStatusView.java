package com.huawei.cdc.service.job.view;

import lombok.Getter;
import lombok.Setter;

/**
 * Status of the latest execution of a job definition, by definition id.
 */
@Getter
@Setter
public class JobStatusView {

    private Integer id;
    private Object status;
}
