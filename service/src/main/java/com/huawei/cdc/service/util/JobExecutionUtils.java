package com.huawei.cdc.service.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.storageutil.StorageUtil;
import com.huawei.cdc.common.storageutil.storageutilimpl.HdfsStorageImpl;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.datacomparison.DataComparisonJob;
import com.huawei.cdc.metadata.datacomparison.DcJobCompareDefinitionManagement;
import com.huawei.cdc.metadata.execution.env.CdcExecutionEnvManagement;
import com.huawei.cdc.metadata.models.ApplicationStatus;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.RestException;
import com.huawei.cdc.service.job.model.DataCompareExecutionDetailsResponse;
import com.huawei.cdc.service.job.model.DataCompareExecutionRowDetailsResponse;
import com.huawei.cdc.service.validation.ConnectionValidator;
import com.huawei.cdc.service.validation.EntityConvertor;
import com.huawei.cdl.app.launcher.ApplicationHandler;
import com.huawei.cdl.app.launcher.ApplicationLauncherBuilder;
import com.huawei.cdl.app.launcher.ApplicationLauncherImpl;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.spark.launcher.SparkAppHandle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that launch Spark applications for data repair, record what was submitted on the
 * job execution, and restart data comparison jobs.
 */
public class JobExecutionUtils {
  public static final Logger log = LoggerFactory.getLogger(JobExecutionUtils.class);

  private static final String TABLE_NAME = "tableName";
  private static final String OUT_OF_SYNC_TYPE = "outOfSyncType";
  private static final String RECORD_DETAILS = "recordDetails";
  private static final String DATA = "data";
  private static final String START = "start";

  /**
   * This method triggers repair job launch.
   * @param jobName job name.
   * @param submissionId job submission id.
   * @param cdcJobParameters job parameters.
   * @param compareResult data comparison result.
   * @param cdcJobDefinition cdc job definition object.
   * @param cdcJobExecution job execution object.
   * @param sourceConnection source connection object.
   * @param targetConnection target connection object.
   */
  public static void handleDataRepair(String jobName, String submissionId,
                                      Map<String, Object> cdcJobParameters,
                                      JSONArray compareResult,
                                      CdcJobDefinition cdcJobDefinition,
                                      CdcJobExecution cdcJobExecution,
                                      CdcConnection sourceConnection,
                                      CdcConnection targetConnection) {
    String linkProperties = sourceConnection.getProperties();
    // the link JSON holds an "inputs" list, as for every other link
    Map<String, String> linkPropertiesMap = EntityConvertor.getPropertiesFromJSON(linkProperties, false);
    ConnectionValidator.validateMandatoryProperties("hdfs", linkPropertiesMap);
    // The timestamp keeps repeated repairs of the same submission apart, e.g. jobName "orders",
    // submissionId "12" gives /tmp/cdl/dc/orders/12/<millis>.txt.
    String hdfsFile = "/tmp/cdl/dc/" + jobName + "/"
            + submissionId + "/" + System.currentTimeMillis() + ".txt";

    // This changes the caller's map. These entries must be present before launchApp, which merges
    // them into the launch configuration.
    cdcJobParameters.put("repair.data.path", hdfsFile);
    cdcJobParameters.put("datastore.type", "POSTGRESQL");
    // The file is written before the launch so the repair application can read it at
    // repair.data.path.
    writeDataToHDFS(linkPropertiesMap, hdfsFile, compareResult.toString());

    ApplicationHandler handler = null;
    // launchApp returns null for any target type other than hudi, so those targets end in the
    // RuntimeException below.
    handler = launchApp(targetConnection, cdcJobDefinition, cdcJobExecution, cdcJobParameters);
    if (handler == null) {
        String errMsg = "App Handler is null, job name is " + jobName;
        log.error(errMsg);
        throw new RuntimeException(errMsg);
    }
  }

