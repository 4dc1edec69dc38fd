/*
 * Runs the file sink connector. It gives each task FileSinkTask and checks a submitted
 * configuration against FileConnectorConfig's definitions. When CommonConfiguration.CES_ENABLE is
 * set, it starts a CesService upload under the connector's "name" property and stops that upload
 * in stop.
 */
package com.huawei.cdc.connect.file;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.connector.BaseSinkConnector;
import com.huawei.cdc.connect.file.config.FileConnectorConfig;

import java.io.IOException;
import java.util.Map;

import org.apache.kafka.common.config.Config;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.runtime.service.CesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConnector extends BaseSinkConnector {
    private static final Logger log = LoggerFactory.getLogger(FileConnector.class);

    private CesService cesService;

    @Override
    public void start(Map<String, String> props) {
        // Kept because stop reads "name" from this map to stop the same upload that start began.
        this.props = props;
        if (CommonConfiguration.CES_ENABLE) {
            try {
                cesService = new CesService();
                cesService.startUpload(props.get("name"), "sink");
            } catch (IOException ex) {
                log.error("start file connector:" + ex.getMessage());
            }
        }
    }

    @Override
    public Class<? extends Task> taskClass() {
        return FileSinkTask.class;
    }

    @Override
    public void stop() {
        if (cesService != null) {
            cesService.stopUpload(props.get("name"));
        }
    }

    @Override
    public Config validate(Map<String, String> map) {
        // Building the config parses the map against FileConnectorConfig.conf(), so a missing or
        // empty name, topics, tasks.max or mode throws here before the parent validation runs.
        FileConnectorConfig fileConnectorConfig = new FileConnectorConfig(map);
        if (fileConnectorConfig == null) {
            log.error("Exception in file connector validate exception");
            throw new IllegalArgumentException("File Connector Config Exception");
        }
        return super.validate(map);
    }
}
