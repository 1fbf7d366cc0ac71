/*
 * Keeps a process-wide FIFO queue of ShareTask jobs and runs them on a thread pool. offerShareTask
 * enqueues a task and shows a wait toast. dispatchNextTask polls the head into currentTask and
 * hands it to runTask, which waits one second and then completes it unless it was cancelled.
 * Cancelling by device address either flags the in-flight task or drops a queued one. The queue
 * and currentTask are guarded by the static lock, and each dispatch needs an outside call to
 * dispatchNextTask.
 */
package share.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.service.WidgetService;
import com.hihonor.android.instantshare.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.stream.Collectors;

import app.filetrans.FileCirculationManager;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ThreadPoolUtil;
import app.share.settings.SuperDeviceManager;

public class ShareTaskManager {
    private static volatile ShareTaskManager instance;

    private Queue<ShareTask> taskQueue = new LinkedList<>();
    /**
     * The task polled by dispatchNextTask and not yet finished or cancelled; it is no longer in
     * taskQueue.
     */
    private ShareTask currentTask;
    private static final Object lock = new Object();

    private Boolean switchChannelTips = false;

    private List<FileCirculationManager.FileCirculationTask> getMagicRingTasks() {
        return taskQueue
                .stream()
                .filter(ShareTaskManager::isMagicRingTask)
                .map(ShareTaskManager::asMagicRingTask)
                .collect(Collectors.toList());
    }

