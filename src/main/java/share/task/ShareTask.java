/*
 * Carries one share job: the target device, the payload, a cancel flag and a callback.
 */
package share.task;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;

public class ShareTask {
    private NearByDeviceEx device;
    private SendBean sendBean;
    /**
     * Set by ShareTaskManager once the task is in flight, so that runTask skips complete().
     */
    private boolean cancelled;
    private TaskCallback callback;

    public ShareTask(NearByDeviceEx device, SendBean sendBean, TaskCallback callback) {
        this.device = device;
        this.sendBean = sendBean;
        this.callback = callback;
    }

    /**
     * Does nothing when no callback was given.
     */
    public void complete() {
        if (callback != null) {
            callback.onTaskFinished(this);
        }
    }

    public NearByDeviceEx getDevice() {
        return device;
    }

    public SendBean getSendBean() {
        return sendBean;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
