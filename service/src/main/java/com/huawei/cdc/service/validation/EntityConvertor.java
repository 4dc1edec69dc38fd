/*
 * Turns request payload maps into the metadata model objects (job and compare definitions, compare
 * executions, connections, execution environments, execution logs, detail metrics, restart tasks)
 * and builds JSON text by hand for stored properties and outgoing request bodies. Each payload
 * converter walks the map's keys, matches known names in a switch, copies values through toString
 * or a parse, and logs any other key at debug level. Nested maps and lists are serialized
 * recursively, with every scalar written as an escaped, quoted string. Start requests parse stored
 * property JSON, flatten its name/value "inputs" list, and merge several such maps before writing
 * one flat config object. The class keeps no state apart from its logger.
 */
package com.huawei.cdc.service.validation;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.util.HeartbeatUtils;
import com.huawei.cdc.datacomparison.util.JobCommonUtils;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.metadata.models.CdcJobDetailMetric;
import com.huawei.cdc.metadata.models.CdcJobExecution;
import com.huawei.cdc.metadata.models.CdcJobExecutionLog;
import com.huawei.cdc.metadata.models.CdcRestartTaskEntity;
import com.huawei.cdc.metadata.models.DcJobCompareDefinition;
import com.huawei.cdc.metadata.models.DcJobCompareExecution;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.util.CommonConstants;
import com.huawei.cdc.service.util.RequestUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static, so callers use the converters without creating an instance.
 */
public class EntityConvertor {

  /**
   * Shared by all converters to report payload keys that no switch case matches.
   */
  public static final Logger log = LoggerFactory.getLogger(EntityConvertor.class);

  /**
   * updateDefinitionValues.
   */
  public static CdcJobDefinition updateDefinitionValues(CdcJobDefinition cdcJobDefinition,
      Map<String, Object> jobDetails) {
    // Keys whose value is null are skipped, so the same method can patch an existing definition:
    // absent or null keys leave its fields unchanged.
    jobDetails.keySet().forEach(jobKey -> {
      Object currentValue = jobDetails.get(jobKey);
      if (currentValue != null) {
        switch (jobKey) {
          case "job_type":
            cdcJobDefinition.setJobType(currentValue.toString());
            break;
          case "name":
            cdcJobDefinition.setName(currentValue.toString());
            break;
          case "description":
            cdcJobDefinition.setDescription(currentValue.toString());
            break;
          case "from-link-id":
            // Integer.parseInt needs a plain integer string: "12" gives 12, while "12.0" or "abc"
            // throws NumberFormatException.
            cdcJobDefinition.setSourceConnectorId(Integer.parseInt(currentValue.toString()));
            break;
          case "to-link-id":
            cdcJobDefinition.setTargetConnectorId(Integer.parseInt(currentValue.toString()));
            break;
          case "execution-env-id":
            cdcJobDefinition.setExecutionEnvironmentId(Integer.parseInt(currentValue.toString()));
            break;
          case "from-config-values":
            // A value that is not a Map fails this cast with ClassCastException; a map is stored
            // as the JSON text built by convertToJSONString.
            cdcJobDefinition.setSourceProperties(convertToJSONString((Map) currentValue));
            break;
          case "to-config-values":
            cdcJobDefinition.setTargetProperties(convertToJSONString((Map) currentValue));
            break;
          case "job-config-values":
            cdcJobDefinition.setProperties(convertToJSONString((Map) currentValue));
            break;
          case "create-user":
            cdcJobDefinition.setCreateUser(currentValue.toString());
            break;
          case "update-user":
            cdcJobDefinition.setUpdateUser(currentValue.toString());
            break;
          case "isIncremental":
            // Boolean.parseBoolean yields true only for "true" in any letter case; every other
            // string, including "yes" or "1", becomes false.
            cdcJobDefinition.setIncremental(Boolean.parseBoolean(currentValue.toString()));
            break;

          // Unrecognised keys do not fail the request; they are only logged.
          default:
            log.debug("Unknown key {}", jobKey);
        }
      }
    });
    return cdcJobDefinition;
  }

