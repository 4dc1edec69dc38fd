/*
 * Process-wide registry holding one TaskProcessor per connector name, created on first request and
 * discarded on relieve. Every access to the map is guarded by lock, and the single instance comes
 * from a lazily loaded holder class.
 */
package com.huawei.cdc.connect.mysql.processor;

import com.huawei.cdc.connect.mysql.config.ConnectorConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessorFactory {
    private static final Logger log = LoggerFactory.getLogger(TaskProcessorFactory.class);
    private final Map<String, TaskProcessor> taskProcessorMap;
    private final Object lock;

    private TaskProcessorFactory() {
        taskProcessorMap = new HashMap<>();
        lock = new Object();
    }

    public static TaskProcessorFactory getInstance() {
        return TaskProcessorFactoryHelper.INSTANCE;
    }

    /**
     * The entry is removed before its processor is invalidated. A later getTaskProcessor call then
     * creates a new one.
     */
    public void relieveTaskProcessor(String connectorName) {
        log.info("Invalidate task processor called for connector {}", connectorName);
        TaskProcessor taskProcessor;
        synchronized (lock) {
            taskProcessor = taskProcessorMap.remove(connectorName);
        }
        // Null when no processor was registered for that name. Invalidation runs outside the lock,
        // so other callers are not held up by it.
        if (taskProcessor != null) {
            taskProcessor.invalidateProcessor();
        }
    }

    public TaskProcessor getTaskProcessor(ConnectorConfig config) {
        synchronized (lock) {
            if (taskProcessorMap.containsKey(config.getConnectorName())) {
                return taskProcessorMap.get(config.getConnectorName());
            }
        }

        // Second check under the lock. Another thread may have created the processor after the
        // first block released the lock, and rechecking keeps one instance per name.
        synchronized (lock) {
            if (taskProcessorMap.containsKey(config.getConnectorName())) {
                return taskProcessorMap.get(config.getConnectorName());
            }

            TaskProcessor taskProcessor = new TaskProcessor();
            taskProcessorMap.put(config.getConnectorName(), taskProcessor);
            return taskProcessor;
        }
    }

    /**
     * Loaded on the first getInstance call; class initialisation creates INSTANCE exactly once.
     */
    private static class TaskProcessorFactoryHelper {
        private static final TaskProcessorFactory INSTANCE = new TaskProcessorFactory();
    }
}
