/*
 * Validates requests that create or test data links in three stages: structural checks on the raw
 * request map, per-link-type checks that required config keys are present and well formed, and
 * live connectivity probes over JDBC, an OBS client, an HDFS FileSystem or a Kafka AdminClient.
 * Input problems raise ParameterException, with 102 used for missing or blank values and 103 for
 * present but malformed ones; failed probes raise ValidationException 301.
 * validateMandatoryLinkConfigs and validateLinkConfig(Map) cast link-config-values and its inputs
 * without checking them, so validateBasicConnectionParameters must run on the same map first. Both
 * paths flatten the inputs list into a key/value map with EntityConvertor.getConfigMap before
 * dispatching on the lowercased link type.
 */
package com.huawei.cdc.service.validation;

import com.huawei.cdc.common.auth.hdfs.HAClusterUtil;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.common.util.DBDriverManager;
import com.huawei.cdc.metadata.models.CdcConnection;
import com.huawei.cdc.service.exception.ParameterException;
import com.huawei.cdc.service.exception.ValidationException;
import com.huawei.cdc.service.util.KerberosLoginUtil;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.obs.services.exception.ObsException;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every member is static and the class keeps no state of its own; the only outside state read is
 * CommonConfiguration's cluster security flag, CDL principal and keytab, and one environment
 * variable.
 */
public class ConnectionValidator {

  public static final Logger log = LoggerFactory.getLogger(ConnectionValidator.class);

  private static final Pattern ORACLE_SID_PATTERN = Pattern.compile("[a-zA-Z0-9]{1,8}");

  /**
   * Keys checked in this order by validateMandatoryProperties(Map, List), so when several are
   * missing the first one in this list is the one reported.
   */
  private static final List<String> MYSQL_MANDATORY_PARAMS =
      Arrays.asList(
          "host",
          "port",
          "user",
          "password",
          "db.driver.file.name");

  /**
   * Same keys as MySQL plus sid; sid gets no format check beyond being non-blank, through
   * validateOracleSidFormat.
   */
  private static final List<String> ORACLE_MANDATORY_PARAMS =
      Arrays.asList(
          "host",
          "port",
          "user",
          "password",
          "db.driver.file.name",
          "sid");

  /**
   * Runs the field checks of validateConnectionParameterValues, then, for every type but hdfs,
   * requires link-config-values to be a Map that contains inputs, and passes inputs to
   * EntityConvertor for format checks. Example: {name: a, description: d, link-type: mysql,
   * link-config-values: "x"} passes the field checks, then fails with 103 because the value is a
   * String, not a Map.
   */
  public static void validateBasicConnectionParameters(
      Map<String, Object> cdcConnectionParameters) {
    validateConnectionParameterValues(cdcConnectionParameters);
    // linkType cannot be blank here, because validateConnectionParameterValues has already thrown
    // 102 for a blank one.
    String linkType = (String) cdcConnectionParameters.get("link-type");
    // HDFS links need no link-config-values.
    if ("hdfs".equals(linkType)) {
      return;
    }
    // The three checks run in this order so that the casts to Map on the following lines can never
    // fail: first presence, then type, then the inputs key.
    if (!cdcConnectionParameters.containsKey("link-config-values")) {
      throw new ParameterException(
          102, "link-config-values");
    }
    if (!(cdcConnectionParameters.get("link-config-values") instanceof Map)) {
      throw new ParameterException(
          103, "link-config-values");
    }
    if (!((Map<?, ?>) cdcConnectionParameters.get("link-config-values"))
        .containsKey("inputs")) {
      throw new ParameterException(
          102,
          "link-config-values",
          "inputs");
    }
    validateInputsFormat(
        linkType, ((Map<?, ?>) cdcConnectionParameters.get("link-config-values")).get("inputs"));
  }

  /**
   * The comparison is case-sensitive, so only a lowercase "file" type takes the type-specific
   * input validator; every other type, including unknown ones, goes through the generic one.
   */
  private static void validateInputsFormat(String linkType, Object obj) {
    if (linkType.equals("file")) {
      EntityConvertor.validatePropertyInputsForSpecificLinkType(obj, "link-config-values");
    } else {
      EntityConvertor.validatePropertyInputs(obj, "link-config-values");
    }
  }

