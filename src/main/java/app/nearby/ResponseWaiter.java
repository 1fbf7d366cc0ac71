/*
 * Lets a thread wait for a reply tied to one session id, while an owner flag records which thread
 * holds the waiter. tryAcquire and release guard that flag and the last state code under a private
 * lock. setReply stores the reply and opens a ConditionVariable that awaitReply blocks on for at
 * most the timeout. Nothing closes the condition again, so after one reply every later awaitReply
 * returns at once.
 */
package app.nearby;

import android.os.ConditionVariable;

/**
 * 响应等待器类
 */
class ResponseWaiter {
    // 锁对象
    private Object lock;

    // 会话ID
    private long sessionId;

    // 状态
    private int state;

    // 是否被锁定
    private boolean locked;

    // 持有者线程ID
    private long ownerThreadId;

    // 回复会话
    private SessionImpl reply;

    // 等待超时时间
    private int waitTimeout;

    // 条件变量
    private ConditionVariable ready;

    /**
     * The wait defaults to 20000 ms. The condition starts closed, so awaitReply blocks until
     * setReply or the timeout, and on timeout it returns the initial null reply.
     */
    public ResponseWaiter(long sessionId) {
        lock = new Object();
        state = 0;
        locked = false;
        ownerThreadId = 0;

        this.sessionId = sessionId;
        reply = null;
        waitTimeout = 20000;
        ready = new ConditionVariable(false);
    }

    public ResponseWaiter(long sessionId, int aTimeout) {
        lock = new Object();
        state = 0;
        locked = false;
        ownerThreadId = 0;

        this.sessionId = sessionId;
        reply = null;
        waitTimeout = aTimeout;
        ready = new ConditionVariable(false);
    }

    /**
     * 尝试获取锁
     *
     * @return 状态码
     */
    public int tryAcquire() {
        synchronized (lock) {
            // Re-entry by the holder returns the stored state without counting, so one release
            // frees the waiter however many times the holder acquired it. Another thread gets
            // 600029 at once instead of blocking.
            if (locked) {
                // 检查是否是同一线程
                if (Thread.currentThread().getId() == ownerThreadId) {
                    // 允许同一线程多次获取
                    return state;
                } else {
                    // 已被其他线程持有，返回错误码
                    return 600029;
                }
            }
            // The returned state is whatever the last release stored, or 0 before any release.
            locked = true;
            ownerThreadId = Thread.currentThread().getId();
            // 返回当前状态码
            return state;
        }
    }

    /**
     * 获取状态
     *
     * @return 状态
     */
    public int getState() {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * 等待回复
     *
     * @return 回复会话
     */
    public SessionImpl awaitReply() {
        // 使用条件变量等待，直到有数据到达或超时
        ready.block(waitTimeout);

        // 返回回复对象
        return reply;
    }

    /**
     * 释放锁
     *
     * @param aState 状态码
     */
    public void release(int aState) {
        // The caller is not checked against ownerThreadId; whichever thread calls this stores the
        // code and frees the waiter.
        synchronized (lock) {
            // 存储状态码
            state = aState;
            locked = false;
            ownerThreadId = 0;
        }
    }

    /**
     * 设置回复会话
     *
     * @param aReply 回复会话
     */
    public void setReply(SessionImpl aReply) {
        // 更新回复对象
        this.reply = aReply;

        // 通知等待线程数据已就绪
        ready.open();
    }
}
