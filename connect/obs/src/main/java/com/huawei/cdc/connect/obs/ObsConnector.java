/*
 * Sink connector that keeps its properties and creates dead-letter-queue topics through
 * TopicCreation on start. On validate it adds checks that depend on lob.direct.download, then runs
 * the base class validation. Work goes to ObsSinkTask and the config definition comes from
 * ObsConnectorConfig, whose parsing runs first inside validate.
 */
package com.huawei.cdc.connect.obs;

import com.huawei.cdc.common.connector.BaseSinkConnector;
import com.huawei.cdc.common.kafka.TopicCreation;
import com.huawei.cdc.connect.obs.config.ObsConnectorConfig;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.connector.Task;

public class ObsConnector extends BaseSinkConnector {

  @Override
  public void start(Map<String, String> props) {
    this.props = props;
    
    TopicCreation topicCreation = new TopicCreation();
    try {
      topicCreation.createDlqTopics(this.props);
    } finally {
      topicCreation.close();
    }
    topicCreation = null;
  }

  @Override
  public Config validate(Map<String, String> connectorConfigs) {
    // Building the config throws ConfigException for a missing required key or an empty
    // NonEmptyString value, so those errors come out as exceptions rather than in the returned
    // Config.
    ObsConnectorConfig config = new ObsConnectorConfig(connectorConfigs);
    String lobDirectDownload = config.getLobDirectDownload();
    // Matching ignores case; any other value, including the empty default, skips both blocks.
    if ("OBS".equalsIgnoreCase(lobDirectDownload)) {
      if (StringUtils.isBlank(config.getSourceObsBucket())) {
        throw new IllegalArgumentException("source obs bucket. \"source.bucket\" is a mandatory parameter");
      }
      if (StringUtils.isBlank(config.getSourceObsEndpoint())) {
        throw new IllegalArgumentException("source obs endpoint \"source.endpoint\" is a mandatory parameter");
      }
      if (StringUtils.isBlank(config.getSourceObsSecretKey())) {
        throw new IllegalArgumentException("source obs secret key. \"source.sk\" is a mandatory parameter");
      }
      if (StringUtils.isBlank(config.getSourceObsAuthenticationKey())) {
        throw new IllegalArgumentException("source obs authentication key. \"source.ak\" is a mandatory parameter");
      }
    }
    if ("HDFS".equalsIgnoreCase(lobDirectDownload)) {
      String authType = config.getHdfsAuthType();
      if (StringUtils.isBlank(authType)) {
        throw new IllegalArgumentException("HDFS auth type missing. \"auth.type\" is a mandatory parameter");
      }
      // Principal and keytab are checked only for kerberos; any other non-blank auth.type passes.
      if (authType.equalsIgnoreCase("kerberos")) {
        String authPrincipal = config.getHdfsAuthPrincipal();
        if (StringUtils.isBlank(authPrincipal)) {
          throw new IllegalArgumentException("HDFS auth principal missing. \"auth.principal\" is a mandatory parameter");
        }
        String authKeytabFile = config.getHdfsAuthKeytabfile();
        if (StringUtils.isBlank(authKeytabFile)) {
          throw new IllegalArgumentException("HDFS auth keytabFile missing. \"auth.keytabFile\" is a mandatory parameter");
        }
      }
    }
    return super.validate(connectorConfigs);
  }

  @Override
  public Class<? extends Task> taskClass() {
    return ObsSinkTask.class;
  }

  @Override
  public void stop() {}

  @Override
  public ConfigDef config() {
    return ObsConnectorConfig.conf();
  }
}