  /**
   * updateCompareDefinitionValues for DC.
   */
  public static DcJobCompareDefinition updateCompareDefinitionValues(CdcJobDefinition cdcJobDefinition,
                                                                    DcJobCompareDefinition dcJobCompareDefinition,
                                                                    Map<String, Object> jobDetails) {
    // Only description and the two user fields are copied here; the name and entity fields are
    // filled by setComparePairProperties.
    jobDetails.keySet().forEach(jobKey -> {
      Object currentValue = jobDetails.get(jobKey);
      if (currentValue != null) {
        switch (jobKey) {
          case "description":
            dcJobCompareDefinition.setDescription(currentValue.toString());
            break;
          case "create-user":
            dcJobCompareDefinition.setCreateUser(currentValue.toString());
            break;
          case "update-user":
            dcJobCompareDefinition.setUpdateUser(currentValue.toString());
            break;
          default:
            log.debug("Unknown key {}", jobKey);
        }
      }
    });
    return dcJobCompareDefinition;
  }

  /**
   * This function will set the Compare Pair Specific fields
   *
   * @param dcJobCompareDefinition DC Dcefinition
   * @param comparePairProperties  ComparePairDetails
   */
  public static void setComparePairProperties(DcJobCompareDefinition dcJobCompareDefinition,
                                              Map<String, String> comparePairProperties) {
    Map<String, Object> sourceEntityProperties = new HashMap<>();
    Map<String, Object> targetEntityProperties = new HashMap<>();
    Map<String, Object> properties = new HashMap<>();
    // The exact keys are tested before the prefix keys, and the prefixes end with a dot.
    // "source.entity.schema" therefore goes to the source map, while a key such as
    // "source.entityX" falls through to the general properties. The sub-maps keep full keys,
    // prefix included.
    for (Map.Entry<String, String> jobKey : comparePairProperties.entrySet()) {
      if (jobKey.getKey().equals("source.entity")) {
        dcJobCompareDefinition.setSourceEntity(jobKey.getValue());
      } else if (jobKey.getKey().equals("target.entity")) {
        dcJobCompareDefinition.setTargetEntity(jobKey.getValue());
      } else if (jobKey.getKey().equals("compare.pair.name")) {
        dcJobCompareDefinition.setName(jobKey.getValue());
      } else if (jobKey.getKey().startsWith("source.entity.")) {
        sourceEntityProperties.put(jobKey.getKey(), jobKey.getValue());
      } else if (jobKey.getKey().startsWith("target.entity.")) {
        targetEntityProperties.put(jobKey.getKey(), jobKey.getValue());
      } else {
        properties.put(jobKey.getKey(), jobKey.getValue());
      }
    }
    // Each JSON setter runs only when its map has entries, so a definition keeps its earlier
    // properties if no matching keys were supplied.
    if (!sourceEntityProperties.isEmpty()) {
      dcJobCompareDefinition.setSourceEntityProperties(convertToJSONString(sourceEntityProperties));
    }
    if (!targetEntityProperties.isEmpty()) {
      dcJobCompareDefinition.setTargetEntityProperties(convertToJSONString(targetEntityProperties));
    }
    if (!properties.isEmpty()) {
      dcJobCompareDefinition.setProperties(convertToJSONString(properties));
    }
  }

  /**
   * updateCompareExecutionValues for DC.
   */
  public static DcJobCompareExecution updateCompareExecutionValues(CdcJobExecution cdcJobExecution,
                                                                   DcJobCompareExecution dcJobCompareExecution,
                                                                   DcJobCompareDefinition dcJobCompareDefinition) {
    // The name comes from JobCommonUtils using both the execution and the definition; description
    // and users are copied from the definition.
    dcJobCompareExecution.setName(JobCommonUtils.getCompareExecutionName(cdcJobExecution, dcJobCompareDefinition));
    dcJobCompareExecution.setDescription(dcJobCompareDefinition.getDescription());
    // The execution id is stored as its decimal string form.
    dcJobCompareExecution.setJobExecutionId(String.valueOf(cdcJobExecution.getId()));
    dcJobCompareExecution.setCreateUser(dcJobCompareDefinition.getCreateUser());
    dcJobCompareExecution.setUpdateUser(dcJobCompareDefinition.getUpdateUser());
    return dcJobCompareExecution;
  }

  /**
   * GetCDCJobDefinition.
   */
  public static CdcJobDefinition getCDCJobDefinition(Map<String, Object> payloadMap, String userName) {
    CdcJobDefinition cdcJobDefinition = new CdcJobDefinition();
    // The creator is set before the payload is applied, so a "create-user" key in the payload
    // overrides userName.
    cdcJobDefinition.setCreateUser(userName);
    return updateDefinitionValues(cdcJobDefinition, payloadMap);
  }

