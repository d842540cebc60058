/*
 * Runs submitted tasks on a fixed pool of daemon worker threads and keeps counters of queued,
 * succeeded and failed tasks and their total run time, plus the time and duration of the last
 * recorded backup. start must be called before addTask accepts work; before it, and after
 * shutdown, addTask drops tasks without running them. shutdown waits up to ten seconds for
 * remaining tasks before forcing the pool to stop.
 */
package net.drameto.nightcore.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

/**
 * Manages the execution queue for various async operations
 */
public class QueueManager {
    private ExecutorService executorService;
    private volatile boolean running = false;

    // Atomic counters for performance metrics (thread-safe)
    private final AtomicLong tasksProcessed = new AtomicLong(0);
    private final AtomicLong tasksQueued = new AtomicLong(0);
    private final AtomicLong totalProcessingTime = new AtomicLong(0);
    private final AtomicLong failedTasks = new AtomicLong(0);

    private volatile long lastBackupTime = 0;
    private volatile long lastBackupDuration = 0;

    public void start() {
        int threadCount = 4; // Default value
        
        try {
            // If the config reports zero or fewer threads, newFixedThreadPool throws
            // IllegalArgumentException.
            threadCount = Config.QUEUE_THREAD_COUNT.get();
        } catch (IllegalStateException e) {
            Nightcore.LOGGER.warn("Config not loaded yet, using default thread count: {}", threadCount);
        }
        
        executorService = Executors.newFixedThreadPool(threadCount, r -> {
            Thread thread = new Thread(r);
            thread.setName("NightCore-Worker");
            // Daemon workers do not keep the JVM alive if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        });
        running = true;
        Nightcore.LOGGER.info("Queue manager started with {} threads", threadCount);
    }

    /**
     * Adds a task to the queue
     * @param task The task to execute
     */
    public void addTask(Runnable task) {
        if (!running || executorService == null || executorService.isShutdown()) {
            return;
        }

        // Counted before submission, so the pending figure includes tasks still waiting in the
        // pool's queue.
        tasksQueued.incrementAndGet();

        executorService.submit(() -> {
            long startTime = System.currentTimeMillis();
            try {
                task.run();
                // Run time is added only for successful runs, so failed tasks never enter the
                // average.
                long duration = System.currentTimeMillis() - startTime;
                totalProcessingTime.addAndGet(duration);
                tasksProcessed.incrementAndGet();
            } catch (Exception e) {
                failedTasks.incrementAndGet();
                Nightcore.LOGGER.error("Error executing task", e);
            }
        });
    }

    /**
     * Records information about a backup
     */
    public void recordBackup(long durationMs) {
        // Wall-clock milliseconds since the epoch; the duration comes from the caller.
        lastBackupTime = System.currentTimeMillis();
        lastBackupDuration = durationMs;
    }

    public long getTasksProcessed() {
        return tasksProcessed.get();
    }

    public long getTasksQueued() {
        return tasksQueued.get();
    }

    public long getPendingTasks() {
        // For example, 10 queued, 6 processed and 1 failed gives 3, covering tasks both waiting
        // and currently running.
        return tasksQueued.get() - tasksProcessed.get() - failedTasks.get();
    }

    public long getTotalProcessingTime() {
        return totalProcessingTime.get();
    }

    public long getAverageProcessingTime() {
        long processed = tasksProcessed.get();
        // Integer division truncates, so 7 ms over 2 tasks gives 3; it returns 0 until a task
        // succeeds.
        return processed > 0 ? totalProcessingTime.get() / processed : 0;
    }

    public long getFailedTasks() {
        return failedTasks.get();
    }

    public long getLastBackupTime() {
        return lastBackupTime;
    }

    public long getLastBackupDuration() {
        return lastBackupDuration;
    }

    public void shutdown() {
        // Cleared first so addTask rejects new work while the pool drains.
        running = false;
        if (executorService != null) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
                Nightcore.LOGGER.info("Queue manager shut down successfully");
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                // Restores the interrupt flag so the calling thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }
}
