/*
 * Runs tasks on a single, lazily created, fixed-size pool shared across the process. execute
 * creates the pool on first use or after release, then submits the task while holding threadLock.
 * release shuts the pool down and clears the field, so the next execute starts a new pool.
 */
package app.util2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import app.log.OneTouchLog;

public class ThreadPoolManager {
    private static final String TAG = "OneTouchThreadPoolManager";
    private static volatile ThreadPoolExecutor thumbnailThreadPool;
    private static ReentrantLock threadLock = new ReentrantLock();
    public static void execute(Runnable runnable) {
        if (runnable == null) {return;}

        // The unlocked check skips pool creation on the common path. The recheck under the lock ensures
        // concurrent callers create only one pool.
        if (thumbnailThreadPool == null || thumbnailThreadPool.isShutdown()) {
            int CPU_COUNT = Runtime.getRuntime().availableProcessors();
            // The pool size is the processor count; 2 is used only if that count reads 0.
            int corePoolSize = 2;
            if (CPU_COUNT != 0) {
                corePoolSize = CPU_COUNT;
            }
            OneTouchLog.info(TAG, "executeThumbnailThread corePoolSize = " + corePoolSize);
            threadLock.lock();
            try {
                if (thumbnailThreadPool == null || thumbnailThreadPool.isShutdown()) {
                    // Core and maximum sizes are equal and the queue is unbounded, so the pool
                    // never grows past corePoolSize and the 60s keep-alive does not affect core
                    // threads. DiscardPolicy therefore only drops, silently, tasks that are
                    // submitted after shutdown.
                    thumbnailThreadPool = new ThreadPoolExecutor(corePoolSize, corePoolSize,
                            60L, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new ThreadPoolExecutor.DiscardPolicy());
                }
            } catch (Exception e) {
                OneTouchLog.error(TAG, "thumbnailThreadPool isShutdown  exception");
            } finally {
                threadLock.unlock();
            }
        }
        threadLock.lock();
        try {
            if (thumbnailThreadPool == null || thumbnailThreadPool.isShutdown()) {
                // Released after the check above; the lock is held, so this call rebuilds and submits.
                execute(runnable);
                return;
            }
            thumbnailThreadPool.execute(runnable);
        } catch (Exception e) {
            OneTouchLog.error(TAG, "thumbnailThreadPool.execute exception");
        } finally {
            threadLock.unlock();
        }
    }

    private static void shutdownExecutor(ThreadPoolExecutor executor, ReentrantLock lock) {
        if (executor == null || executor.isShutdown()) return;
        lock.lock();
        try {
            if (!executor.isShutdown()) {
                // shutdownNow interrupts running tasks and drops the queued ones.
                executor.shutdownNow();
                OneTouchLog.info(TAG, "releaseThread():" + executor + " shut down");
            }
        } catch (Exception e) {
            OneTouchLog.error(TAG, "releaseThread error");
        } finally {
            lock.unlock();
        }
    }

    public static void release() {
        // threadLock is reentrant, so shutdownExecutor can lock it again while release holds it.
        // Clearing the field afterwards makes the next execute build a fresh pool.
        threadLock.lock();
        try {
            shutdownExecutor(thumbnailThreadPool, threadLock);
            thumbnailThreadPool = null;
        } finally {
            threadLock.unlock();
        }
    }
}
