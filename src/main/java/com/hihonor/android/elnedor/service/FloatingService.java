/*
 * Binds to WidgetService, registers two binder callbacks, and reflects ongoing share transfers in
 * the floating window and capsule through FloatWindowManager and CapsuleManager. Most callbacks
 * only post a Message through sendMessage; onMessage then dispatches it on the handler's thread,
 * where sendingList and the task state are changed under lock. sendingList holds target devices in
 * arrival order, and its first entry is the device the window shows. taskStatus moves from INIT to
 * TASKING when the first device is added, and to FINISH when the list empties. The service stops
 * itself once the share UI has exited and no task is running.
 */
package com.hihonor.android.elnedor.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.elnedor.common.WeakHandler;
import com.hihonor.android.elnedor.ui.FloatWindowManager;
import com.hihonor.android.elnedor.ui.IInstantshareWidgetService;
import com.hihonor.android.elnedor.ui.IWidgetCallback;
import com.hihonor.android.elnedor.ui.ShareActionCallback;
import com.hihonor.android.instantshare.R;

import app.capsule.CapsuleManager;

import java.util.LinkedList;

import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;

import app.filetrans.FileCirculationManager;

/**
 * Tracks the devices being sent to and keeps the floating window in sync with the transfer state.
 */
public class FloatingService extends Service implements WeakHandler.MessageCallback {
    private static final String TAG = "FloatService";

    /**
     * Values of Message.what. Each callback posts one of them and onMessage switches on it.
     */
    private static final int MESSAGE_DEVICE_DISAPPEARED = 1;

    private static final int MESSAGE_TRANS_STATUS_CHANGE = 2;

    private static final int MESSAGE_ENABLE_STATUS_CHANGE = 3;

    private static final int MESSAGE_ON_DEVICE_ADD = 4;

    private static final int MESSAGE_ON_DEVICE_REMOVE = 5;

    private static final int MESSAGE_ON_BACKGROUND_CHANGE = 6;

    private static final int MESSAGE_CHANGE_ICON_COLOR = 7;

    private static final int MESSAGE_CHANGE_SMALL_ICON_COLOR = 8;

    private static final int MESSAGE_CHANGE_ICON_AVATAR = 9;

    /**
     * Delay in milliseconds used only while in the background, before closing the window or
     * showing the next device.
     */
    private static final int DELAY_TIME_HANDLE_WINDOW = 900;

    /**
     * Set to INIT in onCreate, to TASKING when a device enters an empty list, and to FINISH in
     * handleTaskEnd.
     */
    private static final int TASK_STATUS_INIT = -1;

    private static final int TASK_STATUS_TASKING = 0;

    private static final int TASK_STATUS_FINISH = 1;

    /**
     * Used as the shown state for cancelled transfers, both from error codes and for devices
     * removed through onDeviceRemoved.
     */
    private static final int STATUS_CODE_CANCEL = 105;

    /**
     * Guards sendingList and the task fields. updateShareUiExited runs on a binder thread while
     * the other users run on the handler thread.
     */
    private final Object lock = new Object();

    /**
     * Last answer of widgetService.isEnabled(), refreshed on connect and on enable-change
     * messages. While it is false, going to the background creates no float window.
     */
    private boolean enabled;

    private LinkedList<NearByDeviceEx> sendingList = new LinkedList<>();

    /**
     * Written on the binder thread by onFinishStatusChanged. It selects the delay in removeDevice
     * and the failed scene in handleTaskEnd.
     */
    private boolean inBackground = false;

    /**
     * When true, handleTaskEnd stops the service as soon as the last device finishes.
     */
    private boolean shareUiExited = false;

    private int totalCount = 0;

    private boolean sendCancelled;

    private int taskStatus;

    /**
     * Starts true and is ANDed with sendCancelled for every device whose transfer ends. One
     * non-cancelled end makes it false until handleTaskEnd resets it.
     */
    private boolean taskDone;

    private int transState;

    private IInstantshareWidgetService widgetService;

    /**
     * Delivers the posted messages back to onMessage through the MessageCallback interface.
     */
    private Handler handler = new WeakHandler(this);

    private WidgetCallback widgetCallback;


