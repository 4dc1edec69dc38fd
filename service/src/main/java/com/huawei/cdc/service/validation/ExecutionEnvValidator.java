/*
 * Validates a request map that describes an execution environment, and checks a separate repair
 * configuration map. validateEnvParams first checks that the name, description, type and
 * properties keys exist and that properties is a map of Strings. It then checks each top-level
 * value and dispatches on type to the property checks for that type. For Hive, once the property
 * checks pass, it opens a real JDBC connection from the properties and runs three session
 * settings, so passing validation depends on the server being reachable. Every failure throws
 * ParameterException, EntityException or ValidationException with a numeric code; nothing is
 * returned.
 */
package com.huawei.cdc.service.validation;

import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.service.exception.EntityException;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.ValidationException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.StringUtil;

public class ExecutionEnvValidator {

    /**
     * Type matching at the contains check is exact and case-sensitive, and the switch in
     * validateProperties has a case for each entry here.
     */
    public static final List<String> SUPPORTED_EXECUTION_ENV_TYPES =
            Collections.unmodifiableList(Arrays.asList("MRS_Spark_YARN",
                    "Hive"));

    /**
     * validates the environment input params
     * @param envParameters env configuration params
     */
    public static void validateEnvParams(Map<String, Object> envParameters) {

        // The order matters: the mandatory check confirms that properties is a Map with only
        // String values before validateParameterValues casts it.
        validateMandatoryParameters(envParameters);
        validateParameterValues(envParameters);
    }

    /**
     * Validates the respective parameter values
     * @param envParameters parameters
     */
    private static void validateParameterValues(Map<String, Object> envParameters) {

        // The key is known to exist, but its value may be null; isBlank treats null as blank, so a
        // null name fails with code 102.
        String name = (String) envParameters.get("name");

        if (StringUtils.isBlank(name)) {

            throw new ParameterException(102, "name");
        }
        // The limit 100 is passed to isExceedsThreshold and also, as text, into the error so the
        // message can show it.
        if(EndpointInputValidator.isExceedsThreshold(name, 100)){
            throw new EntityException(308, String.valueOf(100), "name");
        }

        EndpointInputValidator.validateNonEmptyNoSpecialCharacters(
                "name", name);

        String description =
                (String) envParameters.get("description");


        if (StringUtils.isBlank(description)) {

            throw new ParameterException(102, "description");
        }
        if(EndpointInputValidator.isExceedsThreshold(description, 100)){
            throw new EntityException(308, String.valueOf(100),
                    "description");
        }

        // Type has no blank check of its own; the membership test against
        // SUPPORTED_EXECUTION_ENV_TYPES is what rejects a missing or unknown value with 103, since
        // contains(null) is false.
        String type = (String) envParameters.get("type");

        if(EndpointInputValidator.isExceedsThreshold(type, 100)){
            throw new EntityException(308, String.valueOf(100), "type");

        }
        if (!SUPPORTED_EXECUTION_ENV_TYPES.contains(type)) {

            throw new ParameterException(103, "type");
        }


        // The unchecked cast relies on validateMandatoryParameters having confirmed a Map whose
        // values are all Strings.
        @SuppressWarnings("unchecked")
        Map<String, String> properties =
                (Map<String, String>) envParameters
                .get("properties");

        validateProperties(type, properties, name);

    }

    /**
     * validates the properties based on the type selected.
     * @param envType  Environment type
     * @param properties Properties for a defined environment
     * @param envName Environment name
     */
    private static void validateProperties(String envType, Map<String, String> properties,
                                          String envName) {

        // envType is non-null here because it passed the supported-list check, so the string
        // switch cannot hit a null; the default only applies if the list gains a type without a
        // case.
        switch (envType) {
            case "Hive":
                validateHiveEnvProperties(properties);
                // The connection test runs only after the field checks pass, so a malformed uri is
                // rejected before any network attempt.
                validateHiveEnvConnection(properties, envType, envName);
                break;
            case "MRS_Spark_YARN":
                validateSparkEnvProperties(properties);
                break;
            default:
                break;
        }

    }

