/*
 * Supplies a Kafka Connect sink base that fixes the connector version, declares the endpoint, key,
 * bucket and object settings, and fans the stored settings out into one map per task. Subclasses
 * must fill props before taskConfigs runs, since every task map starts as a copy of it.
 */
package com.huawei.cdc.common.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.connect.sink.SinkConnector;

public abstract class BaseSinkConnector extends SinkConnector {

    /**
     * Connector settings; taskConfigs copies them, so a null value here makes the HashMap copy
     * throw.
     */
    protected Map<String, String> props;

    @Override
    public String version() {
        return "1.1.0";
    }

    /**
     * For maxTasks 3 this yields three copies tagged task.id 0, 1 and 2; a maxTasks of zero gives
     * an empty list.
     */
    @Override
    public List<Map<String, String>> taskConfigs(int maxTasks) {
        List<Map<String, String>> taskConfigs = new ArrayList<>();
        for(int i = 0; i<maxTasks; i++){
            Map<String, String> taskProps = new HashMap<>(props);
            taskProps.put("task.id", String.valueOf(i));
            taskConfigs.add(taskProps);
        }
        return taskConfigs;
    }

    @Override
    public ConfigDef config() {
        return new ConfigDef().define("endpoint", ConfigDef.Type.STRING, null, ConfigDef.Importance.HIGH, "OBS Endpoint " +
                        "(obs.cn-north-1.myhuaweicloud.com)")
                .define("ak", ConfigDef.Type.STRING, "insert", ConfigDef.Importance.MEDIUM, "access key")
                .define("sk", ConfigDef.Type.STRING,null, ConfigDef.Importance.HIGH, "secret key")
                .define("bucket", ConfigDef.Type.STRING, null, ConfigDef.Importance.HIGH, "bucket")
                .define("objectKey", ConfigDef.Type.STRING, null, ConfigDef.Importance.HIGH, "objectKey");
    }
}
