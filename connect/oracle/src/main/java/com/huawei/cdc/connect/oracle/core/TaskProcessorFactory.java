/*
 * Keeps one TaskProcessor per connector name in a process-wide singleton that the holder class
 * creates on the first getInstance call. Every access to the map holds the lock object.
 * getTaskProcessor returns the stored processor or creates and stores a new one.
 * relieveTaskProcessor removes a processor and invalidates it.
 */
package com.huawei.cdc.connect.oracle.core;

import com.huawei.cdc.connect.oracle.config.ConnectorConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessorFactory
{
    private static class TaskProcessorFactoryHelper
    {
        private static final TaskProcessorFactory INSTANCE = new TaskProcessorFactory();
    }

    private static final Logger log = LoggerFactory.getLogger(TaskProcessorFactory.class);
    
    private final Map<String, TaskProcessor>  taskProcessorMap;
    
    private final Object lock;

    private TaskProcessorFactory()
    {
        taskProcessorMap = new HashMap<>();
        lock = new Object();
    }
    
    public static TaskProcessorFactory getInstance()
    {
        return TaskProcessorFactoryHelper.INSTANCE;
    }
    
    /**
     * Removes the processor before invalidating it. The next getTaskProcessor call for this name
     * creates a new one.
     */
    void relieveTaskProcessor(String connectorName)
    {
        log.info("Invalidate task processor called for connector "+connectorName);
        TaskProcessor tp;
        synchronized(lock)
        {
            tp = taskProcessorMap.remove(connectorName);
        }
        // invalidate runs outside the lock, so lookups for other connectors do not wait on it; an
        // unknown or already removed name gives null and nothing happens.
        if(tp!=null)
        {
            tp.invalidate();
        }
    }

    /**
     * The lock is released between the two blocks, so the second block checks the map again before
     * creating; two threads asking for a new name both get the same processor.
     */
    public TaskProcessor getTaskProcessor(ConnectorConfig config)
    {
        synchronized(lock)
        {
            if(taskProcessorMap.containsKey(config.getConnectorName()))
                return taskProcessorMap.get(config.getConnectorName());
        }
        
        synchronized(lock)
        {
            if(taskProcessorMap.containsKey(config.getConnectorName()))
                return taskProcessorMap.get(config.getConnectorName());
            
            TaskProcessor tp = new TaskProcessor();
            taskProcessorMap.put(config.getConnectorName(), tp);
            return tp;
        }
    }
}
