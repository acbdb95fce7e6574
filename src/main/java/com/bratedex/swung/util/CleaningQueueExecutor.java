package com.bratedex.swung.util;

import com.bratedex.swung.network.RemoteLogsNtw;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Single-thread executor. When a task starts, it drops every task queued after it and reports how
 * many. Example: A runs while B and C are submitted; B starts, drops C and reports size 1.
 */
public class CleaningQueueExecutor implements Executor {

    private final RemoteLogsNtw instance;
    private final String name;

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Executor executor = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            queue);

    public CleaningQueueExecutor(RemoteLogsNtw instance, String name) {
        this.instance = instance;
        this.name = name;
    }

    @Override
    public void execute(Runnable runnable) {
        executor.execute(() -> {
            // Read before clear so the report counts the dropped tasks.
            int size = queue.size();

            if (size > 0) {
                instance.report("Detected stale send heart rate queue size " + size + " for " + name);
            }

            // drop stale pending tasks, only the latest one matters
            queue.clear();

            runnable.run();
        });
    }
}
