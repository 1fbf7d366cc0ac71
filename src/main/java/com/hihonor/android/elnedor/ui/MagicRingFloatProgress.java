/*
 * Keeps one process-wide floating progress dialog for a file share to several devices, together
 * with the device lists behind it. Callers report device events through addDevice, removeDevice,
 * refreshDevice and updateDeviceResult. These move devices between a locked sending list and a
 * finished map, and push each change to the dialog's user list view when one exists.
 * showDialogWithStatus and showFailedDialog build the overlay dialog and replay both lists into
 * the new view through initUserList. updateFinishStatus then either switches to the OK button,
 * closes the dialog after three seconds, or tears everything down; resetState also clears the
 * stored context, so the next show call must pass one again.
 */
package com.hihonor.android.elnedor.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MagicRingFloatProgress {
    private static final String TAG = "MagicRingFloatProgress";

    /**
     * Holder idiom: the single instance is created on the first getInstance call, and class
     * initialisation guarantees that happens once.
     */
    private static class SingletonHolder {
        private static final MagicRingFloatProgress INSTANCE = new MagicRingFloatProgress();
    }

    /**
     * Guards sendingDevices, which is a plain LinkedList; finishedDevices is a ConcurrentHashMap
     * and is also read and written outside this lock.
     */
    private final Object lock = new Object();

    /**
     * Devices whose transfer has ended, keyed by device id; a later addDevice with the same id
     * moves the device back to sendingDevices.
     */
    private ConcurrentHashMap<String, NearByDeviceEx> finishedDevices = new ConcurrentHashMap<String, NearByDeviceEx>();

    /**
     * 正在发送的设备列表
     */
    private List<NearByDeviceEx> sendingDevices = new LinkedList<NearByDeviceEx>();

    /**
     * Raised in updateDeviceResult only for status 107 with isSend true; the replay in
     * initUserList passes false, so it never counts a device twice.
     */
    private int successDeviceCount = 0;

    private boolean magicLink = false;

    /**
     * If true, user has confirmed finished screen dialog.
     */
    private boolean confirmed = false;

    /**
     * uiMode of the configuration read when the view was last inflated; the receiver closes the
     * dialog when the current value differs.
     */
    private int uiMode = 0;

    /**
     * Passed to every addUser call on the list view; stays null until setInstantshareService is
     * called.
     */
    private IInstantshareWidgetService instantshareService;

    /**
     * File count and size are kept here so that a dialog created later can show values that
     * arrived before it existed.
     */
    private int fileNum = 0;

    private long fileSizeBytes = 0;

    /**
     * Device from the last show call; initProgressView reads it to choose the dialog title.
     */
    private NearByDeviceEx currentDevice;

    /**
     * Registered only while a dialog exists; on each configuration change it re-adapts the window
     * to the notch and closes the dialog when uiMode changed, for example on a night mode switch.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent == null || ctxt == null) {
                return;
            }

            if (!isDialogShowing()) {
                return;
            }

            if (!Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                return;
            }

            Resources res = ctxt.getResources();
            if (res == null || res.getConfiguration() == null) {
                return;
            }

            Configuration newConfig = res.getConfiguration();
            // Uses the stored context field, not the ctxt argument.
            UiUtil.adaptNotchWindow(context, dialog.getWindow(), true);

            if (uiMode != newConfig.uiMode) {
                uiMode = newConfig.uiMode;
                //Close current Progress dialogs.
                removeProgressDialog();
            }
        }
    };

    /**
     * Non-null from createProgressDialog until removeProgressDialog; also the identity the delayed
     * auto-close compares against.
     */
    private AlertDialog dialog = null;

    /**
     * Views inside the inflated layout; they are cleared with the dialog, so later updates only
     * change the data lists.
     */
    private HwTextView sendingFilesInfoView = null;
    private FloatContentUsersListView userListLayout = null;

    /**
     * Set by ensureContext only while null, so the first non-null context is kept until resetState
     * clears it.
     */
    private Context context = null;

    private MagicRingFloatProgress() {
    }

    public static MagicRingFloatProgress getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setInstantshareService(IInstantshareWidgetService instantshareService) {
        this.instantshareService = instantshareService;
    }

    /**
     * Rejects devices without an id. Under the lock, an id found in the finished map moves back to
     * the sending list. A device already in the sending list (by NearByDeviceEx equality) is
     * appended again when getIsFileCirculation is true and otherwise replaced in place. Any other
     * device is appended. The view, if any, is updated after the lock is released.
     */
    public void addDevice(NearByDeviceEx deviceEx) {
        if (deviceEx == null || TextUtils.isEmpty(deviceEx.getDeviceId())) {
            ElneDorLog.logError(TAG, "addDevice, device is null");
            return;
        }
        ElneDorLog.logInfo(TAG, "[MagicRingTag] addDevice: " + CommTransUtils.maskName(deviceEx.getBtName()));
        String devId = deviceEx.getDeviceId();
        synchronized (lock) {
            if (finishedDevices.keySet().contains(devId)) {
                ElneDorLog.logInfo(TAG, "[MagicRingTag] addDevice, finished set contains device");
                finishedDevices.remove(devId);
                sendingDevices.add(deviceEx);
            } else if (sendingDevices.contains(deviceEx)) {
                if (deviceEx.getIsFileCirculation()) {
                    ElneDorLog.logInfo(TAG, "[MagicRingTag] addDevice, device is magic link device");
                    sendingDevices.add(deviceEx);
                } else {
                    ElneDorLog.logInfo(TAG, "[MagicRingTag] addDevice, sending set contains device");
                    sendingDevices.set(sendingDevices.indexOf(deviceEx), deviceEx);
                }
            } else {
                ElneDorLog.logInfo(TAG, "[MagicRingTag] addDevice");
                sendingDevices.add(deviceEx);
            }
        }

        if (userListLayout == null) {
            return;
        }

        userListLayout.addUser(deviceEx, instantshareService);
    }

    /**
     * Only devices in the sending list are removed; finished devices stay in the finished map and
     * in the view.
     */
    public void removeDevice(NearByDeviceEx deviceEx) {
        if (deviceEx == null) {
            return;
        }
        synchronized (lock) {
            if (!sendingDevices.contains(deviceEx)) {
                return;
            }
            ElneDorLog.logWarn(TAG, "[MagicRingTag] removeDevice: " + CommTransUtils.maskName(deviceEx.getBtName()));
            sendingDevices.remove(deviceEx);
        }

        if (userListLayout == null) {
            return;
        }

        userListLayout.removeUser(deviceEx);
    }

    /**
     * Swaps the stored copy of a known device for the new object, then forwards count to the
     * view's updateDevice; devices in neither collection never reach the view.
     */
    public void refreshDevice(NearByDeviceEx device, int count) {
        ElneDorLog.logInfo(TAG, "color changed, refreshDevice " + count);
        if (device == null || TextUtils.isEmpty(device.getDeviceId())) {
            ElneDorLog.logError(TAG, "refreshDevice, param is null");
            return;
        }

        String devId = device.getDeviceId();
        if (TextUtils.isEmpty(devId)) {
            ElneDorLog.logWarn(TAG, "refreshDevice: deviceId is empty");
            return;
        }

        synchronized (lock) {
            if (finishedDevices.keySet().contains(devId)) {
                NearByDeviceEx old = finishedDevices.get(devId);
                if (old == null) {
                    ElneDorLog.logWarn(TAG, "deviceId is in finished list, but device is null");
                    return;
                }
                // Copies the finished status and value from the old copy so the replacement still
                // replays as finished in initUserList.
                device.setStatus(old.getStatus(), old.getStatusValue());
                finishedDevices.put(devId, device);
            } else if (sendingDevices.contains(device)) {
                sendingDevices.set(sendingDevices.indexOf(device), device);
            } else {
                ElneDorLog.detailLog(TAG, "device is not in sending or finished list");
                return;
            }
        }
        if (userListLayout == null) {
            return;
        }

        userListLayout.updateDevice(device, count);
    }

    /**
     * Reuses the current dialog, or builds one and replays the lists into it; either way it ends
     * with OK visible and Hide gone. If no context was ever given, nothing is shown.
     */
    public void showFailedDialog(Context ctxt, NearByDeviceEx device) {
        ElneDorLog.detailLog(TAG, "Create failed dialog.");

        ensureContext(ctxt);
        if (context == null) {
            return;
        }

        currentDevice = device;
        Context tmpContext = context;
        if (dialog == null) {
            createProgressDialog(tmpContext);
            if (dialog == null) {
                return;
            }
            initUserList();
            updateShareFileInfo(fileNum, fileSizeBytes);
        }

        showSuccessButtons();
    }

    /**
     * Always discards any current dialog and builds a new one, then replays the stored devices and
     * file info. deviceEx then gets two updates: status 1 with the given progress, then the given
     * status with progress 0.
     */
    public void showDialogWithStatus(Context ctxt, NearByDeviceEx deviceEx,
        int progress, int status) {
        ensureContext(ctxt);
        // Set before createProgressDialog because initProgressView reads it to pick the title.
        currentDevice = deviceEx;
        if (context == null) {
            return;
        }
        removeProgressDialog();

        createProgressDialog(context);
        if (dialog == null) {
            return;
        }

        initUserList();
        updateShareFileInfo(fileNum, fileSizeBytes);
        updateDeviceStatus(deviceEx, 1,
            progress);
        updateDeviceStatus(deviceEx, status, 0);
    }

    public boolean isDialogShowing() {
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Only forwards to the list view and stores nothing, so it has no effect while no dialog
     * exists.
     */
    public void updateDeviceStatus(NearByDeviceEx deviceEx, int status, int progress) {
        if (userListLayout == null) {
            return;
        }
        ElneDorLog.detailLog(TAG, "[MagicRingTag] updateStatus: " + CommTransUtils.maskName(deviceEx.getBtName()) +
            " status: " + status + " value: " + progress);
        userListLayout.updateStatus(deviceEx, status, progress);
    }

    /**
     * updateShareFileInfo
     * 发送文件总个数/总大小
     *
     * @param fileNum       文件个数
     * @param fileSizeBytes 文件总大小
     */
    public void updateShareFileInfo(int fileNum, long fileSizeBytes) {
        ElneDorLog.logInfo(TAG, "updateShareFileInfo: fileNum=" + fileNum + ", fileSizeBytes=" + fileSizeBytes);
        this.fileSizeBytes = fileSizeBytes;
        this.fileNum = fileNum;

        if (sendingFilesInfoView == null || context == null) {
            return;
        }

        // The plural form is chosen by fileNum, and the message is filled with fileNum and the
        // size text from Formatter.formatFileSize.
        String progressText = context.getResources().getQuantityString(R.plurals.hw_share_sending_files_info,
            fileNum, fileNum, Formatter.formatFileSize(context, fileSizeBytes));
        sendingFilesInfoView.setText(progressText);
    }

    /**
     * 结束后更新某个设备的结果
     *
     * @param deviceEx 设备
     * @param status   状态
     * @param result   结果
     * @param isSend   是否计入成功数
     */
    public void updateDeviceResult(NearByDeviceEx deviceEx, int status, boolean result, boolean isSend) {
        if (deviceEx == null || TextUtils.isEmpty(deviceEx.getDeviceId())) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] updateDevRes: deviceEx is null, status: " + status +
                ", res: " + result + ", ref: " + isSend);
            return;
        }
        ElneDorLog.logInfo(TAG, "[MagicRingTag] updateDevRes: " + CommTransUtils.maskName(deviceEx.getBtName())
            + ", status: " + status + ", res: " + result + ", ref: " + isSend);
        // Runs even without a dialog, so the result is stored and shown by the next replay.
        markDeviceFinished(deviceEx.getDeviceId(), deviceEx);

        if (status == 107 && isSend) {
            successDeviceCount++;
        }

        if (userListLayout == null) {
            return;
        }

        userListLayout.updateFinishedStatus(deviceEx, result);
    }

    /**
     * Can be called with no dialog, in which case it only drops the view references. Device lists,
     * file info and context are kept, so a later show call can rebuild the same content.
     */
    public void removeProgressDialog() {
        ElneDorLog.detailLog(TAG, "Remove progressDialog");

        if (dialog != null) {
            // Unregisters before dismissing, while context still holds the object the receiver was
            // registered on.
            unregisterConfigReceiver();
            dialog.dismiss();
            dialog = null;
        }

        userListLayout = null;
        sendingFilesInfoView = null;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Failure, which the OK button also sends, closes the dialog and clears all session state. On
     * success, isMagicLink selects handleConfirmedFinish, which keeps a showing dialog open with
     * the OK button. Otherwise handleUnconfirmedFinish shows success and closes the dialog three
     * seconds later.
     */
    public void updateFinishStatus(boolean isSuccess, boolean isMagicLink) {
        ElneDorLog.logInfo(TAG, "Update finish status:" + isSuccess + isMagicLink);
        this.magicLink = isMagicLink;
        if (!isSuccess) {
            removeProgressDialog();
            setConfirmed(false);
            resetState();
            return;
        }

        if (isMagicLink) {
            handleConfirmedFinish();
        } else {
            handleUnconfirmedFinish();
        }
    }

    /**
     * Create progress dialogs.
     *
     * @param context The context for dialogs.
     */
    private void createProgressDialog(Context context) {
        View progressView = initProgressView(context);
        if (progressView == null) {
            ElneDorLog.logWarn(TAG, "progressView is null, cannot create dialog");
            return;
        }

        // The second argument of this AlertDialog.Builder constructor is the theme resource id.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 33947691);
        builder.setView(progressView);
        // Hide button
        builder.setPositiveButton(context.getResources().getString(R.string.accept_info_hide),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeProgressDialog();
                    DataReport.reportClickAction("hide");
                }
            });
        // OK button
        builder.setNeutralButton(context.getResources().getString(R.string.preview_printer_busy_know),
            new OkButtonListener());
        dialog = builder.create();
        Window window = dialog.getWindow();
        if (window != null) {
            // TYPE_APPLICATION_OVERLAY lets the dialog appear over other apps without an activity;
            // Android requires the overlay permission for this window type.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        // Dialog buttons exist only after show(), so their visibility is set afterwards: during
        // progress Hide is visible and OK is gone, and showSuccessButtons swaps them.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);

        // Registered after show so that the receiver's isDialogShowing check passes;
        // removeProgressDialog is the matching unregister.
        registerConfigReceiver();
    }

    /**
     * Create progress view for transfer files.
     *
     * @param context The context of dialog view.
     * @return View The contain progress view.
     */
    private View initProgressView(Context context) {
        ElneDorLog.detailLog(TAG, "initProgressView.");
        LayoutInflater mInflater = LayoutInflater.from(context);

        if (mInflater == null) {
            ElneDorLog.logWarn(TAG, "inflater is null.");
            return null;
        }

        // Inflated with no parent because the dialog builder attaches the view itself.
        View progressView = mInflater.inflate(R.layout.float_layout_progress_dialog, null);
        if (progressView == null) {
            ElneDorLog.logWarn(TAG, "cannot inflate progressView.");
            return progressView;
        }

        sendingFilesInfoView = (HwTextView) progressView.findViewById(R.id.hw_share_sending_files_info);
        userListLayout = (FloatContentUsersListView) progressView.findViewById(R.id.float_listview_content_user_list);

        TextView progreeTitleView = (HwTextView) progressView.findViewById(R.id.float_progress_title);
        // The title depends on currentDevice, which the calling show method sets before this runs.
        if (currentDevice != null && currentDevice.getIsFileCirculation()) {
            progreeTitleView.setText(context.getResources().getString(R.string.default_content));
        } else {
            progreeTitleView.setText(context.getResources().getString(R.string.default_content_disabled_title_1));
        }

        // Baseline for the receiver's uiMode comparison.
        uiMode = context.getResources().getConfiguration().uiMode;

        return progressView;
    }

    /**
     * Fills a fresh list view from stored data: first the sending devices under the lock, then the
     * finished devices with their stored status and result. Status 107 or 105 is replayed as a
     * positive result, and isSend false leaves successDeviceCount unchanged.
     */
    private void initUserList() {
        if (userListLayout == null) {
            ElneDorLog.logWarn(TAG, "mUserListLayout is null, cannot init user data.");
            return;
        }

        synchronized (lock) {
            for (NearByDeviceEx device : sendingDevices) {
                userListLayout.addUser(device, instantshareService);
            }
        }

        for (NearByDeviceEx device : finishedDevices.values()) {
            if (device == null) {
                continue;
            }
            userListLayout.addUser(device, instantshareService);
            int status = device.getStatus();
            updateDeviceStatus(device, status, device.getStatusValue());
            if (status == 107 || status == 105) {
                // updateDeviceResult puts the device back into finishedDevices during this loop;
                // the weakly consistent ConcurrentHashMap iterator does not throw on that.
                updateDeviceResult(device, status, true, false);
            } else {
                updateDeviceResult(device, status, false, false);
            }
        }
    }

    /**
     * Stores the device in the finished map under its id, keeping the icon colours of the entry it
     * replaces, whether that entry came from the sending list or an earlier finished entry. An
     * unknown device is still stored with its own colours.
     */
    private void markDeviceFinished(String deviceId, NearByDeviceEx deviceEx) {
        NearByDeviceEx old = null;
        synchronized (lock) {
            if (sendingDevices.contains(deviceEx)) {
                int index = sendingDevices.indexOf(deviceEx);
                if (index >= 0 && index <= sendingDevices.size() - 1) {
                    old = sendingDevices.get(index);
                }
                sendingDevices.remove(deviceEx);
            } else if (finishedDevices.keySet().contains(deviceId)) {
                old = finishedDevices.get(deviceId);
            } else {
                ElneDorLog.logWarn(TAG, "finishedDevice is not in sending or finished list");
            }
        }

        // refresh device
        if (old != null) {
            deviceEx.setColor(old.getColor());
            deviceEx.setSmallIconColor(old.getSmallIconColor());
        }
        // Done outside the lock because finishedDevices is a concurrent map.
        finishedDevices.put(deviceId, deviceEx);
    }

    /**
     * ShowSuccessDialog
     */
    private void showSuccessDialog() {
        ElneDorLog.detailLog(TAG, "Create succss dialog, mSuccessDeviceCount=" + successDeviceCount);

        if (context == null) {
            ElneDorLog.logError(TAG, "Context is null.");
            return;
        }
        showSuccessButtons();
        // Only this dialog is closed 3 s later; a newer one is left alone.
        final AlertDialog successDialog = dialog;
        // Posted to the main looper, so the comparison and the dismissal run on the UI thread
        // three seconds later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog == successDialog) {
                dismissIfShowing();
            }
        }, 3000L);
    }

    /**
     * If the dialog was already hidden or closed, nothing happens and the session data stays.
     */
    private void dismissIfShowing() {
        if (isDialogShowing()) {
            // remove the dialog first, the receiver needs the context that resetState() clears
            removeProgressDialog();
            resetState();
        }
    }

    /**
     * Needs a non-null dialog; callers either create one first or check isDialogShowing.
     */
    private void showSuccessButtons() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
    }

    /**
     * Android throws IllegalArgumentException for a receiver that is not registered on this
     * context; it is logged and ignored.
     */
    private void unregisterConfigReceiver() {
        if (context == null) {
            return;
        }
        try {
            context.unregisterReceiver(configReceiver);
        } catch (IllegalArgumentException ex) {
            ElneDorLog.logError(TAG, "unregisterReceiver error.");
        }
    }

    /**
     * Only broadcasts from senders holding the named permission are delivered, and
     * RECEIVER_EXPORTED lets senders outside this app reach the receiver.
     */
    private void registerConfigReceiver() {
        if (context == null) {
            return;
        }
        IntentFilter configFilter = new IntentFilter();
        configFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(configReceiver, configFilter,
            "com.hihonor.instantshare.permission.HONOR_INSTANTSHARE", null,
            Context.RECEIVER_EXPORTED);
    }

    /**
     * With the dialog showing, it switches to the OK button and waits for the user. With no
     * dialog, it tears down only if setConfirmed(true) was called; otherwise all state is kept.
     */
    private void handleConfirmedFinish() {
        if (isDialogShowing()) {
            showSuccessButtons();
        } else {
            if (confirmed) {
                removeProgressDialog();
                resetState();
            } else {
                ElneDorLog.detailLog(TAG, "Failed, waiting confirmed.");
            }
        }
    }

    private void handleUnconfirmedFinish() {
        if (isDialogShowing()) {
            showSuccessDialog();
        } else {
            // remove the dialog first, the receiver needs the context that resetState() clears
            removeProgressDialog();
            resetState();
        }
    }

    /**
     * Clears session data but not the dialog or views, so callers run removeProgressDialog first.
     * Clearing context means the next show call must supply one.
     */
    private void resetState() {
        synchronized (lock) {
            sendingDevices.clear();
        }
        finishedDevices.clear();
        fileSizeBytes = 0;
        fileNum = 0;
        successDeviceCount = 0;
        magicLink = false;
        context = null;
        setConfirmed(false);
    }

    private void ensureContext(Context ctxt) {
        if (context == null) {
            if (ctxt == null) {
                ElneDorLog.logError(TAG, "Context is null.");
                return;
            }
            context = ctxt;
        }
    }

    /**
     * OK ends the session the same way a failed finish does: the dialog closes and all state
     * resets.
     */
    private class OkButtonListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            updateFinishStatus(false, false);
            DataReport.reportClickAction("ok");
        }
    }
}
