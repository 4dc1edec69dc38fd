/*
 * Sink connector that, only when the common CES flag is on, starts a CES upload under the
 * connector's name and asks TopicCreation to create DLQ topics from the same properties, then
 * stops that upload in stop. Every task it hands out runs HdfsSinkTask. validate first builds the
 * HDFS config, which rejects missing required keys, then requires Kerberos and OBS credentials
 * when those modes are chosen, and only then runs the base validation.
 */
package com.huawei.cdc.connect.hdfs;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.connector.BaseSinkConnector;
import com.huawei.cdc.common.kafka.TopicCreation;
import com.huawei.cdc.connect.hdfs.config.HdfsConnectorConfig;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.runtime.service.CesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsConnector extends BaseSinkConnector {

    private static final Logger log = LoggerFactory.getLogger(HdfsConnector.class);
    private CesService cesService;

    @Override
    public void start(Map<String, String> props) {
        // Kept in the base-class field so stop can read the connector name back.
        this.props = props;
        // With CES disabled start does nothing more, so cesService stays null and stop skips the
        // upload shutdown.
        if (CommonConfiguration.CES_ENABLE) {
            try {
                cesService = new CesService();
                cesService.startUpload(props.get("name"), "sink");
            } catch (IOException e) {
                log.error("start hdfs connector:" + e.getMessage());
            }
            // try-with-resources closes the TopicCreation after the single call, even if that call
            // throws.
            try (TopicCreation topicCreation = new TopicCreation()) {
                topicCreation.createDlqTopics(props);
            }
        }
    }

    @Override
    public Class<? extends Task> taskClass() {
        return HdfsSinkTask.class;
    }

    @Override
    public void stop() {
        if (cesService != null) {
            cesService.stopUpload(props.get("name"));
        }
    }

    @Override
    public Config validate(Map<String, String> map) {
        HdfsConnectorConfig hdfsConnectorConfig = new HdfsConnectorConfig(map);
        // Building the config throws a ConfigException when auth.type is missing or empty, so
        // getAuthType is non-null here. The match ignores case, so "Kerberos" also triggers the
        // checks.
        if(hdfsConnectorConfig.getAuthType().equalsIgnoreCase("kerberos")) {
            String authPrincipal = hdfsConnectorConfig.getAuthPrincipal();
            if(StringUtils.isBlank(authPrincipal))
                throw  new IllegalArgumentException("auth principal \"auth.principal\" is a mandatory parameter");
            String keytabFilePath = hdfsConnectorConfig.getKeytabFilePath();
            if(StringUtils.isBlank(keytabFilePath)){
                throw  new IllegalArgumentException("auth keytab File \"auth.keytabFile\" is a mandatory parameter");
            }
        }
        // lob.direct.download defaults to an empty string, which matches nothing, so the OBS
        // checks run only when the value is OBS in any case. They test bucket, endpoint, secret
        // key and authentication key in that order, and only the first blank one is reported.
        String directDownload = hdfsConnectorConfig.getLobDirectDownload();
        if("OBS".equalsIgnoreCase(directDownload)) {
        if(StringUtils.isBlank(hdfsConnectorConfig.getSourceObsBucket()))
            throw new IllegalArgumentException("source obs bucket. \"source.bucket\" is a mandatory parameter");
        if(StringUtils.isBlank(hdfsConnectorConfig.getSourceObsEndpoint()))
            throw new IllegalArgumentException("source obs endpoint \"source.endpoint\" is a mandatory parameter");
        // The key getters decrypt the stored value first, so the blank test applies to the
        // decrypted text.
        if(StringUtils.isBlank(hdfsConnectorConfig.getSourceObsSecretKey()))
            throw new IllegalArgumentException("source obs secret key. \"source.sk\" is a mandatory parameter");
        if(StringUtils.isBlank(hdfsConnectorConfig.getSourceObsAuthenticationKey()))
            throw new IllegalArgumentException("source obs authentication key. \"source.ak\" is a mandatory parameter");
        }
        // Reached only when every check above passes; failures above are thrown rather than
        // returned inside the Config.
        return super.validate(map);
    }
}
