package com.bratedex.swung.util;

import com.bratedex.swung.network.RemoteLogsNtw;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Single-thread executor. When a task's turn comes, it drops every task queued after it, reports how
 * many and runs the latest one submitted. Example: A runs while B and C are submitted; B's turn
 * drops C, reports size 1 and runs C.
 */
public class CleaningQueueExecutor implements Executor {

    private final RemoteLogsNtw log;
    private final String name;
    private final AtomicReference<Runnable> latest = new AtomicReference<>();

    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Executor executor = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            queue);

    public CleaningQueueExecutor(RemoteLogsNtw log, String name) {
        this.log = log;
        this.name = name;
    }

    @Override
    public void execute(Runnable runnable) {
        latest.set(runnable);
        executor.execute(() -> {
            // Read before clear so the report counts the dropped tasks.
            int size = queue.size();

            if (size > 0) {
                log.report("Detected stale send heart rate queue size " + size + " for " + name);
            }

            // drop stale pending tasks, only the latest one matters
            queue.clear();

            Runnable task = latest.getAndSet(null);
            if (task != null) {
                task.run();
            }
        });
    }
}
