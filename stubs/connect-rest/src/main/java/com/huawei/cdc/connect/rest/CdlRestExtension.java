package com.huawei.cdc.connect.rest;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.errors.NotFoundException;
import org.apache.kafka.connect.health.ConnectClusterState;
import org.apache.kafka.connect.rest.ConnectRestExtension;
import org.apache.kafka.connect.rest.ConnectRestExtensionContext;
import org.apache.kafka.connect.runtime.distributed.RebalanceNeededException;
import org.apache.kafka.connect.runtime.isolation.DelegatingClassLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the vendor's patched Kafka Connect REST endpoints that the service and the connectors
 * call: a {@link ConnectRestExtension} that registers {@link ConnectorSubmissionResource}
 * ({@code /connectors/...}) and {@link CdlConnectorResource} ({@code /api/v1/cdl/connectors/...}).
 * A worker loads it from plugin.path with {@code rest.extension.classes=} this class. The state the
 * connectors keep in their static caches (SourceTaskInfoCache, ConnectorStatusUtil) lives in each
 * connector plugin's own class loader, so those calls are made on the classes of that loader.
 */
public class CdlRestExtension implements ConnectRestExtension {
    private static final Logger log = LoggerFactory.getLogger(CdlRestExtension.class);

    private static final int REBALANCE_ATTEMPTS = 60;

    private static final long REBALANCE_WAIT_MS = 500L;

    private final Map<String, String> workerProps = new HashMap<>();

    /**
     * Connector name to the class loader of its plugin, kept from the last lookup so that a call made
     * after the connector was deleted (cdlstop from its stop()) still reaches its classes.
     */
    private final Map<String, ClassLoader> connectorLoaders = new ConcurrentHashMap<>();

    private ClassLoader pluginsLoader;

    private ConnectClusterState clusterState;

    @Override
    public void configure(Map<String, ?> configs) {
        configs.forEach((key, value) -> workerProps.put(key, value == null ? null : String.valueOf(value)));
    }

    @Override
    public void register(ConnectRestExtensionContext restPluginContext) {
        clusterState = restPluginContext.clusterState();
        pluginsLoader = findPluginsLoader();
        restPluginContext.configurable().register(new ConnectorSubmissionResource(this));
        restPluginContext.configurable().register(new CdlConnectorResource(this));
        log.info("CDL REST endpoints registered, Kafka at {}", bootstrapServers());
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    @Override
    public void close() {
        connectorLoaders.clear();
    }

    String bootstrapServers() {
        return workerProps.get("bootstrap.servers");
    }

    String securityProtocol() {
        return workerProps.getOrDefault("security.protocol", "PLAINTEXT");
    }

    ConnectClusterState clusterState() {
        return clusterState;
    }

    /**
     * Calls a public static method of a project class as the connector's plugin sees it.
     *
     * @throws NotFoundException when the connector is unknown or its plugin lacks the class
     */
    Object invokeStatic(String connectorName, String className, String methodName, Class<?>[] parameterTypes,
            Object... args) {
        try {
            return connectorClass(connectorName, className).getMethod(methodName, parameterTypes).invoke(null, args);
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new ConnectException(e);
        } catch (InvocationTargetException e) {
            throw new ConnectException(e.getCause());
        }
    }

    /**
     * Reads a public static field of a project class as the connector's plugin sees it.
     */
    Object readStatic(String connectorName, String className, String fieldName) {
        try {
            return connectorClass(connectorName, className).getField(fieldName).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new ConnectException(e);
        }
    }

    private Class<?> connectorClass(String connectorName, String className) {
        try {
            return Class.forName(className, true, connectorLoader(connectorName));
        } catch (ClassNotFoundException e) {
            throw new NotFoundException("Connector " + connectorName + " keeps no " + className, e);
        }
    }

    private ClassLoader connectorLoader(String connectorName) {
        ClassLoader known = connectorLoaders.get(connectorName);
        if (known != null) {
            return known;
        }
        String connectorClass = null;
        // A connector posts cdlstart while the worker group rebalances for it; its config is
        // readable once the rebalance is done.
        for (int attempt = 1; connectorClass == null; attempt++) {
            try {
                connectorClass = clusterState.connectorConfig(connectorName).get("connector.class");
            } catch (ConnectException e) {
                Throwable cause = e.getCause() instanceof ExecutionException ? e.getCause().getCause() : e.getCause();
                if (cause instanceof NotFoundException) {
                    throw (NotFoundException) cause;
                }
                if (!(cause instanceof RebalanceNeededException) || attempt == REBALANCE_ATTEMPTS) {
                    throw e;
                }
                sleepBeforeRetry();
            }
        }
        ClassLoader loader = pluginsLoader instanceof DelegatingClassLoader
                ? ((DelegatingClassLoader) pluginsLoader).connectorLoader(connectorClass) : pluginsLoader;
        connectorLoaders.put(connectorName, loader);
        return loader;
    }

    private static void sleepBeforeRetry() {
        try {
            Thread.sleep(REBALANCE_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectException(e);
        }
    }

    /**
     * The worker's plugin loader: the thread's loader while the worker registers extensions, or a
     * parent of this plugin's own loader.
     */
    private ClassLoader findPluginsLoader() {
        ClassLoader[] starts = {Thread.currentThread().getContextClassLoader(), getClass().getClassLoader()};
        for (ClassLoader start : starts) {
            for (ClassLoader loader = start; loader != null; loader = loader.getParent()) {
                if (loader instanceof DelegatingClassLoader) {
                    return loader;
                }
            }
        }
        return getClass().getClassLoader();
    }
}
