/*
 * Wraps a native listener created through DataBusSessionNative and lets subclasses register socket
 * descriptors with it. startListener must run first: it builds two scheduled thread pools and
 * stores the native handle, which addTrigger and delTrigger then pass to the native side on each
 * call. setTrafficClass works on a raw descriptor number alone, setting its IP type-of-service
 * byte and reading it back.
 */
package channel;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.hihonor.hwddmp.servicebus.DataBusSessionNative;

import app.util.LogHelper;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ScheduledThreadPoolExecutor;

abstract class BaseListener {
    /**
     * Native listener handle; 0 means not started, and startListener treats any other value as
     * already running.
     */
    private long handle = 0;
    private ScheduledThreadPoolExecutor executor = null;
    private ScheduledThreadPoolExecutor timerExecutor = null;

    /**
     * Returns true only when the native call reports 0; negative descriptors are rejected without
     * a native call.
     */
    public boolean addTrigger(int fd, int events) {
        if (fd < 0) {
            return false;
        }
        return DataBusSessionNative.addTriggerNative(handle, fd, events) == 0;
    }

    public boolean delTrigger(int fd) {
        if (fd < 0) {
            return false;
        }
        return DataBusSessionNative.delTriggerNative(handle, fd) == 0;
    }

    public void setTrafficClass(int fd, int trafficClass) {
        if (fd < 0) {
            LogHelper.logError("BaseListener", "set traffic class failed: invalid param");
            return;
        }
        try {
            // Os socket calls take a FileDescriptor rather than an int, so the raw number is
            // wrapped by writing the private descriptor field reflectively.
            FileDescriptor descriptor = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("descriptor");
            field.setAccessible(true);
            field.set(descriptor, Integer.valueOf(fd));
            Class[] param = new Class[3];
            Os.setsockoptInt(descriptor, OsConstants.IPPROTO_IP, OsConstants.IP_TOS, trafficClass);
            Class<?> cls = Class.forName("android.system.Os");
            param[0] = FileDescriptor.class;
            param[1] = Integer.TYPE;
            param[2] = Integer.TYPE;
            // Reads the option back through a reflective call to Os.getsockoptInt so the new value
            // can be checked; a mismatch is only logged, and every caught failure is logged rather
            // than thrown.
            int value = ((Integer) cls.getMethod("getsockoptInt", param)
                    .invoke(null, descriptor, Integer.valueOf(OsConstants.IPPROTO_IP), Integer.valueOf(OsConstants.IP_TOS)))
                    .intValue();
            if (value != trafficClass) {
                LogHelper.logError("BaseListener", "set traffic class failed:  " + fd + value + " " + trafficClass);
            } else {
                LogHelper.info("BaseListener", "set traffic class successfully:  " + fd + " " + value);
            }
        } catch (ClassNotFoundException | NoSuchFieldException | SecurityException | IllegalArgumentException
                | IllegalAccessException | ErrnoException | NoSuchMethodException | InvocationTargetException e) {
            LogHelper.logError("BaseListener", "set traffic class error: " + e.getMessage());
        }
    }

    protected int startListener(int threadNumNormal, int threadNumTime) {
        if (threadNumNormal <= 0 || threadNumTime <= 0) {
            LogHelper.logError("BaseListener", "invalid param");
            return -1;
        }
        if (handle != 0) {
            LogHelper.info("BaseListener", "listener already started");
            return 0;
        }
        // Pools left over from a start that failed at the native step are kept, so a retry reuses
        // them.
        if (executor == null) {
            executor = new ScheduledThreadPoolExecutor(threadNumNormal);
        }
        if (timerExecutor == null) {
            timerExecutor = new ScheduledThreadPoolExecutor(threadNumTime);
        }
        // The native side receives this listener object; a returned handle of 0 leaves the
        // listener unstarted, so a later call can try again.
        handle = DataBusSessionNative.createListenerNative(this, null, 0);
        if (handle == 0) {
            LogHelper.logError("BaseListener", "create listener failed");
            return -1;
        }
        return 0;
    }
}