  /**
   * name and link-type must be non-blank and free of special characters, while description only
   * has to be non-blank. Checks run in the order name, description, link-type, enabled, and the
   * first failure ends the call.
   */
  public static void validateConnectionParameterValues(Map<String, Object> cdcConnectionParameters) {
    String name = (String) cdcConnectionParameters.get("name");
    if (StringUtils.isBlank(name)) {
      throw new ParameterException(102, "name");
    }
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("name", name);
    String description = (String) cdcConnectionParameters.get("description");
    if (StringUtils.isBlank(description)) {
      throw new ParameterException(
          102, "description");
    }
    String linkType = (String) cdcConnectionParameters.get("link-type");
    if (StringUtils.isBlank(linkType)) {
      throw new ParameterException(
          102, "link-type");
    }
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("link-type", linkType);
    // enabled is optional, but when present it must be true or false in any letter case. matches()
    // needs the whole string to match, so "TRUE" passes while "yes" or "truex" fail with 103.
    if (cdcConnectionParameters.containsKey("enabled")) {
      String enabled = (String) cdcConnectionParameters.get("enabled");
      Pattern pattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(enabled);
      if (!matcher.matches()) {
        throw new ParameterException(103, "enabled");
      }
    }
  }

  /**
   * Lowercasing first means "MySQL" and "mysql" take the same branch. The original-case dbType is
   * still what reaches validateMandatorySourceProperties. An unrecognised type is logged and
   * rejected with 103 on link-type.
   */
  public static void validateMandatoryProperties(String dbType, Map<String, String> configs) {
    switch (dbType.toLowerCase(Locale.ENGLISH)) {
      case "oracle":
        validateMandatoryProperties(configs, ORACLE_MANDATORY_PARAMS);
        break;
      case "mysql":
        validateMandatoryProperties(configs, MYSQL_MANDATORY_PARAMS);
        break;
      case "pgsql":
      case "gaussforpostgres":
        validateMandatorySourceProperties(configs, dbType);
        break;
      case "obs":
        validateObsMandatoryProperties(configs);
        break;
      case "hdfs":
        validateHdfsMandatoryProperties(configs);
        break;
      case "kafka":
        validateKafkaMandatoryProperties(configs);
        break;
      // A file link has no mandatory config keys at this stage.
      case "file":
        // Passthrough
        break;
      case "thirdparty-kafka":
        validateDrsMandatoryProperties(configs);
        break;
      case "hudi":
        validateHudiMandatoryProperties(configs);
        break;
      default:
        log.info("Unknown data source {}", dbType);
        throw new ParameterException(103, "link-type");
    }
  }

  /**
   * storage.type is compared case-sensitively and must be exactly "obs" or "hdfs". For obs, the
   * Kerberos principal/keytab checks run first (only when cluster security is on), followed by the
   * OBS endpoint, ak, sk and bucket checks. For hdfs, only the Kerberos pair is required.
   */
  private static void validateHudiMandatoryProperties(Map<String, String> configs) {
    String storageType = configs.get("storage.type");
    if (StringUtils.isBlank(storageType)) {
      throw new ParameterException(102, "link-config-values",
          "storage.type");
    }
    switch (storageType) {
      case "obs":
        validateMandatorySecurityProperties(configs);
        validateObsMandatoryProperties(configs);
        break;
      case "hdfs":
        validateHdfsMandatoryProperties(configs);
        break;
      default:
        log.error("Unsupported storage.type {}", storageType);
        throw new ParameterException(103, "link-config-values",
            "storage.type");
    }
  }

