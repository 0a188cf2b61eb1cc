/*
 * Holds one process-wide cached thread pool, which creates threads on demand and reuses idle ones,
 * and hands it out typed as a plain Executor.
 */
package com.startapp.networkTest.threads;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one executor of the network tests' background work.
 */
public class ThreadManager {
    private static final ThreadManager instance = new ThreadManager();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadManager getInstance() {
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