    /**
     * Double-checked locking on the class object; the volatile field keeps other threads from
     * seeing a partly built instance. This lock is separate from lock, which guards the queue.
     */
    public static ShareTaskManager getInstance() {
        if (instance == null) {
            synchronized (ShareTaskManager.class) {
                if (instance == null) {
                    instance = new ShareTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on a pool thread. During the one-second sleep, removeShareTaskBySummary can still
     * cancel the task. If the sleep is interrupted, the task is neither completed nor retried.
     */
    private void runTask(ShareTask task) {
        try {
            Thread.currentThread();
            Thread.sleep(1000);
            if ((task != null) && (!task.isCancelled())) {
                ElneDorLog.logInfo("ShareTaskManager", "task execute:" + task);
                task.complete();
            }
            ElneDorLog.logInfo("ShareTaskManager", "dispatchShareTask end");
        } catch (InterruptedException e) {
            ElneDorLog.logError("ShareTaskManager", "dispatchShareTask InterruptedException");
        } finally {
            // Clears currentTask only if it still refers to this task, because a cancel may
            // already have nulled it or a later dispatch may have replaced it.
            synchronized (lock) {
                if (currentTask == task) {
                    currentTask = null;
                }
            }
        }
    }

    private static boolean isMagicRingTask(ShareTask task) {
        return task instanceof FileCirculationManager.FileCirculationTask;
    }

    private static FileCirculationManager.FileCirculationTask asMagicRingTask(ShareTask task) {
        return (FileCirculationManager.FileCirculationTask) task;
    }

    /**
     * Inflates a custom layout so the message can wrap across lines. Returns without showing
     * anything if the layout lacks toast_message.
     */
    private static void showWaitToast(Context context) {
        // Create the custom view of the toast
        View toastView = LayoutInflater.from(context).inflate(R.layout.toast_custom, null);

        // Set the text of the toast view
        TextView textView = toastView.findViewById(R.id.toast_message);
        if (textView == null) {
            return;
        }
        textView.setText(context.getString(R.string.wait_toast_str));
        textView.setSingleLine(false);
        textView.setEllipsize(null);

        // Create the toast with the custom view
        Toast toast = new Toast(context);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);

        // Show the toast
        toast.show();
    }

    public void dispatchNextTask() {
        synchronized (lock) {
            ElneDorLog.logInfo("ShareTaskManager", "dispatchShareTask start");
            if (taskQueue == null || taskQueue.isEmpty()) {
                ElneDorLog.logInfo("ShareTaskManager", "dispatchShareTask,taskQueue is empty");
                return;
            }
            // Sets currentTask before the hand-off, so a cancel that arrives before runTask starts
            // still finds the task. A second call while a task is running starts another task in
            // parallel.
            ShareTask task = currentTask = taskQueue.poll();
            ThreadPoolUtil.getInstance().execute(() -> runTask(task));
        }
    }

    public boolean isTaskQueueEmpty() {
        synchronized (lock) {
            List<FileCirculationManager.FileCirculationTask> magicRingTasks = getMagicRingTasks();
            // Counts only FileCirculationTask entries, so a queue holding only plain ShareTask
            // objects reports empty here while isShareBusy reports busy.
            return null == magicRingTasks || magicRingTasks.isEmpty();
        }

    }

    public boolean isShareBusy() {
        boolean isMagicRingTaskBusy = !SuperDeviceManager.getInstance()
                .isLocalDeviceIdle("DccFileCirculation");
        boolean isNearbyBusy = WidgetService.isSending;
        boolean hasQueuedTask;
        synchronized (lock) {
            hasQueuedTask = !taskQueue.isEmpty();
        }

        ElneDorLog.logInfo("ShareTaskManager", "isShareBusy" + ",isMagicRingTaskBusy:"
                + isMagicRingTaskBusy + ",isNearbyBusy:" + isNearbyBusy);
        // Busy if anything is queued, if the local device is not idle for DccFileCirculation, or
        // if WidgetService reports sending; currentTask is not considered.
        return hasQueuedTask || isMagicRingTaskBusy || isNearbyBusy;
    }

    public Boolean getSwitchChannelTips() {
        return switchChannelTips;
    }

    public void offerShareTask(ShareTask task, Context context) {
        synchronized (lock) {
            boolean result = taskQueue.offer(task);
            if (context != null) {
                // A Toast must be shown on a thread with a Looper, so it is posted to the main
                // thread. With a null context the task is enqueued without a toast.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> showWaitToast(context));
            }
            ElneDorLog.logInfo("ShareTaskManager", "offerShareTask" + ",result:" + result);
        }
    }

    public void removeAllShareTask() {
        ElneDorLog.logInfo("ShareTaskManager", "removeAllShareTask");
        synchronized (lock) {
            // Clears only queued tasks; the task in currentTask keeps running and is not
            // cancelled.
            if (taskQueue == null || taskQueue.isEmpty()) {
                return;
            }
            taskQueue.clear();
        }
    }

    public void removeShareTask(ShareTask task) {
        ElneDorLog.logInfo("ShareTaskManager", "removeShareTask");
        synchronized (lock) {
            // Removes the first element equal to task, and does nothing when it is absent. The
            // in-flight task is not affected.
            taskQueue.remove(task);
        }
    }

    /**
     * Matches devSummary against each device's address and returns true after the first match, so
     * further queued tasks for the same address remain.
     */
    public boolean removeShareTaskBySummary(String devSummary) {
        if (taskQueue == null) {
            return false;
        }

        ElneDorLog.logInfo("ShareTaskManager", "removeShareTaskBySummary start");
        if (TextUtils.isEmpty(devSummary)) {
            ElneDorLog.logError("ShareTaskManager", "removeShareTaskBySummary,devSummary is empty");
            return false;
        }

        synchronized (lock) {
            // The in-flight task is checked first. Flagging it cancelled makes runTask skip
            // complete(), and nulling currentTask leaves runTask's finally block nothing to clear.
            if (currentTask != null) {
                NearByDeviceEx device = currentTask.getDevice();
                if (device != null && devSummary.equals(device.getAddress())) {
                    currentTask.setCancelled(true);
                    currentTask = null;
                    ElneDorLog.logWarn("ShareTaskManager", "task already removed from taskQueue, cancelled in pending");
                    return true;
                }
            }

            Iterator<ShareTask> iterator = taskQueue.iterator();
            while (iterator.hasNext()) {
                ShareTask next = iterator.next();
                NearByDeviceEx nearby = next.getDevice();
                if (nearby != null && devSummary.equals(nearby.getAddress())) {
                    ElneDorLog.logInfo("ShareTaskManager", "find it,removeShareTaskBySummary done");
                    iterator.remove();
                    return true;
                }
            }
        }
        ElneDorLog.logInfo("ShareTaskManager", "not find it,removeShareTaskBySummary end");
        return false;
    }

    public void setSwitchChannelTips(Boolean bShow) {
        ElneDorLog.logInfo("ShareTaskManager", "[SwitchChannelTipsTag] setShowingSwitchChannelTips: " + bShow);
        switchChannelTips = bShow;
    }
}
