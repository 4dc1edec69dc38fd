package com.huawei.cdc.connect.pgsql.processor;

import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one TaskProcessor per connector name, so all tasks of a connector share it.
 */
public class TaskProcessorFactory {
  private static final Logger log = LoggerFactory.getLogger(TaskProcessorFactory.class);
  private final Map<String, TaskProcessor> taskProcessorMap;
  private final Object lock = new Object();

  /**
   * Holder class: the JVM creates INSTANCE lazily and exactly once, on the first getInstance call.
   */
  private static class TaskProcessorFactoryHelper {
    private static final TaskProcessorFactory INSTANCE = new TaskProcessorFactory();
  }

  private TaskProcessorFactory() {
    taskProcessorMap = new HashMap<>();
  }

  public static TaskProcessorFactory getInstance() {
    return TaskProcessorFactoryHelper.INSTANCE;
  }

  /**
   * Invalidates first, then drops the entry, so the next request builds a fresh processor.
   */
  void relieveTaskProcessor(String connectorName) {
    log.info("Invalidate task processor called for connector {}", connectorName);
    TaskProcessor taskProcessor = taskProcessorMap.get(connectorName);
    if (taskProcessor != null) {
      taskProcessor.invalidate();
    }
    synchronized (lock) {
      taskProcessorMap.remove(connectorName);
    }
  }

  public TaskProcessor getTaskProcessor(ConnectorConfig config) {
    if (taskProcessorMap.containsKey(config.getConnectorName())) {
      return taskProcessorMap.get(config.getConnectorName());
    }
    synchronized (lock) {
      // Checked again under the lock so two racing callers cannot create two processors for one
      // connector.
      if (taskProcessorMap.containsKey(config.getConnectorName())) {
        return taskProcessorMap.get(config.getConnectorName());
      }
      TaskProcessor taskProcessor = new TaskProcessor();
      taskProcessorMap.put(config.getConnectorName(), taskProcessor);
      return taskProcessor;
    }
  }
}