  /**
   * GetCDCConnection.
   */
  public static CdcConnection getCdcConnection(Map<String, Object> payloadMap, String userName) {
    CdcConnection cdcConnection = new CdcConnection();
    // As with job definitions, a "create-user" key in the payload replaces the userName set here.
    cdcConnection.setCreateUser(userName);
    return updateConnectionValues(cdcConnection, payloadMap);
  }

  /**
   * getCDCExecutionEnv.
   */
  public static CdcExecutionEnv getCdcExecutionEnv(Map<String, Object> payloadMap, String userName) {
    CdcExecutionEnv cdcExecutionEnv = new CdcExecutionEnv();
    // A "create-user" key in the payload is not in this switch, so the creator stays userName.
    cdcExecutionEnv.setCreateUser(userName);
    return updateExecutionEnvValues(cdcExecutionEnv, payloadMap);
  }

  /**
   * updateExecutionEnvValues.
   */
  public static CdcExecutionEnv updateExecutionEnvValues(CdcExecutionEnv cdcExecutionEnv,
      Map<String, Object> executionEnvDetails) {
    // Same pattern as the definition converter: null values are skipped and unknown keys are only
    // logged.
    executionEnvDetails.keySet().forEach(execEnvKey -> {
      Object currentValue = executionEnvDetails.get(execEnvKey);
      if (currentValue != null) {
        switch (execEnvKey) {
          case "name":
            cdcExecutionEnv.setName(currentValue.toString());
            break;
          case "description":
            cdcExecutionEnv.setDescription(currentValue.toString());
            break;
          case "type":
            cdcExecutionEnv.setType(currentValue.toString());
            break;
          case "properties":
            // The nested properties map is stored as JSON text; a non-map value throws
            // ClassCastException here.
            cdcExecutionEnv.setProperties(convertToJSONString((Map) currentValue));
            break;

          default:
            log.debug("Unknown key {}", execEnvKey);
        }
      }
    });
    return cdcExecutionEnv;
  }

  /**
   * This function will covert Map with property to String
   *
   * @param propertyMap Property Map
   * @return Converted String
   */
  public static String convertToJSONString(Map<String, Object> propertyMap) {
    // Adds the outer braces around the entries written by the private map overload. For example,
    // {a=1, b=[2, {c=null}]} becomes {"a":"1","b":["2",{"c":"null"}]}, and an empty map gives
    // "{}". Entry order follows the map's iteration order.
    StringBuilder propertyConfig = new StringBuilder();
    propertyConfig.append("{");
    convertToJSONString(propertyMap, propertyConfig);
    propertyConfig.append("}");
    return propertyConfig.toString();
  }

  /**
   * The caller writes the surrounding brackets; this writes the elements separated by commas, so
   * an empty list ends up as "[]".
   */
  public static void convertToJSONString(List<Object> propertyList, StringBuilder propertyConfig) {
    int counter = 0;
    for (Object inputConfig : propertyList) {
      if (inputConfig instanceof List) {
        propertyConfig.append("[");
        convertToJSONString((List) inputConfig, propertyConfig);
        propertyConfig.append("]");
      } else if (inputConfig instanceof Map) {
        propertyConfig.append("{");
        convertToJSONString((Map) inputConfig, propertyConfig);
        propertyConfig.append("}");
      } else {
        // Numbers, booleans and null are also written as quoted strings: 5 becomes "5" and null
        // becomes "null".
        propertyConfig.append("\"").append(escapeJson(inputConfig)).append("\"");
      }
      counter++;
      // The counter reaches the list size only on the last element, and continue skips the
      // trailing comma there.
      if (counter == propertyList.size()) {
        continue;
      }
      propertyConfig.append(",");
    }
  }

  /**
   * This function will covert Map with property to String
   *
   * @param propertyMap    Property Map
   * @param propertyConfig String config
   */
  private static void convertToJSONString(Map<String, Object> propertyMap, StringBuilder propertyConfig) {
    // Mirrors the list overload, but writes each escaped key and a colon before the value, and
    // counts against the key-set size to leave out the final comma.
    int counter = 0;
    for (Map.Entry<String, Object> inputConfig : propertyMap.entrySet()) {
      propertyConfig.append("\"").append(escapeJson(inputConfig.getKey())).append("\"").append(":");
      Object temp = inputConfig.getValue();
      if (temp instanceof List) {
        propertyConfig.append("[");
        convertToJSONString((List) temp, propertyConfig);
        propertyConfig.append("]");
      } else if (temp instanceof Map) {
        propertyConfig.append("{");
        convertToJSONString((Map) temp, propertyConfig);
        propertyConfig.append("}");
      } else {
        propertyConfig.append("\"").append(escapeJson(temp)).append("\"");
      }
      counter++;
      if (counter == propertyMap.keySet().size()) {
        continue;
      }
      propertyConfig.append(",");
    }
  }