  /**
   * This method returns a json array containing the records that have to download
   * from data comparison for repairing in PostgreSQL.
   * @param dataCompareExecutionRowDetailsResponseList response entities.
   * @param jsonTablesArray json array containing table object.
   * @return an array containing table object having the records to be sent to hdfs.
   */
  public static JSONArray getOutOfSyncRecords(List<DataCompareExecutionDetailsResponse> dataCompareExecutionRowDetailsResponseList,
                                              JSONArray jsonTablesArray) {
    // Appends to the given array and returns the same instance. An empty list leaves it unchanged.
    for (DataCompareExecutionDetailsResponse tablesData : dataCompareExecutionRowDetailsResponseList) {
      JSONObject jsonTableData = new JSONObject();
      JSONArray jsonArray = new JSONArray();
      jsonTableData.put(TABLE_NAME, tablesData.getTargetEntity());
      // Each table becomes {tableName, data:[{outOfSyncType, recordDetails}]}.
      List<DataCompareExecutionRowDetailsResponse> outOfSyndDetails = tablesData.getTotalOutOfSyncDetails();
      for (DataCompareExecutionRowDetailsResponse result : outOfSyndDetails) {
        JSONObject json = new JSONObject();
        String opType = result.getOutOfSyncType();
        json.put(OUT_OF_SYNC_TYPE, opType);
        // A DELETE takes the target row, because that row exists only in the target. Every other
        // type takes the source row. A null type throws NullPointerException.
        if (opType.equalsIgnoreCase("DELETE")) {
          json.put(RECORD_DETAILS, result.getTargetRowDetails());
        } else {
          json.put(RECORD_DETAILS, result.getSourceRowDetails());
        }
        jsonArray.put(json);
      }
      jsonTableData.put(DATA, jsonArray);
      jsonTablesArray.put(jsonTableData);
    }

    return jsonTablesArray;
  }

  /**
   * This method copies the data to HDFS file.
   * @param linkPropertiesMap HDFS link properties.
   * @param fileName target HDFS file.
   * @param data data to be copied to HDFS.
   */
  private static void writeDataToHDFS(Map<String, String> linkPropertiesMap, String fileName, String data) {
    StorageUtil hdfsUtil = new HdfsStorageImpl();
    // The order matters: initialize, then getClient, then writeString.
    hdfsUtil.initialize(linkPropertiesMap);
    hdfsUtil.getClient();

    // This adds objectkey to the caller's map. writeString takes the destination path from that
    // key.
    linkPropertiesMap.put("objectkey", fileName);
    hdfsUtil.writeString(linkPropertiesMap, data);
  }

