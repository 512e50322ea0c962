package com.raldator.android.common.root;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named thread pools for the app's background work.
 */
public final class ExecutorFactory {

    private ExecutorFactory() {
    }

    /** A pool of core to max threads named after its use; idle threads above core end after 30 s. */
    public static Executor create(final String name, int core, int max) {
        // Each pool has its own count, so its threads are named "name-1", "name-2" and so on.
        final AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, max, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
                    // Daemon threads don't keep the process alive for queued work.
                    thread.setDaemon(true);
                    return thread;
                });
        return executor;
    }
}