  /**
   * updateConnectionValues.
   */
  public static CdcConnection updateConnectionValues(CdcConnection cdcConnection,
      Map<String, Object> connectionDetails) {
    // Same skip-null, switch-on-key pattern; "enabled" is kept as text, so Boolean true is stored
    // as "true".
    connectionDetails.keySet().forEach(connectionKey -> {
      Object currentValue = connectionDetails.get(connectionKey);
      if (currentValue != null) {
        switch (connectionKey) {
          case "name":
            cdcConnection.setName(currentValue.toString());
            break;
          case "description":
            cdcConnection.setDescription(currentValue.toString());
            break;
          case "link-type":
            cdcConnection.setType(currentValue.toString());
            break;
          case "enabled":
            // The stored value is whatever toString gives, with no check that it is a boolean.
            cdcConnection.setEnable(currentValue.toString());
            break;
          case "link-config-values":
            cdcConnection.setProperties(convertToJSONString((Map) currentValue));
            break;
          default:
            log.debug("Unknown key {}", connectionKey);
        }
      }
    });
    return cdcConnection;
  }

  /**
   * createJobExecutionLog.
   */
  public static CdcJobExecutionLog createJobExecutionLog(Map<String, Object> updateStatusPayload) {
    // Builds a new log entry from scratch; null values are skipped and every field is stored
    // through toString.
    CdcJobExecutionLog cdcJobExecutionLog = new CdcJobExecutionLog();
    updateStatusPayload.keySet().forEach(logKey -> {
      Object currentValue = updateStatusPayload.get(logKey);
      if (currentValue != null) {
        switch (logKey) {
          case "job-log-id":
            cdcJobExecutionLog.setJobLogId(currentValue.toString());
            break;
          case "message":
            cdcJobExecutionLog.setMessage(currentValue.toString());
            break;
          case "severity":
            cdcJobExecutionLog.setSeverity(currentValue.toString());
            break;
          case "stack":
            cdcJobExecutionLog.setStack(currentValue.toString());
            break;
          case "status":
            cdcJobExecutionLog.setStatus(currentValue.toString());
            break;
          case "source":
            cdcJobExecutionLog.setSource(currentValue.toString());
            break;
          default:
            log.debug("Unknown key {}", logKey);
        }
      }
    });
    return cdcJobExecutionLog;
  }

  /**
   * Returns JobDetailMetricList.
   */
  public static List<CdcJobDetailMetric> getCDCJobExecutionMetricList(Map<String, Object> payloadMap,
      int lastJobExecutionId) {
    // The returned list always holds exactly one metric, built from the payload's "metrics"
    // entries.
    List<CdcJobDetailMetric> cdcJobDetailMetrics = new ArrayList<>();
    return updateNewValuesJobDetailMetricsList(cdcJobDetailMetrics, payloadMap, lastJobExecutionId);

  }

  /**
   * Returns JobDetailMetric for update request.
   */
  public static CdcJobDetailMetric getCDCJobExecutionMetricUpdateCase(Map<String, Object> payloadMap,
      CdcJobDetailMetric cdcJobDetailMetric, int lastJobExecutionId, int executionMetricId) {
    return updateNewValuesJobDetailMetricsUpdateCase(cdcJobDetailMetric, payloadMap, lastJobExecutionId,
        executionMetricId);
  }