    private ShareActionCallback actionCallback;

    /**
     * Bound in onCreate and unbound in onDestroy.
     */
    private ServiceConnection connection = new WidgetServiceConnection();

    /**
     * Null devices and print devices are ignored, and a device already in the list (by equals) is
     * not added twice. Adding to an empty list starts a new task: it sets TASKING, hands the
     * widget service to the window manager and clears the finished flags before appending.
     */
    private void addToSendingList(NearByDeviceEx device) {
        ElneDorLog.detailLog(TAG, "Add to sending list.");
        if (device == null || HwPrintUtils.isPrintDevice(device)) {
            ElneDorLog.logWarn(TAG, "Device is null or device is printer: device = " + device);
            return;
        }
        synchronized (lock) {
            if (sendingList.contains(device)) {
                ElneDorLog.detailLog(TAG, "Device already in sending list.");
                return;
            }
            if (sendingList.isEmpty()) {
                taskStatus = TASK_STATUS_TASKING;
                FloatWindowManager.getInstance().setWidgetService(widgetService, false);
                // If the window still shows a failed earlier task, it is pointed at the new device
                // instead.
                if (FloatWindowManager.getInstance().hasFloatWindow() && FloatWindowManager.getInstance().isFloatTaskFailed()) {
                    FloatWindowManager.getInstance().updateDevice(device);
                }
                FloatWindowManager.getInstance().updateTaskFinished(false, false, false);
            }
            sendingList.add(device);
            FloatWindowManager.getInstance().addDevice(device);
            CapsuleManager.getInstance().setNotificationIdByDeviceId(device.getCommonDeviceId(), "addToSendingList");
        }
    }

    /**
     * The URI list size wins, then getTotalNum when the send type is not -1, and otherwise 0. For
     * example, a bean with three URIs gives 3 whatever its total number says.
     */
    private void updateTotalCount(SendBean bean) {
        if (bean == null) {
            return;
        }
        if (bean.getUriList() != null) {
            totalCount = bean.getUriList().size();
        } else if (bean.getSendType() != -1) {
            totalCount = (int) bean.getTotalNum();
        } else {
            totalCount = 0;
        }
    }

