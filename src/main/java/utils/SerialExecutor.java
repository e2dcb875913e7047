// One background thread shared by the app, so printer traffic runs one task at a time in order.
package utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SerialExecutor {
    private static SerialExecutor instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("SerialExecutor"));

    private SerialExecutor() {
    }

    // After shutdown the next caller gets a fresh executor.
    public static synchronized SerialExecutor getInstance() {
        if (instance == null || instance.executor.isShutdown()) {
            instance = new SerialExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    // Runs the tasks already queued, then lets the thread end.
    public void shutdown() {
        executor.shutdown();
    }
}
