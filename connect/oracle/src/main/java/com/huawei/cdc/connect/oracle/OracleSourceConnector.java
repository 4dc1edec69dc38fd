/*
 * Implements a Kafka Connect source connector that captures Oracle changes and splits the captured
 * tables across tasks. start builds the ConnectorConfig and runs startOracleSourceConnector
 * through a Scheduler, which gets a TaskProcessor from TaskProcessorFactory and initializes it. If
 * that fails, it reports the error and deletes the cache and DDL topic. taskConfigs reads object
 * IDs from that processor and spreads them over the tasks, and stop undoes CES upload, cache, DDL
 * topic and scheduler. The config, taskProcessor and ddlTopic fields are set during start and read
 * by taskConfigs and stop, so start must run first.
 */
package com.huawei.cdc.connect.oracle;

import com.huawei.cdc.common.Scheduler;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.connect.oracle.config.ConnectorConfig;
import com.huawei.cdc.connect.oracle.core.TaskProcessor;
import com.huawei.cdc.connect.oracle.core.TaskProcessorFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.service.CesService;
import org.apache.kafka.connect.source.SourceConnector;
import org.apache.kafka.connect.util.ConnectorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleSourceConnector extends SourceConnector {
    private static final Logger log = LoggerFactory.getLogger(OracleSourceConnector.class);
    private ConnectorConfig config;
    private CesService cesService;
    private TaskProcessor taskProcessor;
    private String ddlTopic;
    private Scheduler scheduler;

    @Override
    public String version() {
        // Fixed version string reported to the Connect runtime, not read from any build metadata.
        return "1.1.0";
    }

    @Override
    public void start(Map<String, String> map) {
        log.info("Begin to start Oracle source connector.");
        // The duration comes from CDL_SCHEDULER_TIMEOUT_MS parsed as an int, so a non-numeric
        // value fails with NumberFormatException before the config is even built.
        scheduler = new Scheduler(OracleSourceConnector.class,
            Duration.ofMillis(Integer.parseInt(CommonConfiguration.CDL_SCHEDULER_TIMEOUT_MS)));
        this.config = new ConnectorConfig(map);
        // The per-connector DDL topic is the CDL_SCHEMA_DDL prefix, an underscore and the
        // connector name, so a connector named "orders" gets the prefix followed by "_orders";
        // both the failure cleanup and stop delete this topic.
        ddlTopic = CommonConfiguration.CDL_SCHEMA_DDL + "_" + config.getConnectorName();
        try {
            scheduler.execute(this::startOracleSourceConnector, "Starting Oracle Source connector");
        } catch (Exception e) {
            log.error("Error occur when start Oracle source connector.");
            // The scheduler's exception is not rethrown as is; only its cause is wrapped, so
            // callers see the underlying failure rather than the scheduler's wrapper.
            throw new RuntimeException(e.getCause());
        }
    }

    private void startOracleSourceConnector() {
        try {
            this.taskProcessor = TaskProcessorFactory.getInstance().getTaskProcessor(this.config);

            log.info("Init Oracle source connector.");
            // The "CONNECTOR" role string tells the processor it is initializing for the connector
            // rather than for a task.
            this.taskProcessor.init(this.config, "CONNECTOR");

        } catch (Exception e) {
            // The processor is null when the factory itself threw, in which case there is nothing
            // to report through or clean up.
            if (this.taskProcessor != null) {
                this.taskProcessor.postError("HIGH",
                        "CONNECTOR FAILED", e,
                        this.config.getJobExecutionId());
                try {
                    this.taskProcessor.deleteCdlCache();
                    // Cache deletion runs before topic deletion, and a failure in either skips the
                    // rest of the block but not the reset below.
                    this.taskProcessor.deleteDdlTopic(ddlTopic);
                } catch (Exception e2) {
                    log.error("Unable to delete Kafka topic in {}", ddlTopic, e2);
                }
                this.taskProcessor.reset();
            }

            // Clearing the processor makes taskConfigs return an empty list and makes stop skip
            // its cleanup.
            this.taskProcessor = null;
            // cesService is assigned only after initialization succeeds, so this can only stop an
            // upload left over from an earlier start of this same instance.
            if (this.cesService != null) {
                this.cesService.stopUpload(this.config.getConnectorName());
            }

            throw new ConnectException(e);
        }

        // A failure to start CES upload is only logged; the connector still reports a successful
        // start.
        if (CommonConfiguration.CES_ENABLE) {
            try {
                this.cesService = new CesService();
                this.cesService.startUpload(this.config.getConnectorName(), "source");
            } catch (IOException e) {
                log.error("start logminer connector error:" + e.getMessage());
            }
        }
        log.info("Success in starting Oracle source connector.");
    }

    /**
     * throw exception when some configurations missing
     * @param config the connector configuration to check
     */
    private void checkMandatoryConfigProperties(ConnectorConfig config) {
        // if multitenant DB is enabled, then PDB name and ID are mandatory
        boolean isMultiTenant = config.getMultitenant();
        // For a multitenant database both the PDB name and the container ID must be non-blank,
        // meaning not null, empty or whitespace only.
        if (isMultiTenant) {
            String pdbName = config.getPdbName();
            if(StringUtils.isBlank(pdbName)) {
                throw new IllegalArgumentException("PDB Name missing. \"pdb.name\" is mandatory for multitenant DB");
            }
            String containerId = config.getContainerId();
            if(StringUtils.isBlank(containerId)) {
                throw new IllegalArgumentException("Container ID missing. \"con.id\" is mandatory for multitenant DB");
            }
        }
        // if direct upload is set to OBS, then obs endpoint, secret key, authentication key and bucket are mandatory
        String directUpload = config.getLobDirectUpload();
        // Comparison ignores case; any other value, including null, skips the upload checks
        // entirely.
        if("OBS".equalsIgnoreCase(directUpload)) {
            if(StringUtils.isBlank(config.getObsEndpoint())) {
                throw new IllegalArgumentException("OBS endpoint missing. \"obs.endpoint\" is a mandatory parameter");
            }
            if(StringUtils.isBlank(config.getObsSecretKey())) {
                throw new IllegalArgumentException("OBS secret key missing. \"obs.secret.key\" is a mandatory parameter");
            }
            if(StringUtils.isBlank(config.getObsAuthenticationKey())) {
                throw new IllegalArgumentException("OBS authentication key missing. \"obs.authentication.key\" is a mandatory parameter");
            }
            if(StringUtils.isBlank(config.getObsBucket())) {
                throw new IllegalArgumentException("OBS bucket missing. \"obs.bucket\" is a mandatory parameter");
            }
        } else if("HDFS".equalsIgnoreCase(directUpload)) {
            String authType = config.getHdfsAuthType();
            if(StringUtils.isBlank(authType)) {
                throw new IllegalArgumentException("HDFS auth type missing. \"auth.type\" is a mandatory parameter");
            }
            // Only Kerberos authentication needs a principal and keytab file; other auth types
            // pass with just the type set.
            if (authType.equalsIgnoreCase("kerberos")) {
                String authPrincipal = config.getHdfsAuthPrincipal();
                if(StringUtils.isBlank(authPrincipal)) {
                    throw new IllegalArgumentException("HDFS auth principal missing. \"auth.principal\" is a mandatory parameter");
                }
                String authKeytabFile = config.getHdfsAuthKeytabfile();
                if(StringUtils.isBlank(authKeytabFile)) {
                    throw new IllegalArgumentException("HDFS auth keytabFile missing. \"auth.keytabFile\" is a mandatory parameter");
                }
            }
        }
    }

    @Override
    public Config validate(Map<String, String> map) {
        // validation - throw an exception if there are missing parameters
        ConnectorConfig connectorConfig = new ConnectorConfig(map);
        // Missing settings surface as an IllegalArgumentException thrown before the default
        // ConfigDef validation runs, not as errors in the returned Config.
        checkMandatoryConfigProperties(connectorConfig);
        return super.validate(map);
    }

    @Override
    public Class<? extends Task> taskClass() {
        return OracleSourceTask.class;
    }

    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        // Before start succeeds, after a failed start, or after stop, the connector offers no task
        // configs.
        if (this.taskProcessor == null || this.config == null) {
            return Collections.emptyList();
        }
        Map<String, String> configMap = this.config.originalsStrings();
        // A container ID of -1 means none was resolved; otherwise the value found by the processor
        // is written over any user-supplied "con.id".
        if (this.taskProcessor.getContainerId() != -1) { // store it in the task config
            configMap.put("con.id", String.valueOf(this.taskProcessor.getContainerId()));
        }

        List<String> objectIds = this.taskProcessor.getObjectIds();
        // The group count never exceeds the number of objects: 5 IDs with maxTasks 3 give groups
        // of 2, 2 and 1, while maxTasks 10 gives 5 groups of one each.
        List<List<String>> groupedIds = ConnectorUtils.groupPartitions(objectIds, Math.min(maxTasks, objectIds.size()));
        List<Map<String, String>> configs = new ArrayList<>();
        for(int i = 0; i < groupedIds.size(); i++) {
            Map<String, String> taskProps = new HashMap<>(configMap);
            taskProps.put("tables", String.join(",", groupedIds.get(i)));
            // Only the first task gets DDL handling and the full lists of configured indexes,
            // tables and table names, so schema changes are processed once.
            if (i == 0) {
                taskProps.put("schema.ddl.ops", "TRUE");
                taskProps.put("configured.indexes",
                    String.join(",", this.taskProcessor.getIndexIds()));
                taskProps.put("configured.tables", String.join(",", objectIds));
                taskProps.put("configured.table.names",
                    String.join(",", this.taskProcessor.getTables()));
            }
            // Each task gets its group index as a stable internal ID, 0 being the DDL task.
            taskProps.put("internal.task.id", String.valueOf(i));
            configs.add(taskProps);
        }
        return configs;
    }

    @Override
    public void stop() {
        log.info("Begin to stop Oracle source connector.");

        // CES upload is stopped before the processor cleanup, mirroring the order used on a failed
        // start.
        if (this.cesService != null) {
            this.cesService.stopUpload(this.config.getConnectorName());
        }

        if (this.taskProcessor != null) {
            // Signal the task processor that the connector is no longer running
            this.taskProcessor.isConnectorRunning = false;
            try {
                this.taskProcessor.deleteCdlCache();
                this.taskProcessor.deleteDdlTopic(ddlTopic);
            } catch (Exception e) {
                log.error("Unable to delete Kafka topic in {}", ddlTopic, e);
            }
        }
        this.taskProcessor = null;
        log.info("Oracle Source Connector {} closed", this.config.getConnectorName());
        this.config = null;
        if (this.scheduler != null) {
            try {
                // Throwable is caught so that a failing close is only logged and stop still
                // completes.
                this.scheduler.close();
            } catch (Throwable t) {
                log.warn("Failed to close {}", this.scheduler.getClass().getSimpleName());
            }
        }
        log.info("Success in stopping Oracle source connector.");
    }

    @Override
    public ConfigDef config() {
        // The ConfigDef comes from ConnectorConfig, the same class used by validate and start to
        // read the settings.
        return ConnectorConfig.conf();
    }
}