    private void updateIconColor(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logWarn(TAG, "Change icon color: device is null");
            return;
        }
        // The second argument of refreshDevice is 1 here, 2 for the small icon and 3 for the
        // avatar. replaceDevice then stores the newer object, so later reads of the list see its
        // data.
        FloatWindowManager.getInstance().refreshDevice(device, 1);
        synchronized (lock) {
            replaceDevice(device);
        }
    }

    private void updateIconAvatar(NearByDeviceEx device) {
        if (device == null) {
            return;
        }
        FloatWindowManager.getInstance().refreshDevice(device, 3);
        synchronized (lock) {
            replaceDevice(device);
        }
    }

    /**
     * Every callback funnels through here, so the work runs on the handler's looper and not on the
     * binder thread.
     */
    private <T> void sendMessage(int msgId, int arg1, int arg2, T obj) {
        Message msg = handler.obtainMessage();
        msg.what = msgId;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        msg.obj = obj;
        msg.sendToTarget();
    }

    private long calculateFileSize(int what, int value) {
        switch (what) {
            case 6:
                // The long literal widens before multiplying, so 3 GB gives 3221225472 instead of
                // overflowing int. For example, state 7 with value 3 gives 3 * 1024 * 1024 =
                // 3145728.
                return value * 1024L;
            case 5:
                return value;
            case 7:
                return value * 1024L * 1024L;
            case 8:
                return value * 1024L * 1024L * 1024L;
            default:
                ElneDorLog.logWarn(TAG, "cannot get fileSize: state=" + what + ", value=" + value);
                return 0;
        }
    }

    private void updateSmallIconColor(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logWarn(TAG, "changeSmallIconColor: device is null");
            return;
        }
        FloatWindowManager.getInstance().refreshDevice(device, 2);
        synchronized (lock) {
            replaceDevice(device);
        }
    }

    /**
     * Only removing the first, displayed device moves the window forward. For example, with [A,
     * B], removing A shows B after 900 ms in the background or at once in the foreground, while
     * removing B only drops it. On an empty list, the result depends on taskStatus: TASKING ends
     * the task, FINISH only marks it done, and INIT does nothing.
     */
    private void removeDevice(NearByDeviceEx device) {
        if (device == null) {
            ElneDorLog.logWarn(TAG, "Remove device : device is null");
            return;
        }
        int delay = inBackground ? DELAY_TIME_HANDLE_WINDOW : 0;
        synchronized (lock) {
            if (sendingList.isEmpty()) {
                ElneDorLog.logWarn(TAG, "DeviceList is empty,TaskStatus = " + taskStatus);
                if (taskStatus == TASK_STATUS_TASKING) {
                    handleTaskEnd(delay);
                } else if (taskStatus == TASK_STATUS_FINISH) {
                    taskDone = true;
                } else {
                    ElneDorLog.logWarn(TAG, "TaskStatus is STATUS_INIT");
                }
                return;
            }

            ElneDorLog.logInfo(TAG, "Remove device :" + sendingList.size());
            if (sendingList.getFirst().equals(device)) {
                ElneDorLog.detailLog(TAG, "Remove first device.");
                sendingList.removeFirst();
                if (sendingList.isEmpty()) {
                    handleTaskEnd(delay);
                } else {
                    ElneDorLog.logInfo(TAG, "Update device :" + sendingList.size());
                    NearByDeviceEx next = sendingList.getFirst();
                    // The next device is captured in a local so the delayed runnable shows the
                    // device that was first at this moment.
                    handler.postDelayed(() -> updateDevice(next), delay);
                }
            } else {
                sendingList.remove(device);
            }
        }
    }

    /**
     * Returns false when the service is not connected or the remote call fails.
     */
    private boolean isDeviceEnabled() {
        try {
            if (widgetService != null) {
                return widgetService.isEnabled();
            }
        } catch (RemoteException ex) {
            ElneDorLog.logError(TAG, "Get enable status failed.");
        }
        return false;
    }

    /**
     * True when in the background and some device's transfer ended without a cancel since the last
     * task end.
     */
    private boolean isFailedScene() {
        return inBackground && !taskDone;
    }

    private void closeFloatWindow() {
        // When capsules are supported, the small window is left in place here.
        if (!CapsuleManager.isCapsuleSupported()) {
            FloatWindowManager.getInstance().removeSmallWindow(getApplicationContext());
        }
    }

    /**
     * Called with lock held from removeDevice. In the failed scene the window is kept and marked
     * as failed; otherwise closing is scheduled after the delay and a normal finish is reported.
     * Both paths then set FINISH and reset taskDone, and stop the service if the share UI has
     * already exited.
     */
    private void handleTaskEnd(int delay) {
        if (isFailedScene()) {
            ElneDorLog.logInfo(TAG, "Handle failed scene.");
            FloatWindowManager.getInstance().updateTaskFinished(true, true, false);
        } else {
            handler.postDelayed(FloatingService.this::closeFloatWindow, delay);
            FloatWindowManager.getInstance().updateTaskFinished(true, false, false);
        }
        taskStatus = TASK_STATUS_FINISH;
        taskDone = true;
        if (shareUiExited) {
            stopSelfIfDone();
        }
    }

    /**
     * Acts only when the feature becomes disabled: it drops every tracked device and removes the
     * window if one exists.
     */
    private void onFloatWindowClosed(boolean isEnabled) {
        if (isEnabled) {
            return;
        }
        synchronized (lock) {
            sendingList.clear();
        }
        if (FloatWindowManager.getInstance().hasFloatWindow()) {
            FloatWindowManager.getInstance().removeSmallWindow(getApplicationContext());
        }
    }

    /**
     * Checked in order: capsule devices skip it all; returning to the foreground removes an
     * existing window; PC cast mode never shows one. Going to the background while enabled and
     * with no window creates a window for the first device, if there is one.
     */
    private void handleBackgroundChange(boolean isBackground) {
        if (CapsuleManager.isCapsuleSupported()) {
            return;
        }
        if (!isBackground && FloatWindowManager.getInstance().hasFloatWindow()) {
            ElneDorLog.logInfo(TAG, "In front and remove float window.");
            FloatWindowManager.getInstance().removeSmallWindow(getApplicationContext());
        } else if (ShareUiUtils.isPcCastModeActive()) {
            ElneDorLog.logInfo(TAG, "pad pc mode,not show float window");
        } else if (isBackground && enabled && !FloatWindowManager.getInstance().hasFloatWindow()) {
            ElneDorLog.logInfo(TAG, "In background and create float window.");
            synchronized (lock) {
                if (!sendingList.isEmpty()) {
                    FloatWindowManager.getInstance().createFloatWindow(getApplicationContext(), sendingList.getFirst());
                }
            }
        } else {
            ElneDorLog.detailLog(TAG, "no need handle background msg.");
        }
    }

    /**
     * Returns true when the device's transfer has ended and the device must leave the list. For
     * example, status 2 sets transState 107 and sendCancelled, and returns true; status 0 sets 108
     * and returns false. Unlisted statuses keep the raw state that handleTransMessage stored.
     */
    private boolean handleTransState(int statusCode, int errorCode) {
        // Reset first so the flag reflects only the current message.
        sendCancelled = false;
        switch (statusCode) {
            case 0:
                transState = 108;
                return false;
            case 11004:
                transState = 11004;
                return true;
            case 2:
                sendCancelled = true;
                transState = 107;
                return true;
            case 3:
                return handleStatusCode(errorCode);
            case 4:
                transState = 106;
                return true;
            default:
                return false;
        }
    }

    // maps the detailed error code of a transfer to the state shown for the device
    private boolean handleStatusCode(int errorCode) {
        // Unlisted codes return false and leave transState at the raw status 3 set by
        // handleTransMessage. 1004 and 1005 change the shown state but keep the device in the
        // list.
        switch (errorCode) {
            case 1004:
            case 1005:
                transState = 102;
                return false;
            case 2008:
                transState = 109;
                return true;
            case 1008:
                transState = 110;
                return true;
            case 1009:
                transState = 104;
                return true;
            case 1013:
            case 1017:
                transState = 109;
                return true;
            case 1014:
            case 1018:
                transState = 112;
                return true;
            case 1019:
                transState = 115;
                return true;
            case 1007:
            case 1015:
            case 1016:
            case 11007:
                ElneDorLog.detailLog(TAG, "TCB_STATUS_SEND_CANCEL");
                // These codes count as a cancel, so they do not clear taskDone and do not produce
                // the failed scene.
                sendCancelled = true;
                transState = STATUS_CODE_CANCEL;
                return true;
            default:
                return false;
        }
    }

    /**
     * Stops without checking anything; both callers test their conditions first.
     */
    private void stopSelfIfDone() {
        stopSelf();
        ElneDorLog.logInfo(TAG, "InstantshareView closed and all task finished, stopSelf");
    }

    /**
     * Runs on a binder thread. If in the background with a float or magic-ring window present and
     * the UI not exited, or while privacyToRemove is set, it returns and shareUiExited keeps its
     * old value. Otherwise it stops the service when the UI has exited, no task is in TASKING and
     * FileCirculationManager has no sending task; if not, it records the flag so handleTaskEnd can
     * stop the service later.
     */
    private void updateShareUiExited(boolean isBackground, boolean hasExited, boolean privacyToRemove) {
        if (isBackground && !hasExited && (FloatWindowManager.getInstance().hasFloatWindow()
            || FloatWindowManager.getInstance().hasMagicRingWindow())) {
            ElneDorLog.logWarn(TAG, "float window has been created, mIsShareUiExited: " + shareUiExited);
            return;
        } else if (privacyToRemove) {
            ElneDorLog.logWarn(TAG, "RemovingPrivacy..");
            return;
        }

        boolean hasMagicringTask = FileCirculationManager.getInstance().hasSendingTask();
        ElneDorLog.detailLog(TAG, "updateIsShareUiExited: mIsShareUiExited: "
            + shareUiExited + ", mFloatTaskStatus: " + taskStatus + ", hasMagicRingTask: " + hasMagicringTask);
        synchronized (lock) {
            if (hasExited && taskStatus != TASK_STATUS_TASKING && !hasMagicringTask) {
                stopSelfIfDone();
            } else {
                shareUiExited = hasExited;
            }
        }
    }

    /**
     * A RemoteException is only logged, so the service keeps running without updates.
     */
    private void registerCallbacks() {
        try {
            if (widgetService != null) {
                widgetService.registerWidgetCallback(widgetCallback);
                widgetService.registerActionCallback(actionCallback);
            }
        } catch (RemoteException ex) {
            ElneDorLog.logError(TAG, "Register callback exception.");
        }
    }

    /**
     * Relies on equals matching the same device across different objects, so set swaps the newer
     * instance into the same position. Callers hold lock.
     */
    private void replaceDevice(NearByDeviceEx device) {
        if (!sendingList.contains(device)) {
            ElneDorLog.detailLog(TAG, "Device is not in sending list.");
            return;
        }
        sendingList.set(sendingList.indexOf(device), device);
    }

    private void stopDiscovery() {
        if (widgetService == null) {
            ElneDorLog.logWarn(TAG, "mWidgetServiceBinder is null, cannot stopDiscovery");
            return;
        }

        ElneDorLog.detailLog(TAG, "stop discovery.");
        try {
            widgetService.stopDiscovery();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "stop discovery error, remote exception.");
        }
    }

    private void unregisterCallbacks() {
        try {
            if (widgetService != null) {
                widgetService.unregisterWidgetCallback(widgetCallback);
                widgetService.unregisterActionCallback(actionCallback);
            }
        } catch (RemoteException ex) {
            ElneDorLog.logError(TAG, "UnRegister callback exception.");
        }
    }

    /**
     * Runs on the handler thread. An obj that is neither a device nor a Boolean leaves device null
     * and the flag false, and the device handlers then log and return.
     */
    @Override
    public void onMessage(Message msg) {
        NearByDeviceEx device = null;
        boolean backgroundFlag = false;
        if (msg.obj instanceof NearByDeviceEx) {
            device = (NearByDeviceEx) msg.obj;
        } else if (msg.obj instanceof Boolean) {
            backgroundFlag = (Boolean) msg.obj;
        } else {
            ElneDorLog.logWarn(TAG, "msg.obj invalid,msg:" + msg.what);
        }
        switch (msg.what) {
            case MESSAGE_DEVICE_DISAPPEARED:
                removeDevice(device);
                // The device is taken off the list before the window drops it, so the window can
                // move on to the next device first.
                FloatWindowManager.getInstance().removeDevice(device);
                break;
            case MESSAGE_TRANS_STATUS_CHANGE:
                handleTransMessage(msg);
                break;
            case MESSAGE_ENABLE_STATUS_CHANGE:
                // Re-reads the remote state; a disable clears the list and the window.
                enabled = isDeviceEnabled();
                onFloatWindowClosed(enabled);
                break;
            case MESSAGE_ON_DEVICE_ADD:
                addToSendingList(device);
                break;
            case MESSAGE_ON_DEVICE_REMOVE:
                removeDevice(device);
                // arg2 is always 0 here because onDeviceRemoved posts zeros.
                FloatWindowManager.getInstance().updateStatus(device, STATUS_CODE_CANCEL, msg.arg2);
                if (CapsuleManager.isCapsuleSupported()) {
                    CapsuleManager.getInstance().removeCapsuleDeviceData(device);
                }
                break;
            case MESSAGE_ON_BACKGROUND_CHANGE:
                handleBackgroundChange(backgroundFlag);
                break;
            case MESSAGE_CHANGE_ICON_COLOR:
                updateIconColor(device);
                break;
            case MESSAGE_CHANGE_SMALL_ICON_COLOR:
                updateSmallIconColor(device);
                break;
            case FloatingService.MESSAGE_CHANGE_ICON_AVATAR:
                updateIconAvatar(device);
                break;
            default:
                ElneDorLog.logWarn(TAG, "Unknown message : " + msg.what);
                break;
        }
    }

    /**
     * Size states 5 to 8 only advance progress. Other states are mapped, pushed to the window, and
     * when the transfer ended the device's status and result are set before it leaves the list,
     * which may end the task.
     */
    private void handleTransMessage(Message msg) {
        if (!(msg.obj instanceof NearByDeviceEx)) {
            ElneDorLog.logError(TAG, "Illegal message: obj is not NearByDeviceEx device.");
            return;
        }
        NearByDeviceEx device = (NearByDeviceEx) msg.obj;
        transState = msg.arg1;
        // states 5 to 8 carry a transferred size in B, KB, MB or GB
        if (transState >= 5 && transState <= 8) {
            long fileSize = calculateFileSize(msg.arg1, msg.arg2);
            FloatWindowManager.getInstance().updateProgress(totalCount, fileSize, false);
        } else {
            boolean needChange = handleTransState(transState, msg.arg2);
            FloatWindowManager.getInstance().updateStatus(device, transState, msg.arg2);
            if (needChange) {
                ElneDorLog.detailLog(TAG, "Device need change,lastRes=", sendCancelled);
                // For example, with taskDone true, a failure that is not a cancel makes it false,
                // and later cancels keep it false.
                taskDone = taskDone && sendCancelled;
                device.setStatus(transState, msg.arg2);
                FloatWindowManager.getInstance().updateDeviceSendingResult(device, transState, sendCancelled);
                removeDevice(device);
            }
        }
        // arg2 carries the error code from onTransStateChange, so this check runs whatever the
        // state was.
        if (msg.arg2 == 1020) {
            showBluetoothErrorDialog();
        }
    }

    private void showBluetoothErrorDialog() {
        ElneDorLog.detailLog(TAG, "bluetooth info is deleted on andriod,"
            + "need to go to PC and delete bluetooth info");
        // The arguments 1 and 2 on the next lines fill the message's format placeholders.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 33947691);
        builder.setTitle(getResources().getString(R.string.bluetooth_fail_dialog_title));
        String message = getResources().getString(R.string.bluetooth_fail_dialog_context_latest);
        builder.setMessage(String.format(message, 1, 2));
        builder.setNeutralButton(getResources().getString(R.string.error_dialogue_button_ok),
            (dialogInterface, which) -> onDialogOk(dialogInterface, which));
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // A service has no activity window, so the dialog is raised as an application overlay
            // window.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }

    /**
     * Static and posted as a delayed runnable from removeDevice.
     */
    private static void updateDevice(NearByDeviceEx device) {
        FloatWindowManager.getInstance().updateDevice(device);
    }

    /**
     * Only logs; the neutral button dismisses the dialog.
     */
    private static void onDialogOk(DialogInterface arg0, int arg1) {
        ElneDorLog.detailLog(TAG, "showDialog");
    }

    @Override
    public IBinder onBind(Intent intent) {
        ElneDorLog.detailLog(TAG, "onBind");
        return null;
    }

    /**
     * taskDone and taskStatus are set and both callbacks are created before bindService, so
     * registerCallbacks has non-null objects when the connection arrives.
     */
    @Override
    public void onCreate() {
        ElneDorLog.detailLog(TAG, "onCreate");
        super.onCreate();
        taskDone = true;
        taskStatus = TASK_STATUS_INIT;
        widgetCallback = new WidgetCallback();
        actionCallback = new UiCallback();
        Context context = getApplicationContext();
        if (context != null) {
            Intent intent = new Intent(context, WidgetService.class);
            intent.setPackage(context.getPackageName());
            intent.setAction("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI");
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } else {
            ElneDorLog.logError(TAG, "Service on create exception: application context is null");
        }
    }

    @Override
    public void onDestroy() {
        ElneDorLog.detailLog(TAG, "onDestroy");
        // Stops discovery and unregisters while widgetService is still set, before the unbind
        // drops the connection.
        stopDiscovery();
        unregisterCallbacks();

        Context context = getApplicationContext();
        context.unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        ElneDorLog.detailLog(TAG, "onUnbind");
        // Returning true asks the framework to call onRebind for later binds.
        return true;
    }

    /**
     * Binder callbacks from the action side of WidgetService. All of them except
     * onFinishStatusChanged only post messages.
     */
    private class UiCallback extends ShareActionCallback.Stub {
        @Override
        public void onSendStarted(NearByDeviceEx device, SendBean bean) {
            if (device == null) {
                ElneDorLog.logWarn(TAG, "On send input param invalid.");
                return;
            }
            // totalCount is written on the binder thread before the add message is queued.
            updateTotalCount(bean);
            sendMessage(MESSAGE_ON_DEVICE_ADD, 0, 0, device);
        }

        @Override
        public void onSendUpdated(NearByDeviceEx device, SendBean bean) {
            if (device == null) {
                ElneDorLog.logWarn(TAG, "On print input param invalid.");
                return;
            }
            // Re-posts an add; addToSendingList drops duplicates, so only devices not yet tracked
            // are added.
            sendMessage(MESSAGE_ON_DEVICE_ADD, 0, 0, device);
        }


        // WidgetService's codes: cancel = onDeviceRemoved, small icon colour = onDeviceAdded, avatar =
        // onDeviceFinished, icon colour = onDeviceRefreshed.
        @Override
        public void onDeviceAdded(NearByDeviceEx device) {
            sendMessage(MESSAGE_CHANGE_SMALL_ICON_COLOR, 0, 0, device);
        }

        @Override
        public void onDeviceRemoved(NearByDeviceEx device) {
            if (device == null) {
                ElneDorLog.logWarn(TAG, "On cancel input param invalid.");
                return;
            }
            sendMessage(MESSAGE_ON_DEVICE_REMOVE, 0, 0, device);
        }

        @Override
        public void onDeviceFinished(NearByDeviceEx device) {
            sendMessage(MESSAGE_CHANGE_ICON_AVATAR, 0, 0, device);
        }

        @Override
        public void onDeviceRefreshed(NearByDeviceEx device) throws RemoteException {
            sendMessage(MESSAGE_CHANGE_ICON_COLOR, 0, 0, device);
        }


        @Override
        public void onFinishStatusChanged(boolean isCrossScreen, boolean completeStatus, boolean isBackUp) {
            ElneDorLog.detailLog(TAG,
                "On set back ground:", isCrossScreen,
                ",isShareUiExited:", completeStatus,
                "isRemovingPrivacy:", isBackUp
            );

            // inBackground is set before the message is posted, so the handling of that message
            // reads the new value.
            updateShareUiExited(isCrossScreen, completeStatus, isBackUp);
            inBackground = isCrossScreen;
            sendMessage(MESSAGE_ON_BACKGROUND_CHANGE, 0, 0, isCrossScreen);
        }
    }

    /**
     * Only device disappearance, enable changes and transfer states are forwarded; the other
     * callbacks do nothing.
     */
    private class WidgetCallback extends IWidgetCallback.WidgetCallbackStub {

        @Override
        public void onDeviceFound(NearByDeviceEx device) {}

        @Override
        public void onDeviceDisappeared(NearByDeviceEx device) {
            sendMessage(MESSAGE_DEVICE_DISAPPEARED, 0, 0, device);
        }

        @Override
        public void onEnableStatusChanged() {
            sendMessage(MESSAGE_ENABLE_STATUS_CHANGE, 0, 0, null);
        }

        @Override
        public void onMagicRingDevOnline(NearByDeviceEx device) {}

        @Override
        public void onMagicRingDevOffline(NearByDeviceEx device) {}

        @Override
        public void onMagicRingAvatarUpdate() {}

        @Override
        public void onDeviceDisconnect(NearByDeviceEx device) {}

        @Override
        public void onTransStateChange(NearByDeviceEx device, int state, int errorCode) {
            // The state and error code travel in arg1 and arg2.
            sendMessage(MESSAGE_TRANS_STATUS_CHANGE, state, errorCode, device);
        }
    }

    /**
     * On connect it wraps the binder, registers both callbacks and reads the enabled state. On
     * disconnect it unregisters and then clears widgetService.
     */
    private class WidgetServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ElneDorLog.detailLog(TAG, "onServiceConnected");
            widgetService = IInstantshareWidgetService.Stub.asInterface(service);
            registerCallbacks();
            enabled = isDeviceEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            ElneDorLog.detailLog(TAG, "onServiceDisconnected");
            unregisterCallbacks();
            widgetService = null;
        }
    }
}