  /**
   * This method launches the application.
   * @param targetConnection target connection.
   * @param jobDefinition job definition.
   * @param jobExecution job execution object.
   * @param cdcJobParameters job parameters for repair.
   * @return Application handler object (has the id of the application).
   */
  public static ApplicationHandler launchApp(CdcConnection targetConnection,
                                             CdcJobDefinition jobDefinition,
                                             CdcJobExecution jobExecution,
                                             Map<String, Object> cdcJobParameters) {
    ApplicationHandler handler = null;

    // Only hudi targets are launched. Any other type returns null, and a null type throws
    // NullPointerException.
    if (targetConnection.getType().equals("hudi")) {
      Map<String, String> jobIdentifiersMap = new HashMap<>();
      jobIdentifiersMap.put("job.definition.id", String.valueOf(jobDefinition.getId()));
      jobIdentifiersMap.put("job.submission.id", String.valueOf(jobExecution.getId()));
      String requestBody = EntityConvertor.prepareRequestBodyForStart(null,
              jobDefinition.getDecryptedTargetProperties(),
              jobDefinition.getProperties(),
              jobIdentifiersMap);

      // The body is sanitized before parsing. The unsanitized body is the one encrypted and
      // recorded below.
      String sanitizedRequestBody = JsonSanitizer.sanitize(requestBody);
      Map<String, Object> toConfigs;
      try {
        toConfigs = CommonConstants.JSON_MAPPER.readValue(
                sanitizedRequestBody,
                new TypeReference<Map<String, Object>>() {
                });
      } catch (JsonProcessingException e) {
        // The request body holds decrypted target properties, so it is not logged
        log.error("Could not read JSON", e);
        throw new EntityException(101, "to-config-values");
      }

      // Get the to-config sub-map in toConfigs
      toConfigs = (Map<String, Object>) toConfigs.get("config");

      // Add the repair parameters to the to-config map.
      if (null != cdcJobParameters) {
        // Repair parameters overwrite any keys of the same name from the job's config.
        toConfigs.putAll(cdcJobParameters);
      }

      // Start the app
      addLinkDetails(toConfigs, targetConnection);
      // execution.env from the merged config selects the environment the launcher uses.
      String executionEnvName = (String) toConfigs.get("execution.env");
      ApplicationLauncherBuilder builder = new ApplicationLauncherBuilder(executionEnvName);
      builder.setConfiguration(toConfigs);
      ApplicationLauncherImpl launcher = builder.build();
      launcher.setAppName("Cdl_SparkApp_" + jobDefinition.getName() + "_"
              + jobDefinition.getId() + "_" + jobExecution.getId());
      handler = launcher.startApplication();

      // Record the encrypted request body in the execution properties
      CrypterUtils crypterUtils = new CrypterUtils();
      // The encrypted text must still be a JSON object with a config object, or the next call
      // throws JSONException.
      String encryptedRequestBody = crypterUtils.encryptData(requestBody);
      encryptedRequestBody = addEncryptSensitiveDataEnableProperty(encryptedRequestBody);
      // The body is recorded before waiting, so it is kept even if the start fails.
      updateExecutionProperties(jobExecution, handler.getAppId(), encryptedRequestBody);

      // Wait for running status
      try {
        waitForAppStatus(handler, SparkAppHandle.State.RUNNING.name(), START);
      } catch (EntityException e) {
        log.error("Start app {} failed, record appId.", handler.getAppId());
        throw e;
      } finally {
        // The appId is set whether the wait succeeds or throws.
        jobExecution.setAppId(handler.getAppId());
      }

      // waitForAppStatus returns silently when its retries run out, so the state is checked again
      // here. A state other than RUNNING throws with code 305.
      if (handler.getStatus().name().equals(SparkAppHandle.State.RUNNING.name())) {
        jobExecution.setStatus(ApplicationStatus.STARTED.getStatus());
        jobExecution.setExecutionEnvironmentId(launcher.getExecutionEnv().getId());
      } else {
        handleAppStartStopFailure(handler.getAppId(), START);
      }
    }
    return handler;
  }

  /**
   * A utility method to wait till the app has reached the specified state.
   * @param handler App handler instance
   * @param status Status to be waited for
   * @param action Start or stop event that is being monitored.
   */
  public static void waitForAppStatus(ApplicationHandler handler,
                             String status,
                             String action) {
    // Polls every 2 s, up to the configured count: 30 retries waits at most about 60 s. A value
    // that is not an integer throws NumberFormatException. The state is checked before each sleep,
    // so a handler already in the state returns at once. Running out of retries does not throw.
    int maxRetry = Integer.parseInt(CommonConfiguration.SPARK_START_OR_STOP_MAX_RETRY);
    while (maxRetry-- > 0 && !handler.getStatus().name().equals(status)) {
      try {
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        // An interrupt during the wait throws EntityException.
        handleAppStartStopFailure(handler.getAppId(), action);
      }
    }
  }