  /**
   * Checks host, port, user and password in that order, each throwing 102 when blank. host must
   * also pass isValidHostOrIp, port must be numeric and in range, and user must have no special
   * characters. password is only tested for blankness.
   */
  private static void validateMandatorySourceProperties(
      Map<String, String> configs, String dbType) {
    String host = configs.get("host");
    if (StringUtils.isBlank(host)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "host");
    }
    if (!EndpointInputValidator.isValidHostOrIp(host)) {
      throw new ParameterException(
          103,
          "link-config-values",
          "host");
    }
    String port = configs.get("port");
    if (StringUtils.isBlank(port)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "port");
    }
    // The numeric check runs before the range check, so "abc" is rejected by validateNumeric and
    // "70000" by isValidPort.
    EndpointInputValidator.validateNumeric("port", port);
    if (!EndpointInputValidator.isValidPort(port)) {
      throw new ParameterException(
          103,
          "link-config-values",
          "port");
    }
    String user = configs.get("user");
    if (StringUtils.isBlank(user)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "user");
    }
    EndpointInputValidator.validateNonEmptyNoSpecialCharacters("user", user);
    String password = configs.get("password");
    if (StringUtils.isBlank(password)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "password");
    }
    // Only a pgsql type (ignoring case) also requires db.name.alias, which getPgSqlConnection
    // appends to the URL as the database. A gaussforpostgres link passes with just the four common
    // keys.
    if (dbType.equalsIgnoreCase("oracle")) {
      String sid = configs.get("sid");
      validateOracleSidFormat(sid);
    } else if (dbType.equalsIgnoreCase("pgsql")) {
      String databaseName = configs.get("db.name.alias");
      if (StringUtils.isBlank(databaseName)) {
        throw new ParameterException(
            102,
            "link-config-values",
            "db.name.alias");
      }
    }
  }

  /**
   * Throws 102 on sid when the value is null, empty or whitespace only.
   */
  private static void validateOracleSidFormat(String sid) {
    if (StringUtils.isBlank(sid)) {
      throw new ParameterException(
          102, "link-config-values", "sid");
    }
  }

  /**
   * For HDFS links the mandatory keys are only the Kerberos credential pair, so with security off
   * any config passes.
   */
  private static void validateHdfsMandatoryProperties(
      Map<String, String> configs) {
    validateMandatorySecurityProperties(configs);
  }

  /**
   * Enforced only when CommonConfiguration.CLUSTER_SECURITY is true. The principal is checked
   * before the keytab, so a config that lacks both reports auth.principal.
   */
  private static void validateMandatorySecurityProperties(Map<String, String> configs) {
    if (CommonConfiguration.CLUSTER_SECURITY) {
      String authPrincipal = configs.get("auth.principal");
      if (StringUtils.isBlank(authPrincipal)) {
        log.info(
            "HDFS auth.principal is missing. \"auth.principal\" is a mandatory parameter");
        throw new ParameterException(
            102,
            "link-config-values",
            "auth.principal");
      }
      String authKeytabFile = configs.get("auth.keytabFile");
      if (StringUtils.isBlank(authKeytabFile)) {
        log.info(
            "HDFS auth.keytabFile is missing. \"auth.keytabFile\" is a mandatory parameter");
        throw new ParameterException(
            102,
            "link-config-values",
            "auth.keytabFile");
      }
    }
  }

  /**
   * Walks the list in order. A key that is absent or maps to an empty string throws 102 naming
   * that key. Present host, port, user and sid values get format checks, while password and
   * db.driver.file.name only need to be non-empty. Example: host "db1" with port "33o6" passes the
   * host branch, then fails in validateNumeric for port.
   */
  private static void validateMandatoryProperties(
      Map<String, String> configs, List<String> mandatoryParamList) {
    for (String mandatoryParam : mandatoryParamList) {
      if (configs.containsKey(mandatoryParam) && !configs.get(mandatoryParam).isEmpty()) {
        switch (mandatoryParam) {
          case "host":
            // A value of only spaces gets past the isEmpty test on the enclosing condition, so
            // this isBlank check is what turns it into 102 rather than a host-format error.
            if (StringUtils.isBlank(configs.get(mandatoryParam))) {
              throw new ParameterException(
                  102,
                  "link-config-values",
                  "host");
            }
            if (!EndpointInputValidator.isValidHostOrIp(configs.get(mandatoryParam))) {
              throw new ParameterException(
                  103,
                  "link-config-values",
                  "host");
            }
            break;
          case "port":
            EndpointInputValidator.validateNumeric("port", configs.get(mandatoryParam));
            if (!EndpointInputValidator.isValidPort(configs.get(mandatoryParam))) {
              throw new ParameterException(
                  103,
                  "link-config-values",
                  "port");
            }
            break;
          case "user":
            EndpointInputValidator.validateNonEmptyNoSpecialCharacters(
                "user", configs.get(mandatoryParam));
            break;
          case "sid":
            validateOracleSidFormat(configs.get(mandatoryParam));
            break;
          default: // Empty, Skip
            break;
        }
      } else {
        throw new ParameterException(
            102,
            "link-config-values",
            mandatoryParam);
      }
    }
  }

  /**
   * Order is endpoint (non-blank, then a valid URL), ak, sk, bucket. Only the endpoint gets a
   * format check. ak, sk and bucket are accepted as any non-blank string.
   */
  private static void validateObsMandatoryProperties(Map<String, String> configs) {
    String endpoint = configs.get("endpoint");
    if (StringUtils.isBlank(endpoint)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "endpoint");
    }
    if (!EndpointInputValidator.isValidURL(endpoint)) {
      throw new ParameterException(
          103,
          "link-config-values",
          "endpoint");
    }
    String ak = configs.get("ak");
    if (StringUtils.isBlank(ak)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "ak");
    }
    String sk = configs.get("sk");
    if (StringUtils.isBlank(sk)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "sk");
    }
    String bucket = configs.get("bucket");
    if (StringUtils.isBlank(bucket)) {
      throw new ParameterException(
          102,
          "link-config-values",
          "bucket");
    }
  }

  /**
   * Checks only bootstrap.servers here: blank gives 102 and a failed validateBootstrapServers
   * gives 103. The SASL keys for Kerberos Kafka are checked later, in validateKafkaConnection.
   */
  private static void validateKafkaMandatoryProperties(
      Map<String, String> configs) {
    String bootstrapServers = configs.get("bootstrap.servers");
    boolean isValid;
    if (StringUtils.isBlank(bootstrapServers)) {
      log.info("Kafka bootstrap.servers is missing. \"bootstrap.servers\" is a mandatory parameter");
      throw new ParameterException(
          102,
          "link-config-values",
          "bootstrap.servers");
    } else {
      isValid = EndpointInputValidator.validateBootstrapServers(bootstrapServers);
      if (!isValid) {
        log.info("Invalid Kafka bootstrap.servers, check if all IPs and the Port are correct.");
        throw new ParameterException(
            103,
            "link-config-values",
            "bootstrap.servers");
      }
    }
  }

  /**
   * Performs the same bootstrap.servers checks as the kafka type. The SASL_SSL credentials for
   * thirdparty-kafka are only required later, in validateDrsConnection.
   */
  private static void validateDrsMandatoryProperties(
      Map<String, String> configs) {
    String bootstrapServers = configs.get("bootstrap.servers");
    boolean isValid;
    if (StringUtils.isBlank(bootstrapServers)) {
      log.info("Kafka bootstrap.servers is missing. \"bootstrap.servers\" is a mandatory parameter");
      throw new ParameterException(
          102,
          "link-config-values",
          "bootstrap.servers");
    } else {
      isValid = EndpointInputValidator.validateBootstrapServers(bootstrapServers);
      if (!isValid) {
        log.info("Invalid Kafka bootstrap.servers, check if all IPs and the Port are correct.");
        throw new ParameterException(
            103,
            "link-config-values",
            "bootstrap.servers");
      }
    }
  }

  /**
   * Verify the link configuration and Validate the connectivity using the parameters
   *
   * @param dbType link type
   * @param configs link configuration values
   * @param linkName link name
   */
  private static void validateConnection(
      String dbType, Map<String, String> configs, String linkName) {
    // Dispatches on the lowercased type like validateMandatoryProperties, but an unknown type here
    // becomes ValidationException 301 rather than a ParameterException.
    switch (dbType.toLowerCase(Locale.ENGLISH)) {
      case "oracle":
        validateOracleConnection(dbType, configs, linkName);
        break;
      case "pgsql":
      case "gaussforpostgres":
        validatePgSqlConnection(dbType, configs, linkName);
        break;
      case "obs":
        validateObsConnection(dbType, configs, linkName);
        break;
      case "hdfs":
        // A plain hdfs link is probed with the service's own principal and keytab from
        // CommonConfiguration, not with any auth keys in the link config. A hudi link on HDFS uses
        // the link's own keys instead.
        validateHdfsConnectionUseInternalUser(dbType, configs, linkName);
        break;
      case "kafka":
        validateKafkaConnection(dbType, configs, linkName);
        break;
      case "mysql":
        validateMySqlConnection(dbType, configs, linkName);
        break;
      case "file":
        // Passthrough
        break;
      case "thirdparty-kafka":
        validateDrsConnection(dbType, configs, linkName);
        break;
      case "hudi":
        validateHudiConnection(dbType, configs, linkName);
        break;
      default:
        log.info("Unknown data source {}", dbType);
        throw new ValidationException(301, linkName, dbType);
    }
  }

  /**
   * Uses an exact, case-sensitive match on storage.type, the same as
   * validateHudiMandatoryProperties. Any other value, including a missing one, fails with 301 and
   * the message "invalid storage type".
   */
  private static void validateHudiConnection(String dbType,
                                               Map<String, String> configs, String linkName) {
    String storageType = configs.get("storage.type");
    if ("hdfs".equals(storageType)) {
      validateHdfsConnection(dbType, configs, linkName);
    } else if ("obs".equals(storageType)) {
      validateObsConnection(dbType, configs, linkName);
    } else {
      log.error("Validation for " + linkName + " of type " + dbType + " failed with invalid storage type {} ", storageType);
      throw new ValidationException(301, linkName, dbType, "invalid storage type");
    }
  }

  private static void validateOracleConnection(
      String dbType, Map<String, String> configs, String linkName) {
    DBDriverManager.getInstance()
        .checkForOracleDriver(configs.get("db.driver.file.name"));
    String sourceUrl =
        "jdbc:oracle:thin:@"
            + configs.get("host")
            + ":"
            + configs.get("port")
            + "/"
            + configs.get("sid");

    try (java.sql.Connection conn =
                 DBDriverManager.getInstance()
                         .getConnection(
                                 sourceUrl,
                                 configs.get("user"),
                                 configs.get("password"),
                                 configs.get("db.driver.file.name"));
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select user from dual")) {
      try {
        rs.next();
        String dbUser = rs.getString(1);
        // The comparison ignores case, so a configured user "scott" matches a returned "SCOTT"; a
        // different user name is treated as a failed validation.
        if (!(dbUser.equalsIgnoreCase(configs.get("user")))) {
          throw new ValidationException(301, linkName, dbType);
        }
      } catch (SQLException sq) {
        log.error(
                "Validation for "
                        + linkName
                        + " of type "
                        + dbType
                        + " failed with following error "
                        + sq.getMessage());
        throw new ValidationException(
                301, linkName, dbType, sq.getMessage());
      }
    } catch (Exception e) {
      log.error("Closing oracle connection failed with the following exception {}", e.getMessage());
      throw new ValidationException(
              301, linkName, dbType, e.getMessage());
    }
  }

  /**
   * Checks the driver file, connects without choosing a database and runs SHOW DATABASES, which
   * must return at least one row. As with Oracle, the inner 301 and SQL errors are caught again by
   * the outer catch and rethrown as 301 with the message.
   */
  private static void validateMySqlConnection(
      String dbType, Map<String, String> configs, String linkName) {
    DBDriverManager.getInstance()
        .checkForMySqlDriver(configs.get("db.driver.file.name"));
    try (java.sql.Connection connection = getMySqlConnection(configs);
        PreparedStatement statement = connection.prepareStatement("SHOW DATABASES")) {
      try (ResultSet resultSet = statement.executeQuery()) {
        if (!resultSet.next()) {
          throw new ValidationException(301, linkName, dbType);
        }
        log.info(
                "Successfully tested connection for MySQL with user '{}'",
                configs.get("user"));
      } catch (SQLException sq) {
        log.error(
                "Validation for "
                        + linkName
                        + " of type "
                        + dbType
                        + " failed with following error "
                        + sq.getMessage());
        throw new ValidationException(
                301, linkName, dbType, sq.getMessage());
      }
    } catch (Exception e) {
      log.error(
              "Validation for "
                      + linkName
                      + " of type "
                      + dbType
                      + " failed with following error "
                      + e.getMessage());
      throw new ValidationException(
              301, linkName, dbType, e.getMessage());
    }
  }

  private static java.sql.Connection getMySqlConnection(Map<String, String> configs)
      throws SQLException {
    String host = configs.get("host");
    int port = Integer.parseInt(configs.get("port"));
    String url =
        "jdbc:mysql://" + host + ":" + port;
    return DBDriverManager.getInstance()
        .getConnection(
            url,
            configs.get("user"),
            configs.get("password"),
            configs.get("db.driver.file.name"));
  }

  /**
   * Connects, then checks that the schema named by the "schema" key exists in pg_namespace,
   * defaulting to public when the key is absent. Only SQLException is converted to 301 here; the
   * 301s thrown inside the try propagate as they are, and so does a NumberFormatException from a
   * bad port.
   */
  private static void validatePgSqlConnection(
      String dbType, Map<String, String> configs, String linkName) {
    try (java.sql.Connection connection = getPgSqlConnection(configs);
        PreparedStatement pStatement =
            connection.prepareStatement(
                "select exists (select nspname from pg_namespace where nspname = ?)")) {
      // The schema name is bound as a parameter instead of being spliced into the SQL
      pStatement.setString(1, configs.getOrDefault("schema", "public"));
      try (ResultSet rs = pStatement.executeQuery()) {
        // "select exists" returns one row in normal operation, so an empty result is treated as a
        // failed connection rather than a missing schema.
        if (!rs.next()) {
          throw new ValidationException(301, linkName, dbType);
        }
        // A false result means the schema is not in pg_namespace; the connection itself worked,
        // but the link is still rejected with 301.
        if (!rs.getBoolean(1)) {
          log.error(
                  "Schema '{}' does not exist", configs.getOrDefault("schema", "public"));
          throw new ValidationException(301, linkName, dbType);
        }
        log.info("Successfully tested connection for PgSQL with user '{}'", configs.get("user"));
      }
    } catch (SQLException sq) {
      log.error(
          "Validation for "
              + linkName
              + " of type "
              + dbType
              + " failed with following error "
              + sq.getMessage());
      throw new ValidationException(
          301, linkName, dbType, sq.getMessage());
    }
  }

  private static java.sql.Connection getPgSqlConnection(Map<String, String> configs)
      throws SQLException {
    String host = configs.get("host");
    int port = Integer.parseInt(configs.get("port"));
    String url =
        "jdbc:postgresql://"
            + host
            + ":"
            + port + "/" + configs.get("db.name.alias");
    return DriverManager.getConnection(
        url, configs.get("user"), configs.get("password"));
  }

  /**
   * Builds a client from endpoint, ak and sk, and uses listing the bucket's versions as the probe.
   * ObsException is reported with its service error message, and every other exception (including
   * the 301 thrown for a null listing) with getMessage, both as 301. The finally block closes the
   * client; a failure to close is only logged.
   */
  private static void validateObsConnection(
      String dbType, Map<String, String> configs, String linkName) {
    ObsClient obsClient = null;
    try {
      ObsConfiguration config = new ObsConfiguration();
      config.setEndPoint(configs.get("endpoint"));
      obsClient =
          new ObsClient(
              configs.get("ak"), configs.get("sk"), config);
      if (obsClient.listVersions(configs.get("bucket")) == null) {
        throw new ValidationException(301, linkName, dbType);
      }
    } catch (ObsException e) {
      log.error(
              "Validation for "
                      + linkName
                      + " of type "
                      + dbType
                      + " failed with following error "
                      + e.getErrorMessage());
      throw new ValidationException(
              301, linkName, dbType, e.getErrorMessage());
    } catch (Exception ex) {
      log.error(
              "Validation for "
                      + linkName
                      + " of type "
                      + dbType
                      + " failed with following error "
                      + ex.getMessage());
      throw new ValidationException(
              301, linkName, dbType, ex.getMessage());
    } finally {
      try {
        if (obsClient != null) {
          obsClient.close();
        }
      } catch (IOException ie) {
        log.info("Closing obs connection failed with the following exception " + ie.getMessage());
      }
    }
  }

  /**
   * Probes HDFS for a hudi link with the principal and keytab path taken from the link config,
   * under the current cluster security setting.
   */
  private static void validateHdfsConnection(
      String dbType, Map<String, String> configs, String linkName) {
    boolean isKerberosEnabled = CommonConfiguration.CLUSTER_SECURITY;
    String principal = configs.get("auth.principal");
    String keytab = configs.get("auth.keytabFile");
    if(!validateHdfsConnection(principal, keytab, isKerberosEnabled)) {
      throw new ValidationException(301, linkName, dbType);
    }
  }

  /**
   * Same probe, but with the service's configured principal and keytab, so the result does not
   * depend on any credentials in the link config.
   */
  private static void validateHdfsConnectionUseInternalUser(
          String dbType, Map<String, String> configs, String linkName) {
    String principal = CommonConfiguration.CDL_PRINCIPAL;
    String keytab = CommonConfiguration.CDL_KEYTAB;
    boolean isKerberosEnabled = CommonConfiguration.CLUSTER_SECURITY;
    if(!validateHdfsConnection(principal, keytab, isKerberosEnabled)) {
      throw new ValidationException(301, linkName, dbType);
    }
  }

  /**
   * Callers pass a principal and a keytab path as username and password.
   * UserGroupInformation.setConfiguration is process-wide, so each call resets Hadoop's security
   * settings for the whole JVM. Without Kerberos the probe runs directly. With Kerberos it logs
   * in, runs the probe inside Subject.doAs so the FileSystem uses that identity, and logs out in
   * finally. Any exception is logged and yields false.
   */
  private static boolean validateHdfsConnection(String username, String password, boolean isKerberosEnabled) {
    UserGroupInformation currentUser = null;
    Configuration conf = HAClusterUtil.getConf(isKerberosEnabled);
    UserGroupInformation.setConfiguration(conf);
    Boolean result = false;
    if (!isKerberosEnabled) {
      return testConnectHdfs(conf);
    } else {
      boolean connectionFlag = false;
      LoginContext loginContext = null;
      try {
        loginContext = KerberosLoginUtil.doLogin(username, password);
        Subject subject;
        // A failed login that returns no context or no subject yields false without attempting the
        // probe.
        if (null == loginContext || null == (subject = loginContext.getSubject())) {
          return false;
        }
        result = Subject.doAs(subject,new PrivilegedExceptionAction<Boolean>() {
          @Override
          public Boolean run() {
            return testConnectHdfs(conf);
          }
        });
      } catch (Exception e) {
        log.error("Validate hdfs link failed with exception", e);
      } finally {
        if (null != loginContext) {
          try {
            loginContext.logout();
          } catch (LoginException e) {
          }
        }
      }
    }
    return result;
  }

  /**
   * Opens the FileSystem for the given configuration and reads the reported capacity. A capacity
   * of 0 counts as a failed probe, an IOException is logged and also returns false, and only a
   * non-zero capacity returns true. The finally block closes the FileSystem even after an early
   * return.
   */
  private static boolean testConnectHdfs(Configuration conf) {
    FileSystem fs = null;
    try {
      fs = FileSystem.get(conf);
      // Connect to HDFS and get the capacity
      long capacity = fs.getStatus().getCapacity();
      if (capacity == 0) {
        return false;
      }
    } catch (IOException e) {
      log.info("Connecte hdfs failed!",e);
      return false;
    } finally {
      try {
        if (fs != null) {
          fs.close();
        }
      } catch (IOException ie) {
        log.info("Closing hdfs connection failed with the following exception " + ie.getMessage());
      }
    }
    return true;
  }

  /**
   * Only bootstrap.servers is always set. When security.protocol is exactly "SASL_PLAINTEXT",
   * sasl.kerberos.service.name is required (102) and the KERBEROS_DOMAIN_NAME environment variable
   * must be set (301), and both are added together with the protocol. Any other protocol value is
   * not passed to the client. Those two errors are thrown before the try, so they propagate
   * unwrapped.
   */
  private static void validateKafkaConnection(
      String dbType, Map<String, String> configs, String linkName) {
    AdminClient admin = null;
    Properties properties = new Properties();
    properties.put(
            "bootstrap.servers",
            configs.get("bootstrap.servers"));
    String securityProtocol = configs.get("security.protocol");
    if (StringUtils.isNotBlank(securityProtocol) && securityProtocol.equals("SASL_PLAINTEXT")) {
      String saslKerberosServiceName = configs.get("sasl.kerberos.service.name");
      if (StringUtils.isBlank(saslKerberosServiceName)) {
        log.info("Kafka sasl.kerberos.service.name is missing. \""
                + "sasl.kerberos.service.name\" is a mandatory parameter");
        throw new ParameterException(
                102,
                "link-config-values",
                "sasl.kerberos.service.name");
      }
      properties.put("security.protocol", securityProtocol);
      properties.put("sasl.kerberos.service.name", saslKerberosServiceName);

      // Read from the environment on every call, so changing the variable needs a process restart
      // to take effect.
      String kerberosDomainName = System.getenv("KERBEROS_DOMAIN_NAME");
      if (kerberosDomainName == null) {
        log.error("Validation for " + linkName + " of type " + dbType
                + " failed: KERBEROS_DOMAIN_NAME is not set");
        throw new ValidationException(
                301, linkName, dbType, "KERBEROS_DOMAIN_NAME is not set");
      }
      properties.put("kerberos.domain.name", kerberosDomainName);
    }
    try {
      admin = AdminClient.create(properties);
      // get() blocks until the cluster answers or the client gives up. Any failure, including the
      // 301 for a null node list, is rethrown as 301 with the exception's message.
      Collection<Node> list = admin.describeCluster().nodes().get();
      if (list == null) {
        throw new ValidationException(301, linkName, dbType);
      }
    } catch (Exception e) {
      log.error(
              "Validation for "
                      + linkName
                      + " of type "
                      + dbType
                      + " failed with following error "
                      + e.getMessage());
      throw new ValidationException(
              301, linkName, dbType, e.getMessage());
    } finally {
      // The AdminClient is created inside the try, so it stays null and is skipped here when
      // creation itself fails.
      if (admin != null) {
        admin.close();
      }
    }
  }

  /**
   * For thirdparty-kafka, only an exact "SASL_SSL" protocol turns on security. That path needs
   * username, password, truststore location and truststore password, checked in that order (102
   * for the first missing one), and then sets PLAIN SASL with a JAAS line built from the
   * credentials. Other protocol values connect with bootstrap.servers alone, and the probe matches
   * validateKafkaConnection.
   */
  private static void validateDrsConnection(
      String dbType, Map<String, String> configs, String linkName) {
    AdminClient admin = null;
    Properties properties = new Properties();
    properties.put(
            "bootstrap.servers",
            configs.get("bootstrap.servers"));
    String securityProtocol = configs.get("security.protocol");
    if (StringUtils.isNotBlank(securityProtocol) && securityProtocol.equals("SASL_SSL")) {
      String username = configs.get("username");
      if (StringUtils.isBlank(username)) {
        log.info("Username is missing. \""
                + "username\" is a mandatory for secure dms kafka.");
        throw new ParameterException(
                102,
                "link-config-values",
                "username");
      }
      String password = configs.get("password");
      if (StringUtils.isBlank(password)) {
        log.info("Password missing. \"password\" is mandatory for secure dms kafka.");
        throw new ParameterException(
                102,
                "link-config-values",
                "password");
      }

      String sslTruststoreLocation = configs.get("ssl.truststore.location");
      if (StringUtils.isBlank(sslTruststoreLocation)) {
        log.info("SSL Truststore Location missing. \"ssl.truststore.location" +
                "\" is mandatory for secure dms kafka.");
        throw new ParameterException(
                102,
                "link-config-values",
                "ssl.truststore.location");
      }

      String sslTruststorePassword = configs.get("ssl.truststore.password");
      if (StringUtils.isBlank(sslTruststorePassword)) {
        log.info("SSL Truststore Password missing. \"ssl.truststore.password" +
                "\" is mandatory for secure dms kafka.");
        throw new ParameterException(
                102,
                "link-config-values",
                "ssl.truststore.password");
      }

      String sslJaasConfigPattern =
              "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"$USERNAME\" password=\"$PASSWORD\";";
      // String.replace is literal, not regex. Example: username alice and password pw give
      // PlainLoginModule required username="alice" password="pw"; as the JAAS value.
      String sslJaasConfig = sslJaasConfigPattern.replace("$USERNAME", username)
              .replace("$PASSWORD", password);

      properties.put("security.protocol", securityProtocol);
      properties.put("ssl.truststore.location", sslTruststoreLocation);
      properties.put("sasl.jaas.config", sslJaasConfig);
      // The mechanism is fixed to PLAIN to match the PlainLoginModule named in the JAAS line.
      properties.put("sasl.mechanism", "PLAIN");
      properties.put("ssl.truststore.password",
              configs.get("ssl.truststore.password"));
      properties.put("ssl.endpoint.identification.algorithm", "");
    }
    try {
      admin = AdminClient.create(properties);
      Collection<Node> list = admin.describeCluster().nodes().get();
      if (list == null) {
        throw new ValidationException(301, linkName, dbType);
      }
    } catch (Exception e) {
      log.error(
              "Validation for "
                      + linkName
                      + " of type "
                      + dbType
                      + " failed with following error "
                      + e.getMessage());
      throw new ValidationException(
              301, linkName, dbType, e.getMessage());
    } finally {
      if (admin != null) {
        admin.close();
      }
    }
  }

  private static void logValidationError(Exception e, String linkName, String dbType) {
    if (e.getMessage().contains("Auth Error")) {
      log.error(
              "Error while Authenticating Kerberos Credentials.  Failed with error: "
                      + e.toString());
    }
    log.error(
            "Validation for "
                    + linkName
                    + " of type "
                    + dbType
                    + " failed with following error "
                    + e.getMessage());
    throw new ValidationException(
            301, linkName, dbType, e.getMessage());
  }

  /**
   * Validate the link configuration fields with different DB. Return if the data input is valid
   *
   * @param cdcConnectionParameters link request parameters
   */
  public static void validateMandatoryLinkConfigs(
      Map<String, Object> cdcConnectionParameters) {
    // Rejects a link-type longer than 100 characters with 103, appending the length message to the
    // field name. It assumes link-type is non-null, which validateConnectionParameterValues
    // guarantees when it runs first.
    if ((((String) cdcConnectionParameters.get("link-type")).length() > 100)) {
      throw new ParameterException(
          103,
          "link-type" + EndpointInputValidator.getLengthViolationMessage(100));
    }
    String dbType = (String) cdcConnectionParameters.get("link-type");
    Map<String, Object> linkConfigValues =
            (Map<String, Object>) cdcConnectionParameters.get("link-config-values");
    List<Map<String, String>> input =
            (List<Map<String, String>>) linkConfigValues.get("inputs");
    // Flattens the inputs list into the key/value map that every mandatory-property check reads by
    // key name.
    Map<String, String> linkConfigs = EntityConvertor.getConfigMap(input);
    // validate link config mandatory parameters
    validateMandatoryProperties(dbType, linkConfigs);
  }

  /**
   * Validate the link configuration by testing the connection. Return if the data input is valid
   *
   * @param cdcConnectionParameters link request parameters
   */
  public static void validateLinkConfig(Map<String, Object> cdcConnectionParameters) {
    // Extracts the link type, name and flattened config exactly as validateMandatoryLinkConfigs
    // does, then runs the live probe. The name is used only in log lines and exception arguments.
    String dbType = (String) cdcConnectionParameters.get("link-type");
    String linkName = (String) cdcConnectionParameters.get("name");
    Map<String, ?> linkConfigValues =
            (Map<String, ?>) cdcConnectionParameters.get("link-config-values");
    List<Map<String, String>> input =
            (List<Map<String, String>>) linkConfigValues.get("inputs");
    Map<String, String> linkConfigs = EntityConvertor.getConfigMap(input);
    validateConnection(dbType, linkConfigs, linkName);
  }

  /**
   * Probes an already stored link, taking its type, name and JSON properties from the entity. This
   * path goes straight to the connectivity test without the mandatory-property checks.
   */
  public static void validateLinkConfig(CdcConnection cdcConnection) {
    String dbType = cdcConnection.getType();
    String linkName = cdcConnection.getName();
    Map<String, String> linkProperties = EntityConvertor.getPropertiesFromJSON(cdcConnection.getProperties(), false);
    validateConnection(dbType, linkProperties, linkName);
  }

  /**
   * Caps description and then name at 100 characters, throwing 103 with the length message for the
   * first one over the limit. Both values must be non-null, which
   * validateConnectionParameterValues ensures when it runs first.
   */
  public static void validateLinkParamLength(
      Map<String, Object> cdcConnectionParameters) {
    if (((String) cdcConnectionParameters.get("description")).length() > 100) {
      throw new ParameterException(
          103,
          "description"
              + EndpointInputValidator.getLengthViolationMessage(100));
    }
    if (((String) cdcConnectionParameters.get("name")).length() > 100) {
      throw new ParameterException(
          103,
          "name" + EndpointInputValidator.getLengthViolationMessage(100));
    }
  }
}
