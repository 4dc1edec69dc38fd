package com.huawei.cdc.common;

import java.time.Duration;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a connector's or task's start and stop steps on its own thread, each under a timeout.
 * A failure is thrown as an exception whose cause is the step's own failure.
 */
public class Scheduler implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

    private final ExecutorService executor;
    private final Duration timeout;

    public Scheduler(Class<?> owner, Duration timeout) {
        this.timeout = timeout;
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, owner.getSimpleName() + "-scheduler");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void execute(Runnable step, String description) throws ExecutionException, TimeoutException, InterruptedException {
        log.info("{}", description);
        Future<?> future = executor.submit(step);
        try {
            future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new TimeoutException(description + " timed out after " + timeout.toMillis() + " ms");
        }
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