  /**
   * Appends the connector name and the submitted parameters to the execution properties.
   * @param jobExecution Job Execution Entity
   * @param connectorName Name of the connector or application
   * @param parameters Parameters used for submitting the job
   */
  public static void updateExecutionProperties(CdcJobExecution jobExecution, String connectorName, String parameters) {
    // Each entry has the form "<connectorName> :" NEWLINE <parameters> NEWLINE. Null, empty or
    // whitespace-only properties are replaced. Anything else is appended to.
    if (StringUtils.isBlank(jobExecution.getProperties())) {
      jobExecution.setProperties(new StringBuilder()
              .append(connectorName)
              .append(" ")
              .append(":")
              .append(CommonConstants.NEWLINE)
              .append(parameters)
              .append(CommonConstants.NEWLINE)
              .toString());
    } else {
      jobExecution.setProperties(new StringBuilder()
              .append(jobExecution.getProperties())
              .append(connectorName)
              .append(" ")
              .append(":")
              .append(CommonConstants.NEWLINE)
              .append(parameters)
              .append(CommonConstants.NEWLINE)
              .toString());
    }
  }

  /**
   * Throws exception during start/stop operations
   * @param appId App Id
   * @param action Start or Stop event that failed.
   */
  public static void handleAppStartStopFailure(String appId, String action) {
    // Always throws: code 305 for START, 306 for any other action.
    log.error("Could not " + action +  " Spark App {}", appId);
    throw new EntityException(
            (action.equals(START)
                    ?
                    305
                    :
                    306),
            (Object) appId);
  }

  /**
   * Adds link-type and link-config-values. The connection properties must be JSON with an "inputs"
   * list.
   */
  public static void addLinkDetails(Map<String, Object> toConfigs, CdcConnection targetConnection) {
    //Add link type
    toConfigs.put("link-type", targetConnection.getType());
    //Add config values of link
    Map<String, Object> linkConfigValues;
    try {
      linkConfigValues = CommonConstants.JSON_MAPPER.readValue(targetConnection.getProperties(),
              new TypeReference<Map<String, Object>>() {
              });
    } catch (JsonProcessingException e) {
      log.error("Error parsing JSON", e);
      ParameterException exception =
              new ParameterException(101, "link-config-values");
      // Keeps the parser's stack trace on the ParameterException.
      exception.setStackTrace(e.getStackTrace());
      throw exception;
    }
    StringBuilder linkConfigValuesBuilder = new StringBuilder("[");
    EntityConvertor.convertToJSONString((List<Object>) linkConfigValues.get("inputs"), linkConfigValuesBuilder);
    // The converted inputs are wrapped in brackets to form a JSON array string.
    linkConfigValuesBuilder.append("]");

    toConfigs.put("link-config-values", linkConfigValuesBuilder.toString());
  }

  /**
   * Adds the encrypted sensitive data enable flag to the Json parameters.
   * @param encryptedRequestBody The Json paramters sent to spark applcation.
   * @return string containing encrypted sensitive data enable flag.
   */
  public static String addEncryptSensitiveDataEnableProperty(String encryptedRequestBody) {
    // The input must be a JSON object holding a config object. Otherwise getJSONObject throws
    // JSONException. The flag is stored as the string "true".
    JSONObject requestjson = new JSONObject(encryptedRequestBody);
    JSONObject config = requestjson.getJSONObject("config");
    config.put("encrypted.sensitive.data.enable", "true");
    return requestjson.toString();
  }

