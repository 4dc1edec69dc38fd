package com.huawei.cdl.app.launcher;

import com.huawei.cdc.metadata.execution.env.CdcExecutionEnvManagement;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor launcher's builder (YARN is not run here): finds the named execution
 * environment in the metadata database and makes a launcher for it with the given configuration.
 */
public class ApplicationLauncherBuilder {

    private final String executionEnvName;

    private final Map<String, Object> configuration = new HashMap<>();

    public ApplicationLauncherBuilder(String executionEnvName) {
        this.executionEnvName = executionEnvName;
    }

    public ApplicationLauncherBuilder setConfiguration(Map<String, Object> configuration) {
        this.configuration.putAll(configuration);
        return this;
    }

    /**
     * Throws IllegalArgumentException when no execution environment has the name.
     */
    public ApplicationLauncherImpl build() {
        CdcExecutionEnv executionEnv;
        try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {
            executionEnv = executionEnvManagement.getExecutionEnv(executionEnvName);
        }
        if (executionEnv == null) {
            throw new IllegalArgumentException("Execution environment " + executionEnvName + " does not exist");
        }
        return new ApplicationLauncherImpl(executionEnv, configuration);
    }
}