    /**
     * This method is used for validating Hive environment properties.
     *
     * @param properties Properties for an environment
     */
    private static void validateHiveEnvProperties(Map<String, String> properties) {
        // uri is checked up front because the loop below only visits keys that are present, so a
        // missing uri would otherwise go unnoticed.
        validateMandatoryHiveEnvProperties(properties);

        // Keys without a case are ignored; the first failing key throws out of the lambda and
        // stops the iteration.
        properties.forEach((param, value) -> {
            switch (param) {
                case "env":
                    if(!EndpointInputValidator.isValidHiveEnv(value)) {
                        throw new ParameterException(103, "properties", param);
                    }
                    break;
                case "uri":
                    if (!(EndpointInputValidator.validateHiveUri(value))) {
                        throw new ParameterException(103, "properties", param);
                    }
                    break;
                case "dbname":
                case "user":
                    EndpointInputValidator.validateNonEmptyNoSpecialCharacters(
                            param, value);
                    break;
                case "password":
                    if (value == null || StringUtil.isBlank(value)) {
                        throw new ParameterException(103, "properties", param);
                    }
                    break;
                // auth.principal is required only through this branch, so it is needed only when
                // auth.type is present and is exactly kerberos.
                case "auth.type":
                    validateHiveSecurityProperties(value, param, properties);
                    break;
                default:
                    break;
            }
        });

    }

    /**
     * this method is used for validating properties related to hive security
     *
     * @param authType   defines security type
     * @param param      to validate
     * @param properties Properties for an environment
     */
    private static void validateHiveSecurityProperties(String authType, String param,
                                                       Map<String, String> properties) {
        if(!EndpointInputValidator.validateAuthType(authType)){
            throw new ParameterException(103, "properties", param);
        }
        // The match is case-sensitive; for example, auth.type kerberos with no auth.principal
        // fails with 102 naming auth.principal.
        if(authType.equals("kerberos")
                && StringUtil.isBlank(properties.get("auth.principal"))){
            throw new ParameterException(102, "properties",
                    "auth.principal");
        }
    }

    /**
     * Validates mandatory hive properties
     *
     * @param properties Properties for an environment
     */
    private static void validateMandatoryHiveEnvProperties(Map<String, String> properties) {

        if (StringUtils.isBlank(properties.get("uri"))) {
            throw new ParameterException(102, "properties",
                    "uri");
        }

    }

    /**
     * This method is used for validating connection is opened or not based on Hive properties
     * provided by users.
     *
     * @param properties Properties for an environment
     * @param envType    Environment type
     * @param envName    Environment name
     */
    private static void validateHiveEnvConnection(Map<String, String> properties, String envType,
                                          String envName) {

        String driver = "org.apache.hive.jdbc.HiveDriver";
        // A missing env becomes an empty string and takes the non-MRS branch; MRS is matched
        // case-insensitively, while kerberos below is matched exactly.
        String targetEnv = properties.getOrDefault("env", "");
        String sourceURL;
        String uri =properties.get("uri");
        if (targetEnv.equalsIgnoreCase("MRS")) {
            if ("kerberos".equals(properties.get("auth.type"))) {
                sourceURL = "jdbc:hive2://" + uri + "/" + ";serviceDiscoveryMode=" +
                        "zooKeeper;zooKeeperNamespace=hiveserver2;sasl.qop=auth-conf;auth=KERBEROS;"
                        + "principal=" + properties.get("auth.principal");

            } else {
                sourceURL =
                        "jdbc:hive2://" + uri + "/" + ";serviceDiscoveryMode=" +
                                "zooKeeper;zooKeeperNamespace=hiveserver2";
            }
        } else {
            sourceURL =
                    "jdbc:hive2://" + uri + "/" +
                            properties.getOrDefault("dbname", "default");

        }
        try {
            // Loading the driver class registers it with DriverManager; a missing driver is
            // reported as 305, separate from connection failures.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new ValidationException(305, envName, envType, e.getMessage());
        }
        // Try-with-resources closes the statement and then the connection even when a statement
        // fails; absent user and password both fall back to hive.
        try (
                Connection conn = DriverManager
                        .getConnection(
                                sourceURL,
                                properties
                                        .getOrDefault("user", "hive"),
                                properties
                                        .getOrDefault("password", "hive")
                        );
                Statement st = conn.createStatement()
        ) {
            // These settings are run to prove the session accepts commands; any SQLException from
            // connecting or from these statements becomes a ValidationException with code 301 and
            // the driver's message.
            st.executeUpdate("set hive.query.results.cache.enabled=false");
            st.executeUpdate("set hive.display.partition.cols.separately=false");
            st.executeUpdate("set hive.resultset.use.unique.column.names=false");
        } catch (SQLException e) {
            throw new ValidationException(301, envName, envType, e.getMessage());
        }
    }