  private static List<CdcJobDetailMetric> updateNewValuesJobDetailMetricsList(
      List<CdcJobDetailMetric> cdcJobDetailMetrics, Map<String, Object> request, int lastExecutionId) {
    // "metrics" must be a list of name/value maps; if the key is missing, getConfigMap's loop
    // receives null and throws NullPointerException.
    List<Map<String, String>> metricsType = (List<Map<String, String>>) request.get("metrics");
    Map<String, String> metricsMap = getConfigMap(metricsType);
    CdcJobDetailMetric job = new CdcJobDetailMetric();
    // Iterates the flattened name-to-value map, so a duplicated metric name keeps only its last
    // value.
    metricsMap.forEach((key, value) -> {
      switch (key) {
        case "category":
          job.setCATEGORY(HeartbeatUtils.valueOf(value));
          break;
        case "sub-category":
          job.setSubCategory(HeartbeatUtils.valueOf(value));
          break;
        case "name":
          job.setNAME(HeartbeatUtils.valueOf(value));
          break;
        case "unit":
          job.setUNIT(HeartbeatUtils.valueOf(value));
          break;
        case "description":
          job.setDescription(HeartbeatUtils.valueOf(value));
          break;
        case "value":
          job.setValue(HeartbeatUtils.valueOf(value));
          break;
        // Matched on purpose so the key is not logged as unknown; its value is dropped.
        case "time-inserted":
          break;

        default:
          log.debug("Unknown key {}", key);
      }
    });
    // The execution id comes from the caller, not from the payload.
    job.setJobExecutionId(lastExecutionId);
    cdcJobDetailMetrics.add(job);
    return cdcJobDetailMetrics;
  }

  public static CdcJobDetailMetric updateNewValuesJobDetailMetricsUpdateCase(CdcJobDetailMetric cdcJobDetailMetric,
                                                                             Map<String, Object> request,
                                                                             int lastExecutionId, int executionMetricId) {
    // Builds a new metric instead of modifying the one passed in. Only the id, execution id, a
    // fresh insert time and the three audit fields below are carried over. Every other field comes
    // solely from the top-level request keys, so an omitted "value" leaves the new metric's value
    // unset.
    CdcJobDetailMetric job = new CdcJobDetailMetric();
    job.setID(executionMetricId);
    job.setJobExecutionId(lastExecutionId);
    job.setInsertTime(LocalDateTime.now());

    // Each field is copied only when non-null, so the new object keeps its default for fields the
    // existing metric lacks.
    if (cdcJobDetailMetric.getBatchId() != null) {
      job.setBatchId(cdcJobDetailMetric.getBatchId());
    }
    if (cdcJobDetailMetric.getCreateUser() != null) {
      job.setCreateUser(cdcJobDetailMetric.getCreateUser());
    }
    if (cdcJobDetailMetric.getCreateDate() != null) {
      job.setCreateDate(cdcJobDetailMetric.getCreateDate());
    }
    // Unlike the list variant, keys are read straight from the request map rather than from a
    // "metrics" name/value list.
    request.keySet().forEach(jobKey -> {
      if (request.get(jobKey) == null) {
        return;
      }
      switch (jobKey) {
        case "value":
          job.setValue(request.get(jobKey).toString());
          break;
        case "name":
          job.setNAME(request.get(jobKey).toString());
          break;
        case "description":
          job.setDescription(request.get(jobKey).toString());
          break;
        case "category":
          job.setCATEGORY(request.get(jobKey).toString());
          break;
        case "sub-category":
          job.setSubCategory(request.get(jobKey).toString());
          break;
        case "unit":
          job.setUNIT(request.get(jobKey).toString());
          break;
        default:
          log.debug("Unknown key {}", jobKey);
      }
    });
    return job;
  }

  public static Map<String, String> getPropertiesFromJSON(String properties, boolean isDefinition) {
    // Blank or null input gives an empty, mutable HashMap, so callers can still merge into the
    // result.
    if (StringUtils.isBlank(properties)) {
      return new HashMap<>();
    }
    // JsonSanitizer rewrites JSON-like input into well-formed JSON before Jackson parses it.
    String filteredProperty = JsonSanitizer.sanitize(properties);
    Map<String, Object> configMap;
    try {
      configMap = CommonConstants.JSON_MAPPER.readValue(filteredProperty, new TypeReference<Map<String, Object>>() {
      });
      if (isDefinition) {
        // Only definition properties get RequestUtil's quote escaping, and it is applied to the
        // parsed map before flattening.
        RequestUtil.escapeDoubleQuotesInTopicTableMapping(configMap);
      }
    } catch (IOException e) {
      ParameterException parameterException = new ParameterException(101);
      // Copying the stack trace makes the ParameterException point at the parse failure; the
      // IOException itself is not attached as the cause.
      parameterException.setStackTrace(e.getStackTrace());
      throw parameterException;
    }
    // For example, {"inputs":[{"name":"host","value":"db1"},{"name":"port","value":"5432"}]}
    // yields {host=db1, port=5432}. A missing "inputs" key hands null to getConfigMap, which
    // throws NullPointerException.
    return getConfigMap((List<Map<String, String>>) configMap.get("inputs"));
  }

