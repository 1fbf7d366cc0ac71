/*
 * Tracks the on-screen state of file transfers in both directions as a process-wide singleton
 * built from the application context. On the sending side, addToSendingList resolves the target
 * device on a worker thread and, one second later on the main thread, appends it to sendingQueue.
 * Each send callback then posts a main-thread task that updates the float window and capsule and
 * calls removeDeviceFromQueue, which either promotes the next device to currentDevice or ends the
 * scene. On the receiving side, onReceiveStart and onReceiveRename record the saved-file paths of
 * each session in sessionFileMap, and the progress, finish, fail and cancel callbacks read that
 * map to show results and then drop the entry. sessionLock guards sessionFileMap, queueLock guards
 * sendingQueue, and sendResultOk together with readyToFinish folds each device's outcome into the
 * final scene.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.MemoryMonitor;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.hnsync.FileInfo;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.devicemanager.Device;

import app.capsule.CapsuleManager;
import app.filetrans.DataMasker;
import app.filetrans.FileCirculationManager;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.SessionIdUtil;
import app.elnedor.utils.ThumbNailUtils;
import app.elnedor.utils.VibratorUtil;
import app.share.settings.SuperDeviceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCirculationViewManager {
    private static final String TAG = "FileCirculationViewManager";
    /**
     * Outcome of the latest device event. The public callbacks set it before posting their
     * main-thread task, and each task then ANDs it into readyToFinish.
     */
    private boolean sendResultOk;
    /**
     * Every sending-side status, progress, device and result update goes to this window manager,
     * obtained once in the constructor.
     */
    private FloatWindowManager fileTransferManager;
    /**
     * Created lazily by getInstance and stays null until a call passes a non-null Context.
     */
    private static FileCirculationViewManager instance;
    private Context context;
    /**
     * The device at the head of sendingQueue. addToQueue sets it when the queue was empty, and
     * removeDeviceFromQueue moves it on when the head is removed. The busy, cancelled, finished
     * and progress tasks act on this field, not on a device passed to them.
     */
    private NearByDeviceEx currentDevice;
    /**
     * Maps an outgoing session id to its device. addToQueue fills it, and only onSendFailed reads
     * it, removing the entry it uses.
     */
    private final ConcurrentHashMap<String, NearByDeviceEx> sendingDevices =
            new ConcurrentHashMap<>();
    /**
     * Byte count at the last speed sample. onSendStart resets it to 0, and onSendProgressTask
     * moves it forward.
     */
    private long sentBytes;
    /**
     * elapsedRealtime of the last speed sample, in milliseconds. It is the denominator base for
     * the speed in onSendProgressTask.
     */
    private long lastProgressTime;
    /**
     * Static lock held around every read and write of sessionFileMap.
     */
    private static final Object sessionLock = new Object();
    /**
     * Maps an incoming session id to absolute paths of the files saved for it. A present,
     * non-empty array marks a session whose end screen has not been shown yet, and the finish,
     * fail and cancel paths each test for exactly that.
     */
    private final Map<String, String[]> sessionFileMap = new HashMap<>();
    private PreviewSessionManager sessionManager;
    private PreviewSessionManager.ShareProgressListener receiverListener = new ReceiverListener();
    private IInstantshareWidgetService widgetService = new ShareWidgetStub();
    /**
     * FIFO of devices being sent to, with the head being currentDevice. Additions, removals and
     * lookups hold queueLock.
     */
    private LinkedList<NearByDeviceEx> sendingQueue = new LinkedList<>();
    /**
     * AND of every device's sendResultOk since the batch started. dispatchSceneFinish uses it to
     * pick the failed or done path and then resets it to true for the next batch.
     */
    private boolean readyToFinish;
    /**
     * taskStatus moves from INIT to WORKING when a device enters an empty queue, and to FINISHED
     * when the queue drains. removeDeviceFromQueue branches on these values when it finds the
     * queue already empty.
     */
    private static final int STATUS_INIT = -1;
    private static final int STATUS_WORKING = 0;
    private static final int STATUS_FINISHED = 1;
    private int taskStatus;
    /**
     * Relative paths already in the save directory plus the names handed out by onReceiveRename in
     * the current batch. A port value of 1 rebuilds it, and onReceiveFinished clears it.
     */
    private Set<String> renamedFileNames = null;
    private ConcurrentHashMap<String, NearByDeviceEx> receivingDevices =
            new ConcurrentHashMap<>();

    private final Object queueLock = new Object();

    /**
     * Registered with PreviewSessionManager in the constructor and again in onReceiveStart. Accept
     * and reject do nothing here, and only cancel tears the session down.
     */
    private class ReceiverListener implements PreviewSessionManager.ShareProgressListener {
        @Override
        public void onAccept(String sessionId) {
        }

        @Override
        public void onReject(String sessionId) {
        }

        /**
         * Cancels the session with FileCirculationManager, then shows the end screen with 0
         * successes and every recorded path counted as not received, for example 0 and 4 for a
         * four-file session.
         */
        @Override
        public void onCancel(String sessionId) {
            ElneDorLog.detailLog(TAG, "ReceiverNotification onCancel ");
            if (sessionId == null) {
                return;
            }
            SessionIdUtil.removeSession(sessionId);
            ElneDorLog.detailLog(TAG, "ReceiverNotification onCancel add FileTransWrapper interface ");
            FileCirculationManager.getInstance().cancelSend(sessionId);
            // 判断会话Id是否存在文件列表中
            synchronized (sessionLock) {
                // The entry is removed right after the end screen is shown, so a repeated cancel
                // for the same session finds nothing and shows no second end screen.
                if (sessionFileMap.containsKey(sessionId)
                        && sessionFileMap.get(sessionId) != null && sessionFileMap.get(sessionId).length != 0) {
                    sessionManager.showCirculationEnd(sessionId, 0,
                            sessionFileMap.get(sessionId).length, 0);
                    sessionFileMap.remove(sessionId);
                }
            }
            // With a known sender device, the capsule moves to status 2004. Without one, the
            // capsule tied to the session id is removed instead, so no capsule is left showing
            // progress.
            if (CapsuleManager.isCapsuleSupported()) {
                NearByDeviceEx deviceEx = receivingDevices.get(sessionId);
                if (deviceEx != null && deviceEx.getNearbyDevice() != null) {
                    ElneDorLog.detailLog(TAG, "[MagicRingTag] onReceiverCancel.");
                    CapsuleManager.getInstance().updateCapsuleByStatus(
                            ElneDorApplication.a(), 2004,
                            deviceEx.getNearbyDevice(), false);
                } else {
                    ElneDorLog.logWarn(TAG, "[MagicRingTag] onReceiverCancel: deviceEx is null.");
                    CapsuleManager.getInstance().removeCapsuleBySessionId(sessionId);
                }
            }
            // Runs whether or not capsules are supported, so the device entry is dropped in every
            // cancel that gets past the null check.
            receivingDevices.remove(sessionId);
        }
    }

    /**
     * Registered with CapsuleManager in the constructor. It lets the capsule map a device tag back
     * to a queued device by matching the tag against getSummary of the nearby device.
     */
    private CapsuleManager.FileDeviceProvider magicRingListener
            = new CapsuleManager.FileDeviceProvider() {
        @Override
        public NearByDeviceEx findDevice(String deviceTag) {
            if (TextUtils.isEmpty(deviceTag)) {
                return null;
            }
            synchronized (queueLock) {
                for (NearByDeviceEx nearByDeviceEx : sendingQueue) {
                    if (nearByDeviceEx != null && nearByDeviceEx.getNearbyDevice() != null
                            && !TextUtils.isEmpty(nearByDeviceEx.getNearbyDevice().getSummary())
                            && deviceTag.equals(nearByDeviceEx.getNearbyDevice().getSummary())) {
                        return nearByDeviceEx;
                    }
                }
            }

            ElneDorLog.logWarn(TAG, "[MagicRingTag] getNearbyDeviceExById: deviceEx is null.");
            return null;
        }

        @Override
        public void removeDevice(String deviceTag) {
            if (TextUtils.isEmpty(deviceTag)) {
                return;
            }
            NearByDeviceEx deviceEx = null;
            synchronized (queueLock) {
                for (NearByDeviceEx nearByDeviceEx : sendingQueue) {
                    if (nearByDeviceEx != null && nearByDeviceEx.getNearbyDevice() != null
                            && !TextUtils.isEmpty(nearByDeviceEx.getNearbyDevice().getSummary())
                            && deviceTag.equals(nearByDeviceEx.getNearbyDevice().getSummary())) {
                        deviceEx = nearByDeviceEx;
                        break;
                    }
                }
            }
            // The UI-side cancel and the transfer cancel by device address both happen only when a
            // queued device matched; otherwise this method only logs.
            if (deviceEx != null) {
                ElneDorLog.logInfo(TAG, "[MagicRingTag]onCancelCurrentCirculation: "
                        + CommTransUtils.maskName(deviceEx.getDeviceName()));
                onSenderCancel(deviceEx);
                FileCirculationManager.getInstance().cancelSend(deviceEx.getAddress());
            } else {
                ElneDorLog.logWarn(TAG, "[MagicRingTag]onCancelCurrentCirculation: deviceEx is null.");
            }
        }
    };

    /**
     * Called with queueLock held, once the queue has drained. If any device in the batch reported
     * a failure, readyToFinish is false and only the failed refresh is posted. Otherwise the done
     * refresh is posted, and the small window is removed one second later.
     */
    private void dispatchSceneFinish() {
        if (!readyToFinish) {
            ElneDorLog.logInfo(TAG, "Handle failed scene.");
            new Handler(Looper.getMainLooper()).post(FileCirculationViewManager.this::refreshSendingFailed);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(FileCirculationViewManager.this::showSendFailedPage, 1000L);
            new Handler(Looper.getMainLooper()).post(() -> this.refreshSendingDone(
            ));
        }
        // Both fields are set straight away, before the posted tasks run, so a device added
        // meanwhile starts from a clean state. Example: device A succeeds (true && true gives
        // true), then device B fails (true && false gives false), so the failed branch is chosen.
        taskStatus = STATUS_FINISHED;
        readyToFinish = true;
    }

    /**
     * Wires the receive listener, the widget stub and, when capsules are supported, the device
     * provider into their managers.
     */
    private FileCirculationViewManager(Context context) {
        ElneDorLog.detailLog(TAG, "FileCirculationViewManager init ");
        this.context = context;
        this.sentBytes = 0;
        this.lastProgressTime = 0;
        // Starting at true means the first AND reflects only the device results.
        this.readyToFinish = true;
        this.taskStatus = STATUS_INIT;
        sessionManager = PreviewSessionManager.getInstance(context);
        sessionManager.setProgressListener(receiverListener);
        fileTransferManager = FloatWindowManager.getInstance();
        fileTransferManager.setWidgetService(widgetService, true);
        if (CapsuleManager.isCapsuleSupported()) {
            CapsuleManager.getInstance().setFileDeviceProvider(magicRingListener);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. The application context
     * is stored rather than the caller's context. A null context on the first call returns null
     * and leaves the singleton unset.
     */
    public static synchronized FileCirculationViewManager getInstance(Context context) {
        if (instance == null) {
            if (context != null) {
                instance = new FileCirculationViewManager(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Adds a numbered suffix before the extension and counts up from 1 until the candidate is
     * absent from existingNames, so the result is never already in the set. Example: "a.jpg" with
     * "a(1).jpg" taken tries "a(1).jpg" and then returns "a(2).jpg".
     */
    private String makeUniqueName(String name, Set<String> existingNames) {
        String baseName;
        String extension = "";
        int lastDot = name.lastIndexOf('.');
        // Requiring an index above 0 keeps a leading-dot name such as ".nomedia" whole, so it
        // becomes ".nomedia(1)".
        if (lastDot > 0) {
            baseName = name.substring(0, lastDot);
            extension = name.substring(lastDot);
        } else {
            baseName = name;
        }
        int suffix = 1;
        String result;
        do {
            result = baseName + "(" + suffix + ")" + extension;
            suffix++;
        } while (existingNames.contains(result));
        return result;
    }

    /**
     * Resolves relativeName against the normalized absolute base and accepts it only if the result
     * lies strictly below the base. For example, "../x" normalizes outside the base, "." equals
     * the base, and an absolute name resolves to itself, so all three return false. A null base,
     * an empty name or bad path syntax also return false.
     */
    private static boolean isInsideDir(String baseDir, String relativeName) {
        if (baseDir == null || TextUtils.isEmpty(relativeName)) {
            return false;
        }
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = base.resolve(relativeName).normalize();
            // The equals test rejects names that collapse to the directory itself, such as
            // "sub/..".
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Walks currentDir depth first and collects only regular files, as paths relative to rootDir.
     * Directories are descended into but not listed themselves. A missing, non-directory or
     * unlistable currentDir yields an empty set. Example: root /s containing /s/d/a.txt gives
     * "d/a.txt".
     */
    public static Set<String> listRelativeFilePaths(File rootDir, File currentDir) {
        Set<String> files = new HashSet<>();
        if (!currentDir.exists() || !currentDir.isDirectory()) {
            return files;
        }
        File[] children = currentDir.listFiles();
        if (children == null) {
            return files;
        }
        for (File child : children) {
            if (Files.isRegularFile(child.toPath()) || child.isDirectory()) {
                // Separators are turned into "/" so the entries match the "/"-joined names
                // compared against them in onReceiveRename.
                String relativePath =
                        rootDir.toPath().relativize(child.toPath()).toString().replace(File.separator, "/");
                if (child.isDirectory()) {
                    files.addAll(listRelativeFilePaths(rootDir, child));
                } else {
                    files.add(relativePath);
                }
            }
        }
        return files;
    }

    /**
     * Marks the sending task finished with the second flag false, which is the only difference
     * from refreshSendingFailed.
     */
    private void refreshSendingDone() {
        fileTransferManager.updateTaskFinished(true, false, true);
    }

    /**
     * Same call as refreshSendingDone but with the second flag true, posted when any device in the
     * batch failed.
     */
    private void refreshSendingFailed() {
        fileTransferManager.updateTaskFinished(true, true, true);
    }

    private void showSendFailedPage() {
        fileTransferManager.removeMagicRingSmallWindow(context);
    }

    /**
     * Runs on the main thread one second after onReceiverBusy. It gives currentDevice status 109
     * with value -2013 and a failed result, folds the false sendResultOk into readyToFinish, and
     * advances the queue.
     */
    private void onReceiverBusyTimeout() {
        fileTransferManager.updateStatus(currentDevice,
                109, -2013);
        currentDevice.setStatus(109, -2013);
        fileTransferManager.updateDeviceSendingResult(currentDevice, 109,
                false);
        readyToFinish = readyToFinish && sendResultOk;
        removeDeviceFromQueue(currentDevice);
    }

    /**
     * Main-thread half of onReceiverCancel. It records status 110 with value 1008 and a failed
     * result for currentDevice.
     */
    private void onReceiverCancelled() {
        fileTransferManager.updateStatus(currentDevice,
                110, 1008);
        currentDevice.setStatus(110,
                1008);
        fileTransferManager.updateDeviceSendingResult(currentDevice,
                110, false);
        readyToFinish = readyToFinish && sendResultOk;
        // Capsules are updated only for business type 0, before the queue moves currentDevice on to
        // the next device.
        if (CapsuleManager.isCapsuleSupported()) {
            if (currentDevice != null && currentDevice.getNearbyDevice() != null
                    && currentDevice.getBusinessType() == 0) {
                CapsuleManager.getInstance().updateCapsuleByStatus(ElneDorApplication.a(),
                        1008, currentDevice.getNearbyDevice(),
                        false);
            }
        }
        removeDeviceFromQueue(currentDevice);
    }

    /**
     * Acts on the device found by session id, not on currentDevice, so a device that is not at the
     * head is taken out of the middle of the queue. The capsule call uses deviceEx, so running it
     * after the queue has moved on still targets the failed device.
     */
    private void onSendFailedTask(NearByDeviceEx deviceEx) {
        fileTransferManager.updateStatus(deviceEx, 106,
                -2013);
        deviceEx.setStatus(106, -2013);
        fileTransferManager.updateDeviceSendingResult(deviceEx, 106, false);
        readyToFinish = readyToFinish && sendResultOk;
        removeDeviceFromQueue(deviceEx);
        // Business type 0 marks a send not started from share, as set in addToSendingList, and
        // only that type gets capsule updates here and in the other send tasks.
        if (CapsuleManager.isCapsuleSupported()) {
            if (deviceEx.getNearbyDevice() != null
                    && deviceEx.getBusinessType() == 0) {
                CapsuleManager.getInstance().showCapsuleForWhile(ElneDorApplication.a(),
                        CapsuleManager.CapsuleStatus.SENDER_OTHER_FAILED, deviceEx.getNearbyDevice(),
                        false);
            }
        }
    }

    /**
     * Main-thread half of onSendFinished. It records status 107 with value 0 and a successful
     * result for currentDevice, shows the success capsule, and then advances the queue.
     */
    private void onSendFinishedTask() {
        fileTransferManager.updateStatus(currentDevice, 107, 0);
        currentDevice.setStatus(107, 0);
        fileTransferManager.updateDeviceSendingResult(currentDevice, 107,
                true);
        ElneDorLog.detailLog(TAG, "Device need change,lastRes = ", sendResultOk);
        readyToFinish = readyToFinish && sendResultOk;
        if (CapsuleManager.isCapsuleSupported()) {
            if (currentDevice != null && currentDevice.getNearbyDevice() != null
                    && currentDevice.getBusinessType() == 0) {
                CapsuleManager.getInstance().showSendSuccessCapsule(ElneDorApplication.a(),
                        currentDevice.getNearbyDevice(), false);
            }
        }
        removeDeviceFromQueue(currentDevice);
    }

    private void onSendProgressTask(long current, long total) {
        // Multiplies before dividing so that small ratios do not truncate to 0. Example: 50 of 200
        // bytes gives 100 * 50 / 200 = 25.
        int progress = (int) (100 * current / total);
        long curTime = SystemClock.elapsedRealtime();
        fileTransferManager.updateStatus(currentDevice, 1,
                progress);
        if (CapsuleManager.isCapsuleSupported()) {
            if (currentDevice != null && currentDevice.getNearbyDevice() != null
                    && currentDevice.getBusinessType() == 0) {
                CapsuleManager.getInstance().setProgressValue(progress, false);
                CapsuleManager.getInstance().showCapsuleNotification(ElneDorApplication.a(),
                        CapsuleManager.CapsuleStatus.SENDER_SENDING, currentDevice.getNearbyDevice(), false);
            }
        }
        // When no time has passed since the last sample, the method returns before the speed
        // division, which also leaves the sentBytes and lastProgressTime baseline unchanged.
        long timePassed = curTime - lastProgressTime;
        if (timePassed <= 0) {
            return;
        }
        // Bytes per second from the byte delta over elapsed milliseconds. Example: 2,000,000 new
        // bytes in 500 ms gives 1000 * 2,000,000 / 500 = 4,000,000.
        int speed = (int) (1000 * (current - sentBytes) / timePassed);
        fileTransferManager.updateStatus(currentDevice, 9, speed);
        sentBytes = current;
        lastProgressTime = curTime;
    }

    /**
     * Main-thread half of onSendStart. It pushes the file count and total size to the window.
     */
    private void notifySendStart(int fileNums, long fileSizes) {
        ElneDorLog.detailLog(TAG,
                "onSendStart fileNum: " + fileNums + " fileSize: " + fileSizes);
        fileTransferManager.updateProgress(fileNums, fileSizes, true);
    }

    /**
     * A user cancel counts as a good result for the batch: sendResultOk is forced true, and the
     * device gets status 105 with value 1007 and a successful result, so cancelling alone does not
     * steer dispatchSceneFinish to the failed path.
     */
    private void onSenderCancelTask(NearByDeviceEx deviceEx) {
        sendResultOk = true;
        fileTransferManager.updateStatus(deviceEx, 105,
                1007);
        deviceEx.setStatus(105, 1007);
        FloatWindowManager.getInstance().updateDeviceSendingResult(deviceEx,
                105, true);
        readyToFinish = readyToFinish && sendResultOk;
        if (CapsuleManager.isCapsuleSupported()) {
            if (deviceEx.getNearbyDevice() != null && deviceEx.getBusinessType() == 0) {
                CapsuleManager.getInstance().updateCapsuleByStatus(ElneDorApplication.a(),
                        1007, deviceEx.getNearbyDevice(),
                        false);
            }
        }
        removeDeviceFromQueue(deviceEx);
    }

    /**
     * Posted one second after the head is removed, so the window switches to the new currentDevice
     * after the previous device's result update.
     */
    private void updateFirstDevice() {
        ElneDorLog.logInfo(TAG, "removeDevice update device " + currentDevice.getBtName());
        FloatWindowManager.getInstance().updateDevice(currentDevice);
    }

    /**
     * Removes a device in one of three ways. On an already empty queue, a WORKING status ends the
     * scene, a FINISHED status only resets readyToFinish, and INIT only logs. Removing the head
     * either ends the scene or promotes the next device. Removing any other device leaves
     * currentDevice alone. Example: with [A, B, C], removing B gives [A, C] with A still current,
     * and removing A then makes C current.
     */
    private void removeDeviceFromQueue(NearByDeviceEx device) {
        NearByDeviceEx firstDevice;
        ElneDorLog.detailLog(TAG, "removeDevice " + device.getBtName());
        synchronized (queueLock) {
            // This case is reached when a result arrives for a device that is no longer queued,
            // for example a cancel followed by a failure callback.
            if (sendingQueue.isEmpty()) {
                ElneDorLog.logWarn(TAG, "DeviceList is empty, TaskStatus = " + taskStatus);
                if (taskStatus == STATUS_WORKING) {
                    dispatchSceneFinish();
                } else if (taskStatus == STATUS_FINISHED) {
                    readyToFinish = true;
                } else {
                    ElneDorLog.logWarn(TAG, "TaskStatus is STATUS_INIT");
                }
                return;
            }
            ElneDorLog.logInfo(TAG, "Remove device sending device list size: " + sendingQueue.size());
            firstDevice = sendingQueue.getFirst();
            // Matching uses NearByDeviceEx.equals, so the head counts as removed when it is equal
            // to the device, not only when it is the same object.
            if (firstDevice.equals(device)) {
                ElneDorLog.detailLog(TAG, "Remove first device.");
                sendingQueue.removeFirst();
                if (sendingQueue.isEmpty()) {
                    ElneDorLog.detailLog(TAG, "sending device list is empty");
                    dispatchSceneFinish();
                } else {
                    ElneDorLog.logInfo(TAG, "sending device list size :" + sendingQueue.size());
                    currentDevice = sendingQueue.getFirst();
                    ElneDorLog.logInfo(TAG, "Update device name: " + currentDevice.getBtName());
                    new Handler(Looper.getMainLooper()).postDelayed(this::updateFirstDevice, 1000);
                }
            } else {
                // LinkedList.remove drops only the first equal element and leaves the queue as it
                // was when nothing matches.
                sendingQueue.remove(device);
            }
        }
    }

    /**
     * True while any outgoing device is queued or any incoming session still has a sender device
     * recorded.
     */
    public boolean hasPendingDevices() {
        return !sendingQueue.isEmpty() || !receivingDevices.isEmpty();
    }

    /**
     * Acts only on a session with a non-empty path list. It vibrates, shows 0 successes with every
     * path counted as failed, and updates or removes the capsule. A session without paths is left
     * untouched, including its receivingDevices entry.
     */
    public void onReceiveFailed(String sessionId) {
        ElneDorLog.detailLog(TAG, "onReceiveFailed ");
        synchronized (sessionLock) {
            if (sessionFileMap.containsKey(sessionId) && sessionFileMap.get(sessionId) != null
                    && sessionFileMap.get(sessionId).length != 0) {
                VibratorUtil.vibrateFail(context);
                sessionManager.showCirculationEnd(sessionId, 0, sessionFileMap.get(sessionId).length, 0);
                sessionFileMap.remove(sessionId);

                if (CapsuleManager.isCapsuleSupported()) {
                    NearByDeviceEx deviceEx = receivingDevices.get(sessionId);
                    if (deviceEx != null && deviceEx.getNearbyDevice() != null) {
                        // 各种异常统一展示失败胶囊，不区分什么异常
                        CapsuleManager.getInstance().showCapsuleForWhile(ElneDorApplication.a(),
                                CapsuleManager.CapsuleStatus.RECEIVER_OTHER_FAILED,
                                deviceEx.getNearbyDevice(), false);
                    } else {
                        ElneDorLog.logWarn(TAG, "onReceiveFailed: deviceEx is null.");
                        CapsuleManager.getInstance().removeCapsuleBySessionId(sessionId);
                    }
                }
                receivingDevices.remove(sessionId);
            }
        }
    }

    /**
     * Vibrates on every call. When paths are recorded, it asks the media scanner to index them,
     * hands them to the capsule, and reports the successes and the remaining paths as failed.
     * Example: 5 paths with successNum 3 shows 3 and 2.
     */
    public void onReceiveFinished(String sessionId, int successNum, int errorReason) {
        ElneDorLog.detailLog(TAG, "onReceiveFinished ");
        synchronized (sessionLock) {
            VibratorUtil.vibrateSuccessMedium(context);
            if (sessionFileMap.containsKey(sessionId) && sessionFileMap.get(sessionId) != null
                    && sessionFileMap.get(sessionId).length != 0) {
                ElneDorLog.detailLog(TAG,
                        "onReceiveFinished map size:" + sessionFileMap.get(sessionId).length);
                // MediaScannerConnection.scanFile makes the saved files visible to media queries;
                // the null arguments leave MIME types to detection and request no completion
                // callback.
                MediaScannerConnection.scanFile(context, sessionFileMap.get(sessionId), null, null);
                NearByDeviceEx deviceEx = receivingDevices.get(sessionId);
                if (deviceEx != null && CapsuleManager.isCapsuleSupported()) {
                    CapsuleManager.getInstance().setReceiveFilePathList(
                            sessionFileMap.get(sessionId));
                }
                receivingDevices.remove(sessionId);
                sessionManager.showCirculationEnd(sessionId, successNum,
                        sessionFileMap.get(sessionId).length - successNum, errorReason);
                sessionFileMap.remove(sessionId);
            } else {
                // Without recorded paths, the success count is passed as the third argument with 0
                // as the second, which swaps them relative to the branch above.
                sessionManager.showCirculationEnd(sessionId, 0, successNum, errorReason);
                sessionFileMap.remove(sessionId);
            }
            // Clearing the batch's name set means the next batch starts from a fresh directory
            // snapshot, which a port value of 1 in onReceiveRename builds.
            renamedFileNames.clear();
        }
    }

    /**
     * Marks the share as busy for the lifecycle and memory monitors, then passes the percentage
     * (for example 30 of 120 gives 25) to the throttled preview and, when the sender is known, to
     * the capsule.
     */
    public void onReceiveProgress(String sessionId, long current, long total) {
        ElneDorLog.detailLog(TAG, "onReceiveProgress ");
        ShareLifeManager.getInstance().setMagicRingSharing();
        MemoryMonitor.getInstance().markMagicRingBusy();
        int progress = (int) (current * 100 / total);
        sessionManager.throttleShowProgress(sessionId, progress);
        NearByDeviceEx deviceEx = receivingDevices.get(sessionId);
        if (deviceEx != null && CapsuleManager.isCapsuleSupported()) {
            CapsuleManager.getInstance().setProgressValue(progress, false);
            CapsuleManager.getInstance().showCapsuleNotification(ElneDorApplication.a(),
                    CapsuleManager.CapsuleStatus.RECEIVER_RECEIVING, deviceEx.getNearbyDevice(), false);
        }
    }

    /**
     * Picks unique save names for incoming files and writes them into the caller's
     * renamedNameList. A port value of 1 starts a batch: it resets the session's path list and
     * snapshots the save directory. A name outside the save directory adds nothing, so
     * renamedNameList ends up shorter than originalNameList by the number of skipped names.
     */
    public void onReceiveRename(String sessionId, List<String> originalNameList,
                                List<String> renamedNameList, int port) {
        long startTime = System.currentTimeMillis();
        if (port == 1) {
            synchronized (sessionLock) {
                // create new sessionId file list map
                sessionFileMap.put(sessionId, new String[0]);
            }
            File rootDir = new File(ShareUtils.getFileSavedDir());
            // The snapshot holds relative paths, so a clash is detected even for names inside
            // subdirectories.
            renamedFileNames = new HashSet<>(listRelativeFilePaths(rootDir, rootDir));
        }

        List<String> renamedResults = new ArrayList<>();
        for (int i = 0; i < originalNameList.size(); i++) {
            String origName = originalNameList.get(i);
            if (!isInsideDir(ShareUtils.getFileSavedDir(), origName)) {
                ElneDorLog.logWarn(TAG, "onReceiveRename skip invalid file name");
                continue;
            }
            String renamed = origName;
            // makeUniqueName already loops until the name is free, so this loop runs its body at
            // most once. Example: with "a.jpg" on disk, two incoming "a.jpg" names become
            // "a(1).jpg" and then "a(2).jpg", because each result is added to the set.
            while (renamedFileNames.contains(renamed)) {
                renamed = makeUniqueName(renamed, renamedFileNames);
            }
            renamedResults.add(renamed);
            renamedFileNames.add(renamed);
            renamedNameList.add(renamed);
        }
        // fileList to files path
        String[] fileNames = new String[renamedResults.size()];
        for (int i = 0; i < renamedResults.size(); i++) {
            fileNames[i] = ShareUtils.getFileSavedDir() + "/" + renamedResults.get(i);
        }
        // Appends to any paths already recorded, so several rename calls for one session build up
        // a single list that the finish, fail and cancel paths later count.
        synchronized (sessionLock) {
            String[] existFileIds = sessionFileMap.get(sessionId);
            List<String> filesPathList = new ArrayList<>();
            if (existFileIds != null) {
                Collections.addAll(filesPathList, existFileIds);
            }
            for (int i = 0; i < fileNames.length; i++) {
                filesPathList.add(fileNames[i]);
            }
            sessionFileMap.put(sessionId, filesPathList.toArray(new String[0]));
            ElneDorLog.logInfo(TAG, "onReceiveRename, mSessionFileListMap has put in");
        }
        ElneDorLog.logInfo(TAG, "onReceiveRename total cost " + (System.currentTimeMillis() - startTime)
                + " ms");
    }

    /**
     * Same teardown as the listener's onCancel without cancelling the transfer. The capsule moves
     * to status 2004 only when the sender device is known, and a session without recorded paths is
     * ignored.
     */
    public void onReceiveSenderCancel(String sessionId) {
        ElneDorLog.detailLog(TAG, "onReceiveSenderCancel ");
        synchronized (sessionLock) {
            if (sessionFileMap.containsKey(sessionId) && sessionFileMap.get(sessionId) != null
                    && sessionFileMap.get(sessionId).length != 0) {
                sessionManager.showCirculationEnd(sessionId, 0, sessionFileMap.get(sessionId).length, 0);
                sessionFileMap.remove(sessionId);
                NearByDeviceEx deviceEx = receivingDevices.get(sessionId);
                if (deviceEx != null && CapsuleManager.isCapsuleSupported()) {
                    CapsuleManager.getInstance().updateCapsuleByStatus(ElneDorApplication.a(),
                            2004, deviceEx.getNearbyDevice(), false);
                }
                receivingDevices.remove(sessionId);
            }
        }
    }

    /**
     * Runs on a new thread because it may sleep and looks up the sender device. It records the
     * session's paths, shows the preview, registers the sender for capsule updates, and opens the
     * progress screen when the app is in the foreground.
     */
    public void onReceiveStart(final String sessionId, final String deviceId, final JSONObject bundles) {
        ElneDorLog.detailLog(TAG, "onReceiveStart ");
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits a single 50 ms if the device manager is not connected and then tries
                    // the lookup once, returning early if no device is found.
                    if (!SuperDeviceManager.getInstance().isConnected()) {
                        Thread.currentThread().sleep(50);
                    }
                    Device device = SuperDeviceManager.getInstance().getDeviceByNodeId(deviceId);
                    if (device == null) {
                        ElneDorLog.logError(TAG, "onReceiveStart device is null ");
                        return;
                    }
                    // Fetches the manager again and re-registers receiverListener so that cancel
                    // callbacks for this session reach this class.
                    sessionManager = PreviewSessionManager.getInstance(context);
                    sessionManager.setProgressListener(receiverListener);
                    String deviceName = device.getDeviceName();
                    byte[] thumbBytes = new byte[0];
                    Bitmap bitmap = null;
                    // The same Base64 thumbnail is decoded twice: once to raw bytes for FileInfo
                    // and once to a Bitmap for the capsule. Without a thumbnail, the bytes stay
                    // empty and the bitmap stays null.
                    if (bundles.has("thumbnail")) {
                        thumbBytes = Base64.decode(bundles.getString("thumbnail"), Base64.NO_WRAP);
                        bitmap = ThumbNailUtils.base64ToBitmap(bundles.getString("thumbnail"));
                    }
                    String fileType = bundles.getString("fileType");
                    JSONArray fileList = bundles.getJSONArray("fileNameList");
                    ElneDorLog.detailLog(TAG, "onReceiveStart fileNameList " + fileList);
                    String fileName = "";
                    // A single file's name is shown, while several files leave the name empty.
                    if (fileList.length() == 1) {
                        fileName = fileList.getString(0);
                    }
                    // fileSize arrives as a JSON string and is parsed here, while fileNum arrives
                    // as an int.
                    long fileSize = Long.parseLong(bundles.getString("fileSize"));
                    int fileNum = bundles.getInt("fileNum");
                    ElneDorLog.detailLog(TAG,
                            "onReceiveStart deviceName " + deviceName + " fileType: " + fileType + " fileName: "
                                    + fileName + " fileSize: " + fileSize + " fileNum: " + fileNum + ", bizType: "
                                    + (bundles.has("businessType") ? bundles.getInt("businessType")
                                    : 0));
                    List<String> validPaths = new ArrayList<>();
                    for (int i = 0; i < fileList.length(); i++) {
                        String name = fileList.getString(i);
                        // Names that would resolve outside the save directory are dropped, so the
                        // preview and the recorded paths cover only files inside it.
                        if (!isInsideDir(ShareUtils.getFileSavedDir(), name)) {
                            ElneDorLog.logWarn(TAG, "onReceiveStart skip invalid file name");
                            continue;
                        }
                        validPaths.add(ShareUtils.getFileSavedDir() + "/" + name);
                    }
                    String[] filesPathList = validPaths.toArray(new String[0]);
                    // Replaces any earlier list for a reused session id, so later counts reflect
                    // only this transfer.
                    synchronized (sessionLock) {
                        if (sessionFileMap.containsKey(sessionId)) {
                            sessionFileMap.remove(sessionId);
                        }
                        sessionFileMap.put(sessionId, filesPathList);
                    }
                    sessionManager.setUriList(sessionId, filesPathList);
                    sessionManager.showPreviewReceive(sessionId,
                            new FileInfo(deviceName, thumbBytes, fileType, fileName, fileSize, fileNum, "", ""));
                    FileInfo fileInfo = new FileInfo(deviceName, thumbBytes, fileType, fileName, fileSize, fileNum,
                            "", "");
                    NearByDeviceEx deviceEx = new NearByDeviceEx(device, deviceName, sessionId, deviceId);
                    receivingDevices.put(sessionId, deviceEx);
                    CapsuleManager.getInstance().setReceiverInfoWithBitmap(deviceEx.getNearbyDevice(),
                            fileInfo, bitmap);
                    CapsuleManager.getInstance().setSessionDevice(deviceEx.getNearbyDevice(), sessionId, false);
                    if (UiUtil.isAppInForeground(context)) {
                        ElneDorLog.logWarn(TAG, "isForeground show progress dialog");
                        Intent progressIntent = new Intent(context, PreviewInfoActivity.class);
                        progressIntent.putExtra("previewSessionID", sessionId);
                        progressIntent.putExtra("previewProgress", 0);
                        // FLAG_ACTIVITY_NEW_TASK is required because the stored context is the
                        // application context, not an Activity.
                        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(progressIntent);
                    }
                } catch (JSONException e) {
                    ElneDorLog.logError(TAG, "parse json error");
                } catch (InterruptedException e) {
                    ElneDorLog.logError(TAG, "thread sleep error");
                }
            }
        });
        mThread.start();
    }

    /**
     * Marks the current send as failed and schedules onReceiverBusyTimeout one second later on the
     * main thread.
     */
    public void onReceiverBusy() {
        if (currentDevice == null) {
            ElneDorLog.logWarn(TAG, "onReceiverBusy: nearbyDevice is null.");
            return;
        }
        ElneDorLog.detailLog(TAG, "onReceiverBusy ");
        sendResultOk = false;
        new Handler(Looper.getMainLooper()).postDelayed(this::onReceiverBusyTimeout, 1000);
    }

    /**
     * Marks the current send as failed and posts onReceiverCancelled to the main thread.
     */
    public void onReceiverCancel() {
        if (currentDevice == null) {
            ElneDorLog.logWarn(TAG, "onReceiverCancel: nearbyDevice is null.");
            return;
        }
        ElneDorLog.detailLog(TAG, "onReceiverCancel ");
        sendResultOk = false;
        new Handler(Looper.getMainLooper()).post(this::onReceiverCancelled);
    }

    /**
     * Looks up the device by session id, so any queued device can fail, not only the head. The
     * entry is removed before posting, so a repeated failure for the same session is ignored.
     */
    public void onSendFailed(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] onSendFailed: sessionId is null.");
            return;
        }
        NearByDeviceEx deviceEx = sendingDevices.get(sessionId);
        if (deviceEx == null) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] onSendFailed: deviceEx is null.");
            return;
        }
        VibratorUtil.vibrateFail(context);
        sendingDevices.remove(sessionId);
        ElneDorLog.logWarn(TAG,
                "[MagicRingTag] onSendFailed: " + CommTransUtils.maskName(deviceEx.getBtName()));
        sendResultOk = false;
        new Handler(Looper.getMainLooper()).post(() -> this.onSendFailedTask(deviceEx));
    }

    /**
     * Marks the current send as successful and posts onSendFinishedTask.
     */
    public void onSendFinished() {
        if (currentDevice == null) {
            ElneDorLog.logWarn(TAG, "onSendFinished: nearbyDevice is null.");
            return;
        }
        ElneDorLog.detailLog(TAG, "onSendFinished ");
        sendResultOk = true;
        new Handler(Looper.getMainLooper()).post(this::onSendFinishedTask);
    }

    public void onSendProgress(long current, long total) {
        ElneDorLog.detailLog(TAG, "onSendProgress ");
        ShareLifeManager.getInstance().setMagicRingSharing();
        MemoryMonitor.getInstance().markMagicRingBusy();
        // Drops reports that do not go past the last byte count stored by onSendProgressTask.
        if (current > sentBytes) {
            new Handler(Looper.getMainLooper()).post(() -> this.onSendProgressTask(current, total));
        }
    }

    /**
     * Resets the speed baseline on the calling thread before posting, so that the first progress
     * sample measures from the start.
     */
    public void onSendStart(int fileNum, long fileSize) {
        ElneDorLog.detailLog(TAG, "onSendStart ");
        sentBytes = 0;
        lastProgressTime = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> this.notifySendStart(fileNum, fileSize));
    }


    /**
     * Shared entry point for user cancels from ShareWidgetStub.cancel and the capsule provider's
     * removeDevice. The work itself runs in onSenderCancelTask on the main thread.
     */
    public void onSenderCancel(NearByDeviceEx deviceEx) {
        if (deviceEx == null) {
            ElneDorLog.logWarn(TAG, "onSenderCancel: device is null.");
            return;
        }
        ElneDorLog.detailLog(TAG, "onSenderCancel ");
        new Handler(Looper.getMainLooper()).post(() -> this.onSenderCancelTask(deviceEx));
    }

    /**
     * A null deviceId is only logged, and the worker thread still tries the lookup; when no device
     * is found, nothing is queued. The queue insertion is posted to the main thread with a
     * one-second delay.
     */
    public void addToSendingList(final String sessionId, final String deviceId, final int fileNum,
                                 final String fileSize, final boolean fromShare) {
        if (deviceId == null) {
            ElneDorLog.detailLog(TAG, "addToSendingList deviceId is null");
        }
        ElneDorLog.detailLog(TAG,
                "addToSendingList sessionId " + DataMasker.maskMiddle(sessionId) + " deviceId "
                        + DataMasker.maskMiddle(deviceId) + ", isFromShare: " + fromShare);
        new Thread(new Runnable() {
            @Override
            public void run() {
                NearByDeviceEx nearByDeviceEx;
                String nodeId = SuperDeviceManager.getInstance().getNodeId(deviceId);
                ElneDorLog.detailLog(TAG, "addToSendingList nodeId " + DataMasker.maskMiddle(nodeId));
                Device device = SuperDeviceManager.getInstance().getDeviceByNodeId(nodeId);
                if (device == null) {
                    return;
                }
                String deviceName = device.getDeviceName();
                nearByDeviceEx = new NearByDeviceEx(device, deviceName, sessionId, deviceId);
                // add capsule business type by sending method
                nearByDeviceEx.setBusinessType(fromShare ? 1 : 0);
                ElneDorLog.logInfo(TAG, "addToSendingList device " + nearByDeviceEx.getBtName());
                NearByDeviceEx finalDevice = nearByDeviceEx;
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> addToQueue(sessionId, finalDevice, fileNum, fileSize, fromShare), 1000);
            }

            // A device entering an empty queue starts a batch: taskStatus becomes WORKING, the
            // window's finished state is reset, and the device becomes currentDevice. If a failed
            // small window is still showing, it is pointed at the new device first.
            private void addToQueue(final String sessionId, NearByDeviceEx finalDevice, int fileNums, String fileSizes,
                                    boolean fromShare) {
                synchronized (queueLock) {
                    sendingDevices.put(sessionId, finalDevice);
                    if (sendingQueue.isEmpty()) {
                        taskStatus = STATUS_WORKING;
                        if (fileTransferManager.hasMagicRingWindow()
                                && fileTransferManager.isMagicRingTaskFailed()) {
                            ElneDorLog.logInfo(TAG,
                                    "addToSendingList update device " + finalDevice.getBtName());
                            fileTransferManager.updateDevice(finalDevice);
                        }
                        fileTransferManager.updateTaskFinished(false, false, true);
                        currentDevice = finalDevice;
                    }
                    sendingQueue.add(finalDevice);
                    fileTransferManager.addDevice(finalDevice);
                    // Once a window exists, later devices are only added to it. The progress,
                    // window creation and status 102 with value 1004 below apply only when no
                    // window was present.
                    if (fileTransferManager.hasMagicRingWindow()) {
                        return;
                    }
                    ElneDorLog.detailLog(TAG,
                            "addToSendingList fileNum: " + fileNums + " fileSize: " + fileSizes
                                    + ", isFromShare: " + fromShare);
                    fileTransferManager.updateProgress(
                            fileNums, Long.parseLong(fileSizes), true);

                    // 创建灵珠
                    if (!CapsuleManager.isCapsuleSupported()) {
                        // Without capsule support, the small floating window is created for
                        // currentDevice.
                        fileTransferManager.createMagicRingSmallWindow(context, currentDevice);
                    }
                    // The initial status goes to currentDevice, which is the device just added
                    // when the queue was empty.
                    fileTransferManager.updateStatus(currentDevice,
                            102, 1004);
                }
            }
        }).start();
    }

    /**
     * Handed to FloatWindowManager in the constructor. Only cancel has behaviour; the other
     * methods are empty or return fixed defaults.
     */
    private class ShareWidgetStub implements IInstantshareWidgetService {

        @Override
        public void send(NearByDeviceEx device, SendBean sendBean) throws RemoteException {

        }

        @Override
        public void prepareSend(NearByDeviceEx device) throws RemoteException {

        }

        /**
         * Runs the same two steps as the capsule provider's removeDevice: the UI-side cancel
         * through onSenderCancel, then the transfer cancel by device address.
         */
        @Override
        public void cancel(NearByDeviceEx device) throws RemoteException {
            if (device == null) {
                ElneDorLog.detailLog(TAG, "SendAction cancel device is null");
                return;
            }
            onSenderCancel(device);
            ElneDorLog.detailLog(TAG, "SendAction cancel ");
            FileCirculationManager.getInstance().cancelSend(device.getAddress());
        }

        @Override
        public void print(NearByDeviceEx device, SendBean sendBean) throws RemoteException {
        }

        @Override
        public void startDiscovery() throws RemoteException {
        }

        @Override
        public void stopDiscovery() throws RemoteException {
        }

        @Override
        public void stopHotSpot() throws RemoteException {
        }

        @Override
        public void setUiClientCount(int i) throws RemoteException {
        }

        /**
         * Returns -1 from openHotSpot without any hotspot work.
         */
        @Override
        public int openHotSpot() throws RemoteException {
            return -1;
        }

        @Override
        public void registerHotSpotCallback(HotSpotCallback cb) throws RemoteException {
        }

        @Override
        public void unregisterHotSpotCallback(HotSpotCallback cb) throws RemoteException {
        }

        @Override
        public void registerActionCallback(ShareActionCallback cb) throws RemoteException {
        }

        @Override
        public void unregisterActionCallback(ShareActionCallback cb) throws RemoteException {
        }

        @Override
        public void enable() throws RemoteException {
        }

        @Override
        public boolean isEnabled() throws RemoteException {
            return false;
        }

        @Override
        public void registerWidgetCallback(IWidgetCallback callback) throws RemoteException {
        }

        @Override
        public void unregisterWidgetCallback(IWidgetCallback callback) throws RemoteException {
        }

        @Override
        public void setBackGround(boolean isStop, boolean isLock, boolean needUi) throws RemoteException {
        }

        @Override
        public void setShareViewStatus(String status) throws RemoteException {
        }

        @Override
        public void elnedorRec() throws RemoteException {
        }

        @Override
        public void changeIconAvatar(NearByDeviceEx deviceEx) throws RemoteException {
        }

        @Override
        public void changeIconColor(NearByDeviceEx deviceEx) throws RemoteException {
        }

        @Override
        public void changeSmallIconColor(NearByDeviceEx deviceEx) throws RemoteException {
        }

        @Override
        public List<NearByDeviceEx> getSendingUserList() throws RemoteException {
            return null;
        }

        @Override
        public boolean isFileCirculationIdle() throws RemoteException {
            return false;
        }

        @Override
        public void removeCancelFailDev() throws RemoteException {
        }

        @Override
        public boolean isShareIdValid(String shareId) throws RemoteException {
            return false;
        }

        @Override
        public boolean isConnectWithIOSDevice(String tag) throws RemoteException {
            return false;
        }

        @Override
        public NearByDeviceEx getConnectedIosDevice() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
