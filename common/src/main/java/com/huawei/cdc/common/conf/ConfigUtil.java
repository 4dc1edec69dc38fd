/*
 * Reads config.properties under CDL_CONF_DIR into a string map once, at class initialization, and
 * serves lookups from that map. It also offers a helper that points the com.obs.services SDK
 * logging at log4j2.xml.
 */
package com.huawei.cdc.common.conf;

import com.obs.services.Log4j2Configurator;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.utils.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * This class is responsible for loading configuration properties from the
 * CDL configuration directory.
 */
public class ConfigUtil {
    /**
     * With CDL_CONF_DIR unset, the path becomes "null/config.properties".
     */
    private static final String CONFIG_DIR = System.getenv("CDL_CONF_DIR")
            + "/config.properties";
    /**
     * Stays an empty map if loading fails, so every lookup then yields its default or null.
     */
    private static Map<String, String> propertyMap = new HashMap<>(2);
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ConfigUtil.class);

    static {
        try {
            propertyMap = Utils.propsToStringMap(Utils.loadProps(CONFIG_DIR));
        } catch (Exception e) {
            // The failure is only logged, so class initialization still succeeds.
            LOGGER.error("Failed to load config file, error: " + e.getMessage(), e);
        }
    }

    public static final String DEAD_LETTER_QUEUE_CONFIG = "errors" +
            ".deadletterqueue" +
            ".topic.name";

    public static final String DEAD_LETTER_QUEUE_REPLAY_CONFIG = "errors" +
            ".deadletterqueue" +
            ".replay.topic.name";

    public static String getConfig(String key) {
        return propertyMap.getOrDefault(key, null);
    }

    public static String getConfig(String key, String defaultValue) {
        return propertyMap.getOrDefault(key, defaultValue);
    }

    /**
     * Set log4j2 config file path for OBS SDK
     *
     * @param obj
     *            object class
     */
    public static void setLog4j2XMLPath(Object obj) {
        // The leading slash resolves from the classpath root; without log4j2.xml, getResource
        // returns null and getPath throws NullPointerException.
        String log4j2XMLPath = obj.getClass().getResource("/log4j2.xml").getPath();
        Log4j2Configurator.setLogConfig(log4j2XMLPath);
    }

}