  /**
   * This overload expects a flat object and returns it as parsed, with no "inputs" extraction and
   * no quote escaping.
   */
  public static Map<String, String> getPropertiesFromJSON(String properties) {
    if (StringUtils.isBlank(properties)) {
      return new HashMap<>();
    }
    String filteredProperty = JsonSanitizer.sanitize(properties);
    Map<String, String> configMap;
    try {
      // A value that is a nested object or array cannot bind to String; Jackson then raises an
      // IOException, which becomes ParameterException 101.
      configMap =
          CommonConstants.JSON_MAPPER.readValue(filteredProperty, new TypeReference<Map<String, String>>() {
          });
    } catch (IOException e) {
      ParameterException parameterException = new ParameterException(101);
      parameterException.setStackTrace(e.getStackTrace());
      throw parameterException;
    }
    return configMap;
  }


  /**
   * Builds a map of name to value from a list of name/value input entries.
   */
  public static Map<String, String> getConfigMap(List<Map<String, String>> inputs) {
    // A later entry with the same name overwrites an earlier one. An entry without "name" is
    // stored under the null key, which HashMap permits.
    Map<String, String> configMap = new HashMap<>();
    for (Map<String, String> configInput : inputs) {
      configMap.put(configInput.get("name"), configInput.get("value"));
    }
    return configMap;
  }


  /**
   * Used for common validation of inputs in link/definition section of property.
   *
   * @param property           Input of the property
   * @param connetorProperties DefinitionOrLink
   */
  public static void validatePropertyInputs(Object property, String connetorProperties) {
    // Null also fails this instanceof test, so null, non-list, empty-list and non-map elements all
    // raise code 103 with the section name and "inputs".
    if (!(property instanceof List)) {
      throw new ParameterException(103, connetorProperties, "inputs");
    }
    if (((List) property).size() == 0) {
      throw new ParameterException(103, connetorProperties, "inputs");
    }
    for (Object object : (List) property) {
      if (!(object instanceof Map)) {
        throw new ParameterException(103, connetorProperties, "inputs");
      }
    }
  }

  /**
   * Same checks as validatePropertyInputs, except that an empty list is accepted.
   */
  public static void validatePropertyInputsForSpecificLinkType(Object property, String connectorProperties) {
    if (!(property instanceof List)) {
      throw new ParameterException(103, connectorProperties, "inputs");
    }
    for (Object object : (List) property) {
      if (!(object instanceof Map)) {
        throw new ParameterException(103, connectorProperties, "inputs");
      }
    }
  }

  /**
   * Map Merge and update in mapA.
   */
  public static void combineMapsWithNoOverlap(Map<String, String> mapA, Map<String, String> mapB) {
    // If either map is null, nothing happens and no exception is thrown.
    if (Objects.isNull(mapA) || Objects.isNull(mapB)) {
      return;
    }

    mapB.keySet().forEach(key -> {
      // putIfAbsent keeps mapA's existing value: {a=1} merged with {a=2, b=3} gives {a=1, b=3}. A
      // key that mapA maps to null is replaced.
      String existingVal = mapA.putIfAbsent(key, mapB.get(key));
    });
  }

