/*
 * Shares one fixed-size thread pool across the process, with 2 × CPU + 1 threads (for example 9
 * threads on 4 cores). Extra tasks wait in the unbounded queue that newFixedThreadPool creates.
 * The instance is built when the class loads, so the null check in getInstance finds it already
 * set.
 */
package app.elnedor.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolUtil {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static volatile ThreadPoolUtil instance = new ThreadPoolUtil();

    private static final Object lock = new Object();

    /**
     * Drops a rejected task and logs a warning instead of throwing RejectedExecutionException.
     */
    private final RejectedExecutionHandler rejectHandler = new ThreadPoolExecutor.DiscardPolicy() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            super.rejectedExecution(runnable, executor);
            Log.w("ThreadPool", "Runnable cannot be executed by mMinThreadPool.");
        }
    };

    private final ExecutorService executor;

    private ThreadPoolUtil() {
        executor = Executors.newFixedThreadPool(MAX_POOL_SIZE);
    }

    public static ThreadPoolUtil getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ThreadPoolUtil();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        // A null runnable is ignored here instead of being passed to execute, which would throw
        // NullPointerException.
        if (runnable != null) {
            executor.execute(runnable);
        }
    }

}
