package com.hihonor.hwddmp.servicebus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the vendor data bus's native session layer. A listener gets a handle; the fds it
 * watches are kept per handle (0 success, -1 for an unknown handle or fd). sendDataNative() writes
 * the bytes to the fd (through /proc/self/fd) and answers the count written, or -1.
 */
public class DataBusSessionNative {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Set<Integer>> TRIGGERS = new ConcurrentHashMap<>();

    public static long createListenerNative(Object listener, Object config, int flags) {
        if (listener == null) {
            return 0;
        }
        long handle = NEXT_HANDLE.getAndIncrement();
        TRIGGERS.put(handle, ConcurrentHashMap.newKeySet());
        return handle;
    }

    public static int addTriggerNative(long handle, int fd, int events) {
        Set<Integer> fds = TRIGGERS.get(handle);
        return fds != null && fd >= 0 && fds.add(fd) ? 0 : -1;
    }

    public static int delTriggerNative(long handle, int fd) {
        Set<Integer> fds = TRIGGERS.get(handle);
        return fds != null && fds.remove(fd) ? 0 : -1;
    }

    public static long sendDataNative(int fd, byte[] data, int offset, long length, int flags) {
        try (FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd, true)) {
            out.write(data, offset, (int) length);
            return length;
        } catch (IOException | IndexOutOfBoundsException e) {
            return -1;
        }
    }
}
