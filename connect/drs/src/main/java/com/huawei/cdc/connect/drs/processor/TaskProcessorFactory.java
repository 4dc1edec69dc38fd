package com.huawei.cdc.connect.drs.processor;

import com.huawei.cdc.connect.drs.config.ConnectorConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TaskProcessor factory class.
 */
public class TaskProcessorFactory {

  private static final Logger log = LoggerFactory.getLogger(TaskProcessorFactory.class);
  private final Map<String, TaskProcessor> taskProcessorMap;
  private final Object lock;

  /**
   * Holds one TaskProcessor per connector name, shared by the connector and its tasks.
   */
  private TaskProcessorFactory() {
    taskProcessorMap = new ConcurrentHashMap<>();
    lock = new Object();
  }

  public static TaskProcessorFactory getInstance() {
    return TaskProcessorFactoryHelper.INSTANCE;
  }

  /**
   * A method to relieve task processors after the operation is done.
   *
   * @param connectorName Name of each connector.
   */
  void relieveTaskProcessor(String connectorName) {
    // Removes the entry first, then invalidates the processor, so the next request for this name
    // builds a new one.
    log.info("Invalidate task processor called for connector {}", connectorName);
    TaskProcessor taskProcessor;
    synchronized (lock) {
      taskProcessor = taskProcessorMap.remove(connectorName);
    }
    if (taskProcessor != null) {
      taskProcessor.invalidate();
    }
  }

  /**
   * A method to retrieve the task processor for the current connector.
   *
   * @param config Configuration Object
   * @return The task processor entity
   */
  public TaskProcessor getTaskProcessor(ConnectorConfig config) {
    TaskProcessor existing = taskProcessorMap.get(config.getConnectorName());
    if (existing != null) {
      return existing;
    }
    synchronized (lock) {
      // Checked again under the lock so that concurrent first callers create only one processor
      // per name.
      if (taskProcessorMap.containsKey(config.getConnectorName())) {
        return taskProcessorMap.get(config.getConnectorName());
      }
      TaskProcessor taskProcessor = new TaskProcessor();
      taskProcessorMap.put(config.getConnectorName(), taskProcessor);
      return taskProcessor;
    }
  }

  /**
   * The holder class defers creating the singleton until first use; JVM class initialisation makes
   * that creation thread-safe.
   */
  private static class TaskProcessorFactoryHelper {
    private static final TaskProcessorFactory INSTANCE = new TaskProcessorFactory();
  }

}