  /**
   * The restart data compare definition in case of existed data comparison definition
   * @param cdcJobDefinition cdc job definition object.
   * @param cdcJobExecution job execution object.
   * @param sourceConnection source connection object.
   * @param targetConnection target connection object.
   */
  public static void processRestartDataCompareJob(CdcJobDefinition cdcJobDefinition,
                                                  CdcJobExecution cdcJobExecution,
                                                  CdcConnection sourceConnection,
                                                  CdcConnection targetConnection)
          throws SQLException, ClassNotFoundException {
    Map<String, String> envProperties = null;
    String targetType = targetConnection.getType();
    // Only kafka, hdfs and hudi targets, read through Hive, get environment properties. For other
    // targets envConfig is null.
    if (targetType.equals("kafka") || targetType.equals("hdfs") || targetType.equals("hudi")) {
      CdcExecutionEnv executionEnv = getHiveExecEnv(cdcJobDefinition);
      envProperties = EntityConvertor.getPropertiesFromJSON(executionEnv.getProperties());
    }

    DcJobCompareDefinitionManagement dcJobCompareDefinitionManagement = new DcJobCompareDefinitionManagement();
    List<DcJobCompareDefinition> dcJobCompareDefinitions = dcJobCompareDefinitionManagement.getDcJobCompareDefinitions(cdcJobDefinition.getId(), "", "");
    Map<String, String> sourceConnectionProperties = EntityConvertor.getPropertiesFromJSON(sourceConnection.getProperties(), false);
    Map<String, String> sourceDbProperties = EntityConvertor.getPropertiesFromJSON(cdcJobDefinition.getDecryptedSourceProperties(), true);
    Map<String, String> targetDbProperties = EntityConvertor.getPropertiesFromJSON(cdcJobDefinition.getDecryptedTargetProperties(), true);
    // The schema comes from the job definition's decrypted properties and overrides any schema in
    // the connection properties.
    sourceConnectionProperties.put("schema", sourceDbProperties.get("schema"));
    sourceConnectionProperties.put("type" , sourceConnection.getType());
    Map<String, String> targetConnectionProperties = EntityConvertor.getPropertiesFromJSON(targetConnection.getProperties(), false);
    targetConnectionProperties.put("schema", targetDbProperties.get("schema"));
    targetConnectionProperties.put("type" , targetConnection.getType());
    Map<String, Map<String, String>> configMap = new HashMap<>();
    configMap.put("envConfig", envProperties);
    configMap.put("sourceConfig", sourceConnectionProperties);
    configMap.put("targetConfig", targetConnectionProperties);
    restartDataComparisonJob(configMap, dcJobCompareDefinitions, cdcJobExecution, cdcJobDefinition.isIncremental());

  }

  private static void restartDataComparisonJob(Map<String, Map<String, String>> configMap,
                                               List<DcJobCompareDefinition> dcJobCompareDefinitions,
                                               CdcJobExecution cdcJobExecution,
                                               boolean isIncrementalJob)
          throws SQLException, ClassNotFoundException {

    DataComparisonJob dataComparisonJob = new DataComparisonJob();
    dataComparisonJob.restartCdlDataCompare(configMap, dcJobCompareDefinitions, cdcJobExecution, isIncrementalJob);
  }

  public static CdcExecutionEnv getHiveExecEnv(CdcJobDefinition jobDefinition) {
    String toConfigValues = jobDefinition.getTargetProperties();
    String hiveExecEnvName;
    String sanitizedToConfigValues = JsonSanitizer.sanitize(toConfigValues);
    Map<String, Object> toConfig;
    try {
      toConfig = CommonConstants.JSON_MAPPER.readValue(
              sanitizedToConfigValues,
              new TypeReference<Map<String, Object>>() {
              });

      // The Hive environment name is read from the undecrypted target properties, under
      // inputs/hive.execution.env. If that key is missing, the lookup runs with null.
      List<Map<String, String>> inputs = (List<Map<String, String>>) toConfig.get("inputs");
      Map<String, String> inputsMap = EntityConvertor.getConfigMap(inputs);
      hiveExecEnvName = inputsMap.get("hive.execution.env");
    } catch (JsonProcessingException e) {
      log.error("Error parsing toConfig JSON properties.{}", e.getMessage());
      ParameterException exception =
              new ParameterException(101);
      exception.setStackTrace(e.getStackTrace());
      throw exception;
    }
    // try-with-resources closes the management object. A RestException is logged and rethrown
    // unchanged.
    try (CdcExecutionEnvManagement executionEnvManagement = new CdcExecutionEnvManagement()) {
      return executionEnvManagement.getExecutionEnv(hiveExecEnvName);
    } catch (RestException exception) {
      log.error("Error reading Execution Environment with name {}.{} ", hiveExecEnvName, exception.getMessage());
      throw exception;
    }
  }

}