    /**
     * This method is used for validating Spark environment properties.
     *
     * @param properties Properties for an environment
     *
     */
    private static void validateSparkEnvProperties(Map<String, String> properties) {

        // All four Spark properties must be non-blank before the loop checks their formats, so a
        // missing one is reported as 102 rather than a format error.
        validateMandatorySparkEnvProperties(properties);
        properties.forEach((param, value) -> {
            switch (param) {
                case "driver.memory":
                case "executor.memory":
                    if(!EndpointInputValidator.isvalidMemoryFormat(value)){
                        throw new ParameterException(103, "properties", param);
                    }
                    break;
                case "executor.cores":
                case "number.executors":
                    // properties.get(param) is the same value the lambda already received.
                    EndpointInputValidator.validateNonNegative(param, properties.get(param));
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * This method is used for validating mandatory Spark environment properties.
     *
     * @param properties Spark properties
     */
    private static void validateMandatorySparkEnvProperties(Map<String, String> properties) {

        if (StringUtils.isBlank(properties.get("driver.memory"))) {
            throw new ParameterException(102, "properties",
                    "driver.memory");
        }
        if (StringUtils.isBlank(properties.get("executor.memory"))) {
            throw new ParameterException(102, "properties",
                    "executor.memory");
        }
        if (StringUtils.isBlank(properties.get("executor.cores"))) {
            throw new ParameterException(102, "properties",
                    "executor.cores");
        }
        if (StringUtils.isBlank(properties.get("number.executors"))) {
            throw new ParameterException(102, "properties",
                    "number.executors");
        }

    }

    /**
     * Checks that the mandatory parameters are present and that all properties are strings.
     *
     * @param envParameters Environment configuration parameters
     */
    private static void validateMandatoryParameters(Map<String, Object> envParameters) {
        // Mandatory fields are provided or not
        if (!envParameters.containsKey("name")) {
            // Presence only is checked with containsKey, so a key mapped to null passes here and
            // is caught by the blank checks later.
            throw new ParameterException(102, "name");
        }
        if (!envParameters.containsKey("description")) {
            throw new ParameterException(102, "description");
        }
        if (!envParameters.containsKey("type")) {
            throw new ParameterException(102, "type");
        }
        if (!envParameters.containsKey("properties")) {
            throw new ParameterException(102, "properties");
        }
        // A null value fails instanceof, so properties mapped to null is rejected with 103.
        Object properties = envParameters.get("properties");
        if (!(properties instanceof Map)) {
            throw new ParameterException(103, "properties");
        }
        ((Map<?, ?>) properties).forEach((key, value) -> {
            // A null value also fails instanceof, so every property must hold a non-null String;
            // the error names the offending key.
            if (!(value instanceof String)) {
                throw new ParameterException(103, "properties",
                        (String) key);
            }
        });
    }

    /**
     * Presence checks use containsKey, so a key mapped to null passes them. Only target.base.path,
     * parallelism and table.type.opt.key values are examined further, and the missing-parallelism
     * error is grouped under to-config-values.
     */
    public static void validateRepairConfigValues(Map<String, Object> inputsMap) {
        if (!inputsMap.containsKey("execution.env")){
            throw new ParameterException(102, "execution.env");
        }

        if (!inputsMap.containsKey("master")){
            throw new ParameterException(102, "master");
        }

        if (!inputsMap.containsKey("target.base.path")){
            throw new ParameterException(102, "target.base.path");
        }

        if (!inputsMap.containsKey("parallelism")){
            throw new ParameterException(102, "to-config-values", "parallelism");
        }

        if (!inputsMap.containsKey("hdfs.link")){
            throw new ParameterException(102, "hdfs.link");
        }

            // The key is known to exist here, so a blank path is reported as invalid with 103
            // rather than as missing with 102.
            if (StringUtils.isNotBlank((String) inputsMap.get("target.base.path"))) {
                EndpointInputValidator.validateUri((String) inputsMap.get("target.base.path"));
            } else {
                throw new ParameterException(103, "target.base.path");
            }
        EndpointInputValidator.validateNumeric("parallelism", (String)inputsMap.get("parallelism"));
        // table.type.opt.key is optional: get returns null when it is absent, and
        // validateTableType accepts null.
        validateTableType((String) inputsMap.get("table.type.opt.key"));
    }

    /**
     * Null passes; any other value must be exactly COPY_ON_WRITE or MERGE_ON_READ, matched
     * case-sensitively.
     */
    private static void validateTableType(String tableType){
        if (tableType != null
                && !(tableType.equals("COPY_ON_WRITE")
                || tableType.equals("MERGE_ON_READ"))) {
            throw new ParameterException(103, "to-config-values", "table.type.opt.key");
        }
    }
}
