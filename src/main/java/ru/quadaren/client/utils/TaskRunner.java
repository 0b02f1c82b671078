package ru.quadaren.client.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks one after another on a single background thread, in the order given.
 */
public class TaskRunner {

    private static TaskRunner self;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized TaskRunner getInstance() {
        if (self == null) self = new TaskRunner();
        return self;
    }

    public void executeAsync(Runnable runnable) {
        executor.execute(runnable);
    }
}
