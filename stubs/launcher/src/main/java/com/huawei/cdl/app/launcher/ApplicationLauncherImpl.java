package com.huawei.cdl.app.launcher;

import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import java.util.Map;

/**
 * Stand-in for the vendor launcher (YARN is not run here): starting an application registers it
 * with YarnClientUtil, which gives it an id and keeps its state until it is stopped.
 */
public class ApplicationLauncherImpl {

    private final CdcExecutionEnv executionEnv;

    private final Map<String, Object> configuration;

    private String appName;

    ApplicationLauncherImpl(CdcExecutionEnv executionEnv, Map<String, Object> configuration) {
        this.executionEnv = executionEnv;
        this.configuration = configuration;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public CdcExecutionEnv getExecutionEnv() {
        return executionEnv;
    }

    public ApplicationHandler startApplication() {
        return YarnClientUtil.submit(appName, executionEnv.getName(), configuration);
    }
}
