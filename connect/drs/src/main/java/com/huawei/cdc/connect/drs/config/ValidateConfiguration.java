/*
 * Provides the static checks that DrsSourceConnector.validate runs beyond the per-key ConfigDef
 * rules. The topic-table mapping string is parsed by DrsCommonUtil into a list of maps, and each
 * map must have a non-blank topicName and tableName. The secure checks require security.protocol
 * to be exactly "SASL_SSL", then non-blank username, decrypted password, truststore location and
 * truststore password, in that order. Each check throws ConfigException on its first failure, so
 * one call reports only one problem.
 */
package com.huawei.cdc.connect.drs.config;

import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.connect.drs.DrsSourceConnector;
import com.huawei.cdc.connect.drs.parser.DrsCommonUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.ConfigException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DrsSourceConnector.class);
    /**
     * An empty parsed list passes, since the loop then checks nothing.
     */
    public static void validateTopicTableMappingValues(String topicTableMapping) {
        List<Map<String, String>> topicTableMappingList = DrsCommonUtil.parseTopicTableMappingToList(topicTableMapping);
        for (Map<String, String> topicTableMap : topicTableMappingList) {
            String topicName = topicTableMap.get("topicName");
            // A missing key and a present key with a null or blank value fail the same way,
            // through the containsKey and isBlank tests.
            validateTopicTableMappingValues(topicTableMap, "topicName", topicName);

            String tableNames = topicTableMap.get("tableName");
            validateTopicTableMappingValues(topicTableMap, "tableName", tableNames);
        }
    }

    // Each mapping entry must contain the key with a non-blank value
    private static void validateTopicTableMappingValues(Map<String, String> topicTableMap, String key, String value) {
        // Both the topic and table checks give the same message, so the exception does not say
        // which key failed.
        if (!topicTableMap.containsKey(key) || StringUtils.isBlank(value)) {
            log.error("Value supplied for parameter \"topic.table.mapping\" is incorrect.");
            throw new ConfigException("Value supplied for parameter \"topic.table.mapping\" is incorrect");
        }
    }

    public static void validateSecureDmsProperties(Map<String, String> props) {
        String securityProtocol = props.get("security.protocol");
        if (StringUtils.isBlank(securityProtocol)) {
            log.info("Security Protocol missing. \"security.protocol\" is mandatory for secure dms kafka.");
            throw new ConfigException("Security Protocol missing. \"security.protocol\" is mandatory for secure dms kafka.");
        }

        // The comparison is case-sensitive, so "sasl_ssl" is rejected; the blank check above
        // ensures the value is not null here.
        if (!securityProtocol.equals("SASL_SSL")) {
            log.info("Value supplied for parameter \"security.protocol\" is incorrect.");
            throw new ConfigException("Value supplied for parameter \"security.protocol\" is incorrect.");
        }

        String username = props.get("username");
        if (StringUtils.isBlank(username)) {
            log.info("Username missing. \"username\" is mandatory for secure dms kafka.");
            throw new ConfigException("Username missing. \"username\" is mandatory for secure dms kafka.");
        }

        CrypterUtils crypterUtils = new CrypterUtils();
        // The password is decrypted before the blank check, so the stored value must decrypt to
        // something non-blank to pass.
        String password = crypterUtils.decryptString(props.get("password"));
        if (StringUtils.isBlank(password)) {
            log.info("Password missing. \"password\" is mandatory for secure dms kafka.");
            throw new ConfigException("Password missing. \"password\" is mandatory for secure dms kafka.");
        }

        String sslTruststoreLocation = props.get("ssl.truststore.location");
        if (StringUtils.isBlank(sslTruststoreLocation)) {
            log.info("SSL Truststore Location missing. \"ssl.truststore.location\" is mandatory for secure dms kafka.");
            throw new ConfigException("SSL Truststore Location missing. \"ssl.truststore.location\" is mandatory for secure dms kafka.");
        }

        String sslTruststorePassword = props.get("ssl.truststore.password");
        // Unlike "password", this value is checked as stored and not decrypted; ConnectorConfig
        // decrypts it later when it is read.
        if (StringUtils.isBlank(sslTruststorePassword)) {
            log.info("SSL Truststore Password missing. \"ssl.truststore.password\" is mandatory for secure dms kafka.");
            throw new ConfigException("SSL Truststore Password missing. \"ssl.truststore.password\" is mandatory for secure dms kafka.");
        }
    }
}