  public static String prepareRequestBodyForStart(String linkPropertiesJson,
                                                  String jobPropertiesJson,
                                                  String commonJobPropertiesJson,
                                                  Map<String, String> jobNeededPropertiesMap) {
    StringBuilder requestBody = new StringBuilder();
    requestBody.append("{");
    // The "name" line is written only when link properties are non-null; its value comes from
    // jobNeededPropertiesMap.
    if (linkPropertiesJson != null) {
      requestBody.append("\"").append("name").append("\"").append(":").append(" ").append("\"")
          .append(escapeJson(jobNeededPropertiesMap.get("name"))).append("\"")
          .append(",").append(CommonConstants.NEWLINE);
    }
    requestBody.append("\"").append("config").append("\"").append(":").append(" ").append("{")
        .append(CommonConstants.NEWLINE);
    // Both parsing paths return a mutable HashMap, which must hold here because linkPropertyMap
    // receives all the merged entries.
    Map<String, String> linkPropertyMap = getPropertiesFromJSON(linkPropertiesJson, false);
    Map<String, String> jobPropertyMap = getPropertiesFromJSON(jobPropertiesJson, false);
    Map<String, String> commonJobPropertyMap = getPropertiesFromJSON(commonJobPropertiesJson, false);
    // The merge order sets precedence: link, then job, then common job, then job-needed
    // properties. If "topic" appears in both the job and the common-job JSON, the job value wins.
    combineMapsWithNoOverlap(linkPropertyMap, jobPropertyMap);
    combineMapsWithNoOverlap(linkPropertyMap, commonJobPropertyMap);
    combineMapsWithNoOverlap(linkPropertyMap, jobNeededPropertiesMap);

    int itr = 0;
    for (Map.Entry<String, String> stringStringEntry : linkPropertyMap.entrySet()) {
      requestBody.append("\"").append(escapeJson(stringStringEntry.getKey())).append("\"").append(":").append(" ")
          .append("\"").append(escapeJson(stringStringEntry.getValue())).append("\"");
      itr++;
      // A comma follows every entry except the last, and each entry ends with a newline, so the
      // output is one flat object whose values are all strings.
      if (itr != linkPropertyMap.keySet().size()) {
        requestBody.append(",");
      }
      requestBody.append(CommonConstants.NEWLINE);
    }
    requestBody.append("}").append(CommonConstants.NEWLINE).append("}");
    return requestBody.toString();
  }

  public static String prepareRequestBodyForRestartTask(String starScn) {
    // Produces {"start_scn": "<value>"}; a null argument is written as the string "null".
    return "{" + "\"start_scn\": \"" + escapeJson(starScn) + "\"" + "}";
  }

  private static String escapeJson(Object value) {
    // quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
    // quotes, so callers write those. String.valueOf turns null into "null".
    return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
  }

  /**
   * Build CdcRestartTaskEntity from the parameters.
   */
  public static CdcRestartTaskEntity getRestartTaskBean(Map<String, Object> restartTaskParameters) {
    CdcRestartTaskEntity cdcRestartTaskEntity = new CdcRestartTaskEntity();
    // Unlike the other converters, this one does not skip null values, so a null value throws
    // NullPointerException at toString.
    restartTaskParameters.keySet().forEach(key -> {
      switch (key) {
        case "id":
          // Integer.valueOf accepts only integer text such as "7"; anything else throws
          // NumberFormatException.
          cdcRestartTaskEntity.setId(Integer.valueOf(restartTaskParameters.get(key).toString()));
          break;
        case "connectorName":
          cdcRestartTaskEntity.setConnectorName(restartTaskParameters.get(key).toString());
          break;
        case "taskId":
          cdcRestartTaskEntity.setTaskId(restartTaskParameters.get(key).toString());
          break;
        case "type":
          cdcRestartTaskEntity.setType(restartTaskParameters.get(key).toString());
          break;
        case "taskStatus":
          cdcRestartTaskEntity.setTaskStatus(restartTaskParameters.get(key).toString());
          break;
        case "createDate":
          // Dates must match the pattern below, with exactly three fraction digits; any other form
          // throws DateTimeParseException.
          cdcRestartTaskEntity.setCreateDate(getLocalDateTime(restartTaskParameters.get(key).toString()));
          break;
        case "updateDate":
          cdcRestartTaskEntity.setUpdateDate(getLocalDateTime(restartTaskParameters.get(key).toString()));
          break;
        case "lastProcessedRecordIdentifier":
          cdcRestartTaskEntity.setLastProcessedRecordIdentifier(restartTaskParameters.get(key).toString());
          break;
        case "failedRecordIdentifier":
          cdcRestartTaskEntity.setFailedRecordIdentifier(restartTaskParameters.get(key).toString());
          break;
        default:
          log.debug("Unknown key {}", key);
      }
    });
    // updateDate is always overwritten with the current time, so a payload "updateDate" is parsed
    // (and must be valid) but then discarded.
    cdcRestartTaskEntity.setUpdateDate(LocalDateTime.now());
    return cdcRestartTaskEntity;
  }

  /**
   * Convert timestamp to LocalDateTime.
   */
  private static LocalDateTime getLocalDateTime(String timestampAsString) {
    //Format of the timestamp
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    // Converting a string to LocalDateTime
    LocalDateTime localDateTime = LocalDateTime.parse(timestampAsString, formatter);
    return localDateTime;
  }


}
