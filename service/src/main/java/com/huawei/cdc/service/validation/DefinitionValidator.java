/*
 * Validates change-data-capture job definitions and connection submissions, throwing a
 * ParameterException at the first problem found: code 102 for a missing or blank value, 103 for a
 * malformed one, and 101 where JSON cannot be parsed. Spring creates the single instance, and its
 * constructor copies the two injected lookups into static fields that the static entry points
 * read. A job request passes through validateBasicParameters and then validateJobProperties, which
 * sends each top-level key to checks on its name/value "inputs" list after EntityConvertor
 * flattens it into a map. For Hudi-enabled targets, validation also changes the request by
 * appending topic.table.mapping and a generated group.id to the to-config-values inputs list.
 */
package com.huawei.cdc.service.validation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.metadata.connection.ConnectionManagement;
import com.huawei.cdc.metadata.execution.env.CdcExecutionEnvManagement;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.metadata.models.CdcExecutionEnv;
import com.huawei.cdc.metadata.models.CdcJobDefinition;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.util.CommonConstants;
import com.huawei.cdc.service.util.JobControllerUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class DefinitionValidator {
    /**
     * Compiled once and used only by validateKafkaTopicFormat, which requires the whole
     * global.topic value to match.
     */
    private static final Pattern NO_SPECIAL_CHAR_ID_PATTERN = Pattern
            .compile(CommonConfiguration.NO_SPECIAL_CHAR_ID_REGEX);
    /**
     * Static so the static validators can reach it; it is null until Spring runs the constructor.
     * It resolves the source link named by from-link-name to read that link's type.
     */
    private static ConnectionManagement connectionManagement;
    /**
     * Used only to resolve execution.env when building the Kafka consumer group id for Hudi
     * targets.
     */
    private static CdcExecutionEnvManagement executionEnvManagement;

    /**
     * Spring injection writes the shared static fields, so every static method depends on this
     * bean having been constructed first.
     */
    @Autowired
    public DefinitionValidator(ConnectionManagement connectionManagement,
                               CdcExecutionEnvManagement executionEnvManagement){
        DefinitionValidator.connectionManagement = connectionManagement;
        DefinitionValidator.executionEnvManagement = executionEnvManagement;
    }

    /**
     * Link validation is delegated in full to ConnectionValidator.
     */
    public static void validateLink(CdcConnection connection) {
        ConnectionValidator.validateLinkConfig(connection);
    }

    /**
     * Works on a stored definition rather than a request map: it reads the properties JSON string,
     * flattens its "inputs" name/value list, and requires a non-blank global.topic for every job
     * type except the transformation and compare jobs.
     */
    public static void validateProperties(CdcJobDefinition cdcJobDefinition) {
        String commonProperties = cdcJobDefinition.getProperties();
        // The string is sanitized into well-formed JSON before Jackson reads it, so lenient or
        // slightly malformed input can still be parsed.
        String sanitizedCommonProperties = JsonSanitizer
                .sanitize(commonProperties);
        Map<String, Object> linkConfigs;
        try {
            linkConfigs = CommonConstants.JSON_MAPPER.readValue(sanitizedCommonProperties,
                    new TypeReference<Map<String, Object>>() {
                    });
        } catch (IOException e) {
            // Only the stack trace of the parse failure is carried over to the 101 exception; its
            // message is not.
            ParameterException exception = new ParameterException(101);
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
        Map<String, String> properties = EntityConvertor.getConfigMap(
                (List<Map<String, String>>) linkConfigs.get("inputs"));

        // The transformation type is compared case-sensitively and the compare type ignoring case,
        // so "data_compare_job" is also exempt but "cdl_transformation_job" is not.
        if (!cdcJobDefinition.getJobType().equals("CDL_TRANSFORMATION_JOB")
                && !cdcJobDefinition.getJobType()
                    .equalsIgnoreCase("DATA_COMPARE_JOB")) {
            if (!properties.containsKey("global.topic")
                    || StringUtils.isBlank(properties.get("global.topic"))) {
                throw new ParameterException(
                        102, "job-config-values", "global.topic");
            }
        }
    }

    /**
     * Returns the source link name, or throws 102 naming from-link-name if it is absent or blank.
     */
    public static String getSourceConnectorName(Map<String, Object> cdcJobParameters) {
        return getConnectorName(cdcJobParameters, "from-link-name");
    }

    /**
     * Returns the target link name, or throws 102 naming to-link-name if it is absent or blank.
     */
    public static String getTargetConnectorName(Map<String, Object> cdcJobParameters) {
        return getConnectorName(cdcJobParameters, "to-link-name");
    }

    /**
     * The value is turned into text with String.valueOf, so a non-string value is returned as its
     * string form.
     */
    private static String getConnectorName(Map<String, Object> cdcJobParameters, String connectorType){
        if (cdcJobParameters.containsKey(connectorType)
                && !StringUtils.isBlank(String.valueOf(cdcJobParameters.get(connectorType)))) {
            return String.valueOf(cdcJobParameters.get(connectorType));
        } else {
            throw new ParameterException(102, connectorType);
        }
    }

    /**
     * Required keys are checked in a fixed order (job_type, name, from-link-name, to-link-name,
     * then the three config sections), so only the first gap is reported; a request lacking both
     * name and from-link-name gets 102 for name.
     */
    public static void validateBasicParameters(Map<String, Object> cdcJobParameters,
                                               boolean fromKafka, boolean toKafka) {
        if (cdcJobParameters.containsKey("job_type")
                && !StringUtils.isBlank(String.valueOf(cdcJobParameters.get("job_type")))) {
            if (cdcJobParameters.containsKey("name")
                    && !StringUtils.isBlank(String.valueOf(cdcJobParameters.get("name")))) {
                if (cdcJobParameters.containsKey("from-link-name")
                        && !StringUtils
                        .isBlank(String.valueOf(cdcJobParameters.get("from-link-name")))) {
                    if (cdcJobParameters.containsKey("to-link-name")
                            && !StringUtils
                            .isBlank(String.valueOf(cdcJobParameters.get("to-link-name")))) {
                        if (!cdcJobParameters.containsKey("from-config-values")) {
                            throw new ParameterException(102, "from-config-values");
                        }
                        if (!cdcJobParameters.containsKey("to-config-values")) {
                            throw new ParameterException(102, "to-config-values");
                        }
                        if (!cdcJobParameters.containsKey("job-config-values")) {
                            throw new ParameterException(102, "job-config-values");
                        }
                        // The instanceof test comes first so that the cast on the next check
                        // cannot fail.
                        if (!(cdcJobParameters
                                .get("job-config-values") instanceof Map)) {
                            throw new ParameterException(103, "job-config-values");
                        }
                        if (!((Map<String, Object>) cdcJobParameters
                                .get("job-config-values"))
                                .containsKey("inputs")) {
                            throw new ParameterException(102, "job-config-values", "inputs");
                        }
                        // Only the presence of from/to config values is checked here; getInputsMap
                        // rejects them later if their shape is wrong.
                        validateJobProperties(cdcJobParameters, fromKafka, toKafka);
                        return;
                    } else {
                        throw new ParameterException(102, "to-link-name");
                    }
                } else {
                    throw new ParameterException(102, "from-link-name");
                }
            } else {
                throw new ParameterException(102, "name");
            }
        } else {
            throw new ParameterException(102, "job_type");
        }
    }

    /**
     * Runs a check for each known top-level key and ignores any other key. The Kafka flags switch
     * off the source-side and target-side checks for a side that is Kafka. When several entries
     * are wrong, which one is reported depends on the map's iteration order.
     */
    public static void validateJobProperties(Map<String, Object> cdcJobParameters, boolean fromKafka,
                                             boolean toKafka) {
        cdcJobParameters.forEach((param, objectValue) -> {
            String value = String.valueOf(objectValue);
            switch (param) {
                case "job_type":
                case "name":
                case "from-link-name":
                case "to-link-name":
                    // String.matches needs the whole value to fit the pattern, not just part of
                    // it.
                    if (!value.matches(CommonConfiguration.NO_SPECIAL_CHAR_REGEX)) {
                        logError(EndpointInputValidator.getRegexViolationMessage(param, value));
                    }
                    break;
                case "job-config-values":
                    // The job-level section goes through its own path, which for
                    // non-transformation jobs also requires global.topic.
                    validateBasicJobProperties(cdcJobParameters, param);
                    break;
                case "from-config-values":
                    validateConfigParameterValues(cdcJobParameters, param, fromKafka);
                    break;
                case "to-config-values":
                    validateConfigParameterValues(cdcJobParameters, param, toKafka);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Does nothing for DATA_COMPARE_JOB. For a non-Kafka source it requires connector.class and
     * schema, applies the transformation or whitelist rules and the link-type rules, and then
     * checks the format of each key. A non-Kafka target goes to validateToConfigValues, and the
     * job section needs a well-formed global.topic. A Kafka source or target is not checked at
     * all.
     */
    private static void validateConfigParameterValues(Map<String, Object> cdcJobParameters,
                                                      String configName, boolean isKafka) {
        Map<String, String> inputsMap = getInputsMap(cdcJobParameters, configName);
        String jobType = (String) cdcJobParameters.get("job_type");
        if (!cdcJobParameters.get("job_type").equals("DATA_COMPARE_JOB")) {
            if (configName.equals("from-config-values") && !isKafka) {
                validateMandatoryParameters(inputsMap, "connector.class");
                if (jobType.equals("CDL_TRANSFORMATION_JOB")) {
                    validateConfigParameterValuesForDrs(inputsMap);
                } else {
                    // whitelist may be left out, but if the key is present it must not be blank.
                    if (inputsMap.containsKey("whitelist")
                            && StringUtils.isBlank(inputsMap.get("whitelist"))) {
                        throw new ParameterException(103, "whitelist");
                    }
                }
                validateMandatoryParameters(inputsMap, "schema");
                // With these arguments the helper takes its source branch, so what it adds here is
                // requiring db.name.alias when the source link is of type oracle or pgsql.
                validateDbNameAliasIfOracleLink(cdcJobParameters, inputsMap, configName, isKafka);

                // A source link of type "thirdparty-kafka" must also name its datastore type and
                // its database.
                if (isDrsLink(cdcJobParameters)) {
                    validateMandatoryParameters(inputsMap, "datastore.type");
                    validateMandatoryParameters(inputsMap, "database.name");
                }

                validate(inputsMap);
            } else if (configName.equals("to-config-values") && !isKafka) {
                validateToConfigValues(inputsMap, cdcJobParameters);
            } else if (configName.equals("job-config-values")) {
                validateMandatoryParameters(inputsMap, "global.topic");
                validateKafkaTopicFormat(inputsMap.get("global.topic"));
            }
        }
    }

    /**
     * An unknown link name yields false instead of an error, so the extra requirements are simply
     * skipped.
     */
    private static boolean isDrsLink(Map<String, Object> cdcJobParameters) {
        CdcConnection sourceConnection = connectionManagement.getConnection((String) cdcJobParameters.get("from-link-name"));
        return sourceConnection != null && "thirdparty-kafka".equalsIgnoreCase(sourceConnection.getType());
    }

    /**
     * Flattens the named section's "inputs" list into a name-to-value map. Any exception from
     * casting or converting becomes 103 with a dotted name such as "from-config-values.inputs".
     */
    private static Map<String, String> getInputsMap(Map<String, Object> cdcJobParameters, String configName) {
        try {
            Map<String, Object> configValue = (Map<String, Object>) cdcJobParameters
                    .get(configName);
            List<Map<String, String>> inputs = (List<Map<String, String>>) configValue
                    .get("inputs");
            return EntityConvertor.getConfigMap(inputs);
        }catch (Exception e) {
            throw new ParameterException(103,
                    new StringBuilder().append(configName).append(".").append("inputs").toString());
        }
    }

    /**
     * Transformation-job sources need datastore.type set to mysql or opengauss (ignoring case), a
     * topic.table.mapping that is a JSON array of objects each having non-blank topicName and
     * tableName, and a database.name. For example, [{"topicName":"t1","tableName":"s.t1"}] passes
     * and [] fails.
     */
    private static void validateConfigParameterValuesForDrs(Map<String, String> inputsMap) {
        validateMandatoryParameters(inputsMap, "datastore.type");
        String datastoreType = inputsMap.get("datastore.type");
        if(!datastoreType.equalsIgnoreCase("mysql")
                && !datastoreType.equalsIgnoreCase("opengauss")) {
            throw new ParameterException(103, "datastore.type");
        }
        validateMandatoryParameters(inputsMap, "topic.table.mapping");
        String topicTableMapping = inputsMap.get("topic.table.mapping");
        List<Map<String, String>> topicTableMappingList;
        try {
            topicTableMappingList = CommonConstants.JSON_MAPPER.readValue(
                    topicTableMapping.getBytes(),
                    new TypeReference<List<Map<String, String>>>() {});
        } catch (Exception e) {
            ParameterException exception = new ParameterException(101);
            exception.setStackTrace(e.getStackTrace());
            throw exception;
        }
        // The argument has static type List, so Java selects the Object overload and not the
        // private Map overload of the same name.
        validateTopicTableMapping(topicTableMappingList);
        validateTopicTableMappingValues(topicTableMappingList);

        validateMandatoryParameters(inputsMap, "database.name");
    }

    /**
     * Rejects a value that is not a list, an empty list, or a list with any element that is not a
     * map, each time with the same 103 error naming link-config-values inputs.
     */
    public static void validateTopicTableMapping(Object properties) {
        if (!(properties instanceof List)) {
            throw new ParameterException(103, "link-config-values", "inputs");
        }
        if (((List<?>) properties).size() == 0) {
            throw new ParameterException(103, "link-config-values", "inputs");
        }
        for (Object mapProp : (List<?>) properties) {
            if (!(mapProp instanceof Map)) {
                throw new ParameterException(103, "link-config-values", "inputs");
            }
        }
    }

    /**
     * Every mapping entry is checked, so a single bad entry rejects the whole mapping.
     */
    private static void validateTopicTableMappingValues(List<Map<String, String>> topicTableMappingList) {
        for (Map<String, String> topicTableMap : topicTableMappingList){
            String topicName = topicTableMap.get("topicName");
            validateTopicTableMappingValues(topicTableMap, "topicName", topicName);

            String tableName = topicTableMap.get("tableName");
            validateTopicTableMappingValues(topicTableMap, "tableName", tableName);
        }
    }

    /**
     * Covers both an absent key and a key that is present with a null, empty, or whitespace value.
     */
    private static void validateTopicTableMappingValues(Map<String, String> topicTableMap, String key, String value) {
        if (!topicTableMap.containsKey(key) || StringUtils.isBlank(value)) {
            throw new ParameterException(103, "topic.table.mapping");
        }
    }

    /**
     * Whether Hudi is enabled is decided from job-config-values. With Hudi, the target takes the
     * source's topic.table.mapping, must pass the application config checks, and receives a
     * generated group.id. Without Hudi, connector.class and topics are required and then the
     * per-key format checks run.
     */
    private static void validateToConfigValues(Map<String, String> inputsMap,
                                               Map<String, Object> cdcJobParameters) {
        boolean isHudiEnabled = JobControllerUtils
                .isHudiEnabled((Map<String, Object>) cdcJobParameters.get("job-config-values"));
        if (isHudiEnabled) {
            // The argument is a Map, so this calls the private overload that copies the mapping
            // from the source section, not the list-shape check above.
            validateTopicTableMapping(cdcJobParameters);
            validateAppConfigs(inputsMap);
            // Runs after validateAppConfigs, which has already required the execution.env key that
            // this step looks up.
            addInternalKafkaConsumerGroupId(inputsMap, cdcJobParameters);
        } else {
            validateMandatoryParameters(inputsMap, "connector.class");
            validateMandatoryParameters(inputsMap, "topics");
            validate(inputsMap);
        }
    }

    /**
     * An execution environment name that cannot be found gives EntityException 307. The group id
     * is wrapped in the same {"name","value"} shape used by the inputs entries, so it joins the
     * target list like a user-supplied parameter.
     */
    private static void addInternalKafkaConsumerGroupId(Map<String, String> inputsMap, Map<String, Object> cdcJobParameters) {
        String executionEnvName = inputsMap.get("execution.env");
        CdcExecutionEnv executionEnv = executionEnvManagement.getExecutionEnv(executionEnvName);
        if(executionEnv == null){
            throw new EntityException(307, executionEnvName);
        }
        String kafkaConsumerGroupId = generateKafkaConsumerGroupId(cdcJobParameters, executionEnv.getId());
        Map<String, String> groupId = new HashMap<>();
        groupId.put("name","group.id");
        groupId.put("value",kafkaConsumerGroupId);
        addParamInsideToConfigValuesInputs(cdcJobParameters,groupId);
    }

    /**
     * Built from the job name and the environment id; for example, name "orders" with id 7 gives
     * "orders_7".
     */
    private static String generateKafkaConsumerGroupId(Map<String, Object> cdcJobParameters, Integer executionEnvId) {
        return cdcJobParameters.get("name") + "_" + executionEnvId;
    }

    /**
     * A blank source mapping gives 102. isValidMappingFormat either returns true or throws 103, so
     * when it is reached the mapping is copied verbatim into the target inputs.
     */
    private static void validateTopicTableMapping(Map<String, Object> cdcJobParameters) {
        Map<String, String> fromConfigValuesInputsMap = getInputsMap(cdcJobParameters, "from-config-values");
        if(StringUtils.isBlank(fromConfigValuesInputsMap.get("topic.table.mapping"))){
            throw new ParameterException(102, "from-config-values", "topic.table.mapping");
        }
        if(isValidMappingFormat(fromConfigValuesInputsMap.get("topic.table.mapping"), "from-config-values", "topic.table.mapping")){
            Map<String, String> topicTableMappingNameValueFormat = new HashMap<>();
            topicTableMappingNameValueFormat.put("name","topic.table.mapping");
            topicTableMappingNameValueFormat.put("value",fromConfigValuesInputsMap.get("topic.table.mapping"));
            addParamInsideToConfigValuesInputs(cdcJobParameters,topicTableMappingNameValueFormat);
        }
    }

    /**
     * Changes the caller's request in place, which requires the to-config-values inputs list to
     * support add.
     */
    private static void addParamInsideToConfigValuesInputs(Map<String, Object> cdcJobParameters, Map<String, String> nameValueFormattedParam) {
        ((List<Map<String, String>>)((Map<String, Object>)cdcJobParameters.get("to-config-values")).get("inputs")).add(nameValueFormattedParam);
    }

    private static void validateAppConfigs(Map<String, String> inputsMap) {
        validateMandatoryAppConfigs(inputsMap);
        validateAppConfigValues(inputsMap);
    }

    /**
     * Every remaining value must be non-empty and free of special characters, except for the
     * listed keys, which hold numbers, paths, JSON mappings, or free-form settings. Those get
     * their own checks below: numeric values, a URI for a non-blank base path, and JSON-array
     * parsing for the optional mappings.
     */
    private static void validateAppConfigValues(Map<String, String> inputsMap) {
        // The exempt keys are removed from a copy so that the inputs map used by the later checks
        // stays whole.
        Map<String, String> clone = new HashMap<>();
        clone.putAll(inputsMap);
        clone.remove("interval");
        clone.remove("max.rate.per.partition");
        clone.remove("parallelism");
        clone.remove("table.type.opt.key");
        clone.remove("table.hudi.partition.mapping");
        clone.remove("target.base.path");
        clone.remove("hive.table.name.mapping");
        clone.remove("transformer.sql.mapping");
        clone.remove("table.primarykey.mapping");
        clone.remove("hudi.custom.config");
        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(clone);

        if(StringUtils.isNotBlank(inputsMap.get("target.base.path"))) {
            EndpointInputValidator.validateUri(inputsMap.get("target.base.path"));
        }

        // These three keys must already be present because validateMandatoryAppConfigs ran first;
        // this step checks only that they are numeric.
        EndpointInputValidator.validateNumeric("interval", inputsMap.get("interval"));
        EndpointInputValidator.validateNumeric("max.rate.per.partition", inputsMap.get("max.rate.per.partition"));
        EndpointInputValidator.validateNumeric("parallelism", inputsMap.get("parallelism"));
        validateTableType(inputsMap.get("table.type.opt.key"));
        validateTableHudiPartitionMapping(inputsMap.get("table.hudi.partition.mapping"));
        validateHiveTableNameMapping(inputsMap.get("hive.table.name.mapping"));
        validateTransformerSqlMapping(inputsMap.get("transformer.sql.mapping"));
    }

    /**
     * A missing key (null) is skipped; a present value must parse as a JSON array of objects or it
     * gives 103.
     */
    private static void validateTransformerSqlMapping(String transformerSqlMapping) {
        if(transformerSqlMapping != null){
            isValidMappingFormat(transformerSqlMapping, "to-config-values", "transformer.sql.mapping");
        }

    }

    /**
     * A missing key (null) is skipped; a present value must parse as a JSON array of objects or it
     * gives 103.
     */
    private static void validateHiveTableNameMapping(String hiveTableNameMapping) {
        if(hiveTableNameMapping != null){
            isValidMappingFormat(hiveTableNameMapping, "to-config-values", "hive.table.name.mapping");
        }

    }

    /**
     * A missing key (null) is skipped; a present value must parse as a JSON array of objects or it
     * gives 103.
     */
    private static void validateTableHudiPartitionMapping(String tableHudiPartitionMapping) {
        if(tableHudiPartitionMapping != null){
            isValidMappingFormat(tableHudiPartitionMapping, "to-config-values", "table.hudi.partition.mapping");
        }

    }

    /**
     * An absent table type is allowed. A present one must match exactly, so "copy_on_write" is
     * rejected.
     */
    private static void validateTableType(String tableType) {
        if(tableType != null){
            if(!tableType.equals("COPY_ON_WRITE") && !tableType.equals("MERGE_ON_READ")){
                throw new ParameterException(103, "to-config-values", "table.type.opt.key");
            }
        }
    }

    /**
     * It never returns false: a parse failure becomes 103 naming both the config section and the
     * parameter.
     */
    private static boolean isValidMappingFormat(String tableTopicPartitionMapping, String configName, String param) {
        try {
            CommonConstants.JSON_MAPPER.readValue(
                    tableTopicPartitionMapping, new TypeReference<List<Map<String, Object>>>() {
                    });
            return true;
        } catch (JsonProcessingException e) {
            throw new ParameterException(103, configName, param);
        }
    }

    /**
     * Only presence is checked for the five core keys, and their values are checked afterwards.
     * The protocol and Kerberos service name are required, and must be non-blank, only when
     * cluster security is switched on.
     */
    private static void validateMandatoryAppConfigs(Map<String, String> inputsMap) {
        if (!inputsMap.containsKey("execution.env")) {
            throw new ParameterException(102, "to-config-values", "execution.env");
        }
        if (!inputsMap.containsKey("master")) {
            throw new ParameterException(102, "to-config-values", "master");
        }
        if (!inputsMap.containsKey("interval")) {
            throw new ParameterException(102, "to-config-values", "interval");
        }
        if (!inputsMap.containsKey("max.rate.per.partition")) {
            throw new ParameterException(102, "to-config-values", "max.rate.per.partition");
        }
        if (!inputsMap.containsKey("parallelism")) {
            throw new ParameterException(102, "to-config-values", "parallelism");
        }
        if(CommonConfiguration.CLUSTER_SECURITY) {
            String securityProtocol = inputsMap.get("security.protocol");
            if (StringUtils.isBlank(securityProtocol)) {
                throw new ParameterException(102, "to-config-values", "security.protocol");
            }
            String saslKerberosServiceName = inputsMap.get("sasl.kerberos.service.name");
            if (StringUtils.isBlank(saslKerberosServiceName)) {
                throw new ParameterException(102, "to-config-values", "sasl.kerberos.service.name");
            }
        }
    }

    /**
     * Callers first make sure global.topic is present and non-blank, so the value here is never
     * null.
     */
    private static void validateKafkaTopicFormat(String kafkaTopic) {
        Matcher matcher = NO_SPECIAL_CHAR_ID_PATTERN.matcher(kafkaTopic);
        if (!matcher.matches()) {
            throw new ParameterException(103, "job-config-values", "global.topic");
        }
    }

    /**
     * Its branches are chosen by job type and section in the same way as
     * validateConfigParameterValues.
     */
    private static void validateDbNameAliasIfOracleLink(Map<String, Object> cdcJobParameters,
                                                        Map<String, String> inputsMap, String configName, boolean isKafka) {
        if (!cdcJobParameters.get("job_type").equals("DATA_COMPARE_JOB")) {
            if (configName.equals("from-config-values") && !isKafka) {
                validateMandatoryParameters(inputsMap, "connector.class");
                validateMandatoryParameters(inputsMap, "schema");
                validateDbNameAliasIfOracleOrPostgresLink(cdcJobParameters, inputsMap);
                validate(inputsMap);
            } else if (configName.equals("to-config-values") && !isKafka) {
                validateMandatoryParameters(inputsMap, "connector.class");
                validateMandatoryParameters(inputsMap, "topics");
                validate(inputsMap);
            } else if (configName.equals("job-config-values")) {
                validateMandatoryParameters(inputsMap, "global.topic");
            }
        }
    }

    /**
     * A source link of type oracle or pgsql (ignoring case) requires db.name.alias; an unknown
     * link or any other type adds no requirement.
     */
    private static void validateDbNameAliasIfOracleOrPostgresLink(Map<String, Object> cdcJobParameters,
                                                                  Map<String, String> inputsMap){
        String fromLinkName = (String) cdcJobParameters.get("from-link-name");
        CdcConnection cdcConnection = connectionManagement.getConnection(fromLinkName);
        if(cdcConnection != null
                && ( cdcConnection.getType().equalsIgnoreCase("oracle")
                || cdcConnection.getType().equalsIgnoreCase("pgsql") ) ) {
            validateMandatoryParameters(inputsMap, "db.name.alias");
        }
    }

    /**
     * Chooses a format rule by key name and lets unknown keys through. Any failure throws through
     * logError, so the first bad entry in iteration order is the one reported.
     */
    private static void validate(Map<String, String> inputsMap) {
        inputsMap.forEach((param, value) -> {
            switch (param) {
                case "connector.class":
                case "db.name.alias":
                case "schema":
                    ensureNamingConvention(param, value);
                    break;
                case "tasks.max":
                case "start.position":
                case "cache.size":
                case "poll.size":
                case "db.fetch.size":
                case "interval":
                    ensureNumeric(param, value);
                    break;
                case "parse.dml.data":
                case "reset.offset":
                case "multitenant":
                case "schema.auto.creation":
                case "multiple.topic.partitions.enable":
                    ensureTrueOrfalse(param, value);
                    break;
                case "obs.endpoint":
                    ensureUrlPattern(param, value);
                    break;
                case "obs.authentication.key":
                case "obs.secret.key":
                case "obs.bucket":
                case "topics":
                case "notification.type":
                case "auth.type":
                case "clientPath":
                case "url":
                case "casManagerPort":
                    ensureNonBlank(param, value);
                    break;
                case "errors.tolerance":
                    ensureAllOrNone(param, value);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * The comparison ignores case, so "ALL" and "None" both pass.
     */
    private static void ensureAllOrNone(String param, String value) {
        if (!(value.equalsIgnoreCase("all") || value.equalsIgnoreCase("none"))) {
            logError(EndpointInputValidator.getAllowedSetViolation(param,"all, none"));
        }
    }

    private static void ensureNonBlank(String param, String value) {
        if (StringUtils.isBlank(value)) {
            logError(EndpointInputValidator.getRegexViolationMessage(param, value));
        }
    }

    /**
     * A blank value throws at the first check, so the URL check only ever sees non-blank input.
     */
    private static void ensureUrlPattern(String param, String value) {
        if (StringUtils.isBlank(value)) {
            logError(EndpointInputValidator.getRegexViolationMessage(param, value));
        }
        if (!EndpointInputValidator.isValidURL(value)) {
            logError(param + "Must be a valid URL");
        }
    }

    private static void ensureTrueOrfalse(String param, String value) {
        if (!EndpointInputValidator.isTrueOrFalse(value)) {
            logError(EndpointInputValidator.getAllowedSetViolation(param,"true or false"));
        }
    }

    /**
     * The isBlank test is needed because commons-lang isNumeric accepts an empty string. Since
     * only digits are accepted, "8" passes while "-1" and "2.5" fail.
     */
    private static void ensureNumeric(String param, String value) {
        if (StringUtils.isBlank(value) || !StringUtils.isNumeric(value)) {
            logError(EndpointInputValidator.getNumericViolationMessage(param, value));
        }
    }

    private static void ensureNamingConvention(String param, String value) {
        if (!value.matches(CommonConfiguration.NO_SPECIAL_CHAR_REGEX)) {
            logError(EndpointInputValidator.getRegexViolationMessage(param, value));
        }
    }

    // Rejects the input: always throws a ParameterException carrying the message.
    private static void logError(String msg) {
        throw new ParameterException(103, "{" + msg + "}");
    }

    /**
     * The resulting 102 error names only the key and not the section it came from.
     */
    private static void validateMandatoryParameters(Map<String, String> cdcJobParameters, String param) {
        if (!cdcJobParameters.containsKey(param)
                || StringUtils.isBlank(cdcJobParameters.get(param))) {
            throw new ParameterException(102, param);
        }
    }

    /**
     * Transformation jobs get only the type-specific inputs check. Other jobs get the general
     * check and then validateConfigParameterValues with isKafka false, which requires a
     * well-formed global.topic unless the job is a compare job.
     */
    private static void validateBasicJobProperties(Map<String, Object> cdcJobParameters, String key) {
        if (cdcJobParameters.get("job_type").equals("CDL_TRANSFORMATION_JOB")) {
            EntityConvertor.validatePropertyInputsForSpecificLinkType(
                    ((Map<String, Object>) cdcJobParameters.get(key)).get("inputs"),
                    "job-config-values");
        } else {
            EntityConvertor.validatePropertyInputs(
                    ((Map<String, Object>) cdcJobParameters.get(key)).get("inputs"),
                    "job-config-values");
            validateConfigParameterValues(cdcJobParameters, key, false);
        }
    }

}
