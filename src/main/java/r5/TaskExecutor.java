/*
 * Runs tasks on one shared cached thread pool whose threads are named TaskExecutor.
 */
package r5;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "TaskExecutor");
        // Daemon threads do not keep the JVM alive once only they remain.
        thread.setDaemon(true);
        return thread;
    });

    /** Runs the task on a background thread. */
    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
