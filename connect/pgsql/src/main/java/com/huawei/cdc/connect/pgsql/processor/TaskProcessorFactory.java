/*
 * Process-wide singleton that maps each connector name to one shared TaskProcessor.
 * getTaskProcessor creates an uninitialized processor for the name if none exists yet; callers
 * then run init on it. A processor calls relieveTaskProcessor from reset, which removes the entry
 * and invalidates it.
 */
package com.huawei.cdc.connect.pgsql.processor;

import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessorFactory {
  private static final Logger log = LoggerFactory.getLogger(TaskProcessorFactory.class);
  private final Map<String, TaskProcessor> taskProcessorMap;
  private final Object lock = new Object();

  private static class TaskProcessorFactoryHelper {
    /**
     * Holder class, so the instance is created on the first getInstance call.
     */
    private static final TaskProcessorFactory INSTANCE = new TaskProcessorFactory();
  }

  private TaskProcessorFactory() {
    taskProcessorMap = new ConcurrentHashMap<>();
  }

  public static TaskProcessorFactory getInstance() {
    return TaskProcessorFactoryHelper.INSTANCE;
  }

  /**
   * Drops the entry, then invalidates it, so the next request builds a fresh processor.
   */
  void relieveTaskProcessor(String connectorName) {
    log.info("Invalidate task processor called for connector {}", connectorName);
    TaskProcessor taskProcessor;
    synchronized (lock) {
      taskProcessor = taskProcessorMap.remove(connectorName);
    }
    // invalidate runs outside the lock, after the entry is already gone from the map.
    if (taskProcessor != null) {
      taskProcessor.invalidate();
    }
  }

  public TaskProcessor getTaskProcessor(ConnectorConfig config) {
    // A lock-free read serves the common case. On a miss, the check is repeated under the lock, so
    // concurrent callers for the same connector get one instance.
    TaskProcessor existing = taskProcessorMap.get(config.getConnectorName());
    if (existing != null) {
      return existing;
    }
    synchronized (lock) {
      if (taskProcessorMap.containsKey(config.getConnectorName())) {
        return taskProcessorMap.get(config.getConnectorName());
      }
      TaskProcessor taskProcessor = new TaskProcessor();
      taskProcessorMap.put(config.getConnectorName(), taskProcessor);
      return taskProcessor;
    }
  }
}
