package com.huawei.cdl.app.launcher.utils;

import com.huawei.cdl.app.launcher.ApplicationHandler;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the vendor's YARN client (YARN is not run here): keeps, in this process, the
 * applications it was asked to start, with YARN-style ids and their states, and stops them on
 * request. An id it never gave out has state UNKNOWN.
 */
public final class YarnClientUtil {

    private static final Logger LOG = LoggerFactory.getLogger(YarnClientUtil.class);

    private static final Map<String, ApplicationHandler> APPLICATIONS = new ConcurrentHashMap<>();

    private static final long CLUSTER_TIMESTAMP = System.currentTimeMillis();

    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private YarnClientUtil() {
    }

    public static void tryInit() {
        LOG.info("No YARN cluster: applications are kept in this process");
    }

    /**
     * Registers a started application; it is RUNNING until stopped.
     */
    public static ApplicationHandler submit(String appName, String executionEnvName, Map<String, Object> configuration) {
        String appId = String.format(Locale.ENGLISH, "application_%d_%04d", CLUSTER_TIMESTAMP,
                SEQUENCE.incrementAndGet());
        ApplicationHandler handler = new ApplicationHandler(appId, ApplicationHandler.State.RUNNING);
        APPLICATIONS.put(appId, handler);
        LOG.info("Started application {} ({}) in execution environment {} with {} settings", appId, appName,
                executionEnvName, configuration.size());
        return handler;
    }

    public static ApplicationHandler.State getStatus(String appId) {
        ApplicationHandler handler = appId == null ? null : APPLICATIONS.get(appId);
        return handler == null ? ApplicationHandler.State.UNKNOWN : handler.getStatus();
    }

    /**
     * Kills the application unless it has already ended.
     */
    public static void stopJob(String appId) {
        ApplicationHandler handler = appId == null ? null : APPLICATIONS.get(appId);
        if (handler != null && !handler.getStatus().isFinal()) {
            handler.setStatus(ApplicationHandler.State.KILLED);
            LOG.info("Stopped application {}", appId);
        }
    }

    /**
     * There is no tracking UI without YARN, so no URL is given.
     */
    public static String getTrackUrl(String appId) {
        return null;
    }
}
