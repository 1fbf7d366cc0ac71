/*
 * Runs work on a shared thread pool and delivers results on the Android main thread through a
 * Handler. UseCaseRunner calls runOnBackground to execute a use case and notifyResponse when it
 * reports success. A single instance is created lazily under a class lock.
 */
package app.usecase;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import log.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadPoolScheduler implements UseCaseScheduler {
    private static ThreadPoolScheduler instance;
    /**
     * Unbounded FIFO queue; tasks wait here once all core threads are busy.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final Handler mainHandler;
    private String debugTag;
    private ThreadPoolExecutor executor;

    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Between 2 and 4 core threads: with 8 CPUs, min(7, 4) = 4 and max(2, 4) = 4; with 2 CPUs,
     * min(1, 4) = 1, which is raised to 2.
     */
    private static final int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    /**
     * For example, 8 CPUs give 17 and 2 CPUs give 5.
     */
    private static final int maxPoolSize = cpuCount * 2 + 1;

    private ThreadPoolScheduler() {
        mainHandler = new Handler(Looper.getMainLooper());
        debugTag = "for findbugs should be delete";
        // Threads above the core count end after 30 seconds idle.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS, workQueue);
    }

    public static ThreadPoolScheduler getInstance() {
        synchronized (ThreadPoolScheduler.class) {
            if (instance == null) {
                instance = new ThreadPoolScheduler();
            }
            return instance;
        }
    }

    @Override
    public void runOnBackground(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public void notifyResponse(final Bundle bundle, final UseCase.UseCaseCallback callback) {
        // Deliver the result on the main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread because the Handler is bound to the main Looper.
                Logger.d("UseCaseThreadPoolScheduler", "notifyResponse " + debugTag, true);
                // A null callback is skipped, so the result is dropped.
                if (callback != null) {
                    callback.onSuccess(bundle);
                }
            }
        });
    }
}
