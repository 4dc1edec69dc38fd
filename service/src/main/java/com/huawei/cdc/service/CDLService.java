/*
 * Runs the REST service only after its startup checks pass. main first calls
 * checkConfigMandatoryParameters, which initialises the YARN client helper and the REST client and
 * then requires at least one valid Connect server in the configuration. Only after that does main
 * boot the Spring context. A failed check is logged and thrown before any bean exists, so the
 * process ends without serving requests.
 */
package com.huawei.cdc.service;

import com.huawei.cdc.metadata.connection.ConnectionManagement;
import com.huawei.cdc.metadata.distributelock.DistributeLockManagement;
import com.huawei.cdc.metadata.driverupload.DriverUploadManagement;
import com.huawei.cdc.metadata.execution.env.CdcExecutionEnvManagement;
import com.huawei.cdc.metadata.heartbeat.HeartbeatDBUtil;
import com.huawei.cdc.metadata.jobdefinition.JobDefinitionManagement;
import com.huawei.cdc.metadata.jobexecution.JobExecutionManagement;
import com.huawei.cdc.metadata.jobexecutionmetrics.JobExecutionMetricsManagement;
import com.huawei.cdc.metadata.task.CDCRestartTaskDAO;
import com.huawei.cdc.service.rest.RestClient;
import com.huawei.cdl.app.launcher.utils.YarnClientUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * Boot's servlet security auto-configuration is excluded, so Boot installs no default security
 * setup for this application. The metadata DAOs the controllers and services inject are imported
 * as beans.
 */
@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
@Import({JobDefinitionManagement.class, JobExecutionManagement.class, JobExecutionMetricsManagement.class,
    ConnectionManagement.class, CdcExecutionEnvManagement.class, HeartbeatDBUtil.class, DistributeLockManagement.class,
    CDCRestartTaskDAO.class, DriverUploadManagement.class})
public class CDLService {
    public static final Logger log = LoggerFactory.getLogger(CDLService.class);

    public static void main(String[] args) {
        // The check must come first: if it came after SpringApplication.run, the web server would
        // already be up without a valid Connect server.
        checkConfigMandatoryParameters();
        SpringApplication.run(CDLService.class, args);
    }

    private static void checkConfigMandatoryParameters() {

        //try init MRS & YARN connections
        YarnClientUtil.tryInit();

        //try init CDL Rest Client
        RestClient.init();

        // This check runs after both init calls. When it returns false, the exception below leaves
        // main, so SpringApplication.run is never reached.
        if (!RestClient.checkForOneValidKafkaConnectServerInConfig()) {
            RuntimeException exception = new RuntimeException("No valid CDL Connect Servers in config.properties");
            // The failure is logged before it is thrown, so the service log records why startup
            // stopped even if the caller of main does not report it.
            log.error("Stopping CDL Rest Service", exception);
            throw exception;
        }
    }
}
