/*
 * Process-wide singleton that drives a floating overlay dialog showing send progress and results
 * per device. As results arrive, devices move from mSendingDevices, guarded by mLock, into
 * mFinishedDevices, keyed by device id. Both collections, together with the file count and size,
 * outlive the dialog, so initUserList can replay them whenever the dialog is rebuilt. The dialog
 * starts with a Hide button and switches to a single neutral button on failure or success. While
 * the dialog is shown, a configuration receiver adapts it for the notch and dismisses it when the
 * UI mode changes. updateFinishStatus chooses between full teardown, waiting for confirmation, and
 * a success dialog that closes itself.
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

import app.elnedor.utils.DataReport;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.uikit.phone.hwtextview.widget.HwTextView;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class FloatProgressManager {
    /**
     * Devices with a result, keyed by HwPrintUtils.getDeviceId; a concurrent map, so it is read
     * and written outside mLock.
     */
    private ConcurrentHashMap<String, NearByDeviceEx> mFinishedDevices = new ConcurrentHashMap<>();
    private boolean mFinished = false;
    /**
     * File count and size last given to updateFileInfo, kept so that a rebuilt dialog can show
     * them again.
     */
    private int mFileNum = 0;
    /**
     * Devices still sending, in insertion order. Every access goes through mLock, and a
     * file-circulation device may appear more than once.
     */
    private List<NearByDeviceEx> mSendingDevices = new LinkedList<>();
    private AlertDialog mProgressDialog = null;
    private HwTextView mProgressText = null;
    private FloatContentUsersListView mUserListView = null;
    /**
     * Incremented only for result 107 with success true; cleared by resetState.
     */
    private int mSuccessDeviceCount = 0;
    /**
     * First non-null context bound since the last reset. It is used to build the dialog and to
     * register and unregister the receiver.
     */
    private Context mContext = null;
    private long mFileSizeBytes = 0;
    /**
     * Set by setConfirmed; an unconfirmed finish with a hidden dialog tears down only when this is
     * true.
     */
    private boolean mIsConfirmed = false;
    /**
     * Device from the latest show call; it decides the dialog title.
     */
    private NearByDeviceEx mCurrentDevice;
    /**
     * uiMode captured when the progress view was built, compared on each configuration change.
     */
    private int mUiMode = 0;
    private final Object mLock = new Object();
    private IInstantshareWidgetService mWidgetService;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Broadcasts are ignored unless a dialog is currently showing.
            if (arg1 == null || arg0 == null || !FloatProgressManager.this.isDialogShowing()) {
                return;
            }
            String action = arg1.getAction();
            if ("android.intent.action.CONFIGURATION_CHANGED".equals(action)) {
                Resources currentRes = arg0.getResources();
                if (currentRes == null || currentRes.getConfiguration() == null) {
                    return;
                }

                Configuration newConfig = currentRes.getConfiguration();
                // Reapplies notch adaptation to the dialog window after every configuration
                // change.
                UiUtil.adaptNotchWindow(mContext, mProgressDialog.getWindow(), true);
                // A UI mode change, such as switching night mode, dismisses the dialog rather than
                // restyling it. The device lists remain for the next show.
                if (mUiMode != newConfig.uiMode) {
                    FloatProgressManager.this.mUiMode = newConfig.uiMode;
                    dismissProgressDialog();
                }
            }
        }
    };

    private FloatProgressManager() {
    }

    /**
     * Holder idiom: the instance is created on the first call, and class initialization ensures
     * only one is made.
     */
    public static FloatProgressManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Keeps the first non-null context until resetState clears it; later contexts are ignored,
     * even if they differ.
     */
    private void bindContext(Context context) {
        if (mContext == null) {
            if (context == null) {
                ElneDorLog.logError("FloatProgress", "Context is null.");
                return;
            }
            mContext = context;
        }
    }

    /**
     * Returns null if inflation fails. Otherwise it caches the text and list widgets in fields and
     * records the current uiMode.
     */
    private View createProgressView(Context context) {
        ElneDorLog.debugLog("FloatProgress", "initProgressView.");
        LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater == null) {
            ElneDorLog.logWarn("FloatProgress", "inflater is null.");
            return null;
        }

        View view = inflater.inflate(R.layout.float_layout_progress_dialog, null);
        if (view == null) {
            ElneDorLog.logWarn("FloatProgress", "cannot inflate progressView.");
            return view;
        }

        mProgressText = view.findViewById(R.id.hw_share_sending_files_info);
        mUserListView = view.findViewById(R.id.float_listview_content_user_list);
        HwTextView title_text = view.findViewById(R.id.float_progress_title);
        // File-circulation transfers get the default_content title; all others get the
        // disabled-title string.
        if (mCurrentDevice != null && mCurrentDevice.getIsFileCirculation()) {
            title_text.setText(context.getResources().getString(R.string.default_content));
        } else {
            title_text.setText(context.getResources().getString(R.string.default_content_disabled_title_1));
        }
        mUiMode = context.getResources().getConfiguration().uiMode;
        return view;
    }

    /**
     * Replays stored state into a freshly built list: sending devices first, under the lock, then
     * finished devices with their saved progress and result. Finished devices are replayed with
     * success false, so mSuccessDeviceCount is not incremented again, and statuses 107 and 105 are
     * passed with notShare true.
     */
    private void initUserList() {
        if (mUserListView == null) {
            ElneDorLog.logWarn("FloatProgress", "mUserListLayout is null, cannot init user data.");
            return;
        }

        synchronized (mLock) {
            for (NearByDeviceEx device : mSendingDevices) {
                mUserListView.addUser(device, mWidgetService);
            }
        }

        Collection<NearByDeviceEx> finishedDevices = mFinishedDevices.values();
        for (NearByDeviceEx device : finishedDevices) {
            if (device == null) {
                continue;
            }

            mUserListView.addUser(device, mWidgetService);
            int status = device.getStatus();
            updateDeviceProgress(device, status, device.getStatusValue());
            if (status != 107 && status != 105) {
                updateDeviceResult(device, status, false, false);
            } else {
                updateDeviceResult(device, status, true, false);
            }
        }
    }

    public void setWidgetService(IInstantshareWidgetService service) {
        mWidgetService = service;
    }

    /**
     * Ignores null devices and empty ids. Otherwise it moves the device into the finished map,
     * counts it as successful only when transResult is 107 and success is true, and updates its
     * row if the list exists.
     */
    public void updateDeviceResult(NearByDeviceEx device, int transResult, boolean notShare,
        boolean success) {
        ElneDorLog.logInfo("FloatProgress",
            "updateDevRes:status=" + transResult + ",res=" + notShare + ",ref=" + success);
        if (device == null) {
            return;
        }

        String deviceId = HwPrintUtils.getDeviceId(device);
        if (TextUtils.isEmpty(deviceId)) {
            ElneDorLog.logWarn("FloatProgress", "deviceId is empty");
            return;
        }

        recordFinishedDevice(deviceId, device);
        if (transResult == 107 && success) {
            mSuccessDeviceCount++;
        }

        if (mUserListView == null) {
            return;
        }
        mUserListView.updateFinishedStatus(device, notShare);
    }

    /**
     * Always stores the values but changes the text only while a progress view exists. For
     * example, fileNum 3 selects the plural form for 3 and fills in 3 and the formatted byte size.
     */
    public void updateFileInfo(int fileNum, long fileSizeBytes) {
        ElneDorLog.logInfo("FloatProgress",
            "updateShareFileInfo: fileNum=" + fileNum + ", fileSizeBytes=" + fileSizeBytes);
        mFileSizeBytes = fileSizeBytes;
        mFileNum = fileNum;
        if (mProgressText != null && mContext != null) {
            String info = mContext.getResources().getQuantityString(
                R.plurals.hw_share_sending_files_info,
                fileNum, fileNum,
                Formatter.formatFileSize(mContext, fileSizeBytes));
            mProgressText.setText(info);
        }
    }

    public void updateDeviceProgress(NearByDeviceEx device, int status, int deviceProgress) {
        if (mUserListView == null) {
            return;
        }
        mUserListView.updateStatus(device, status, deviceProgress);
    }

    /**
     * Three cases. A device already finished is taken out of the finished map and appended as
     * sending again. A device already sending is replaced in place, except file-circulation
     * devices, which are appended as another entry. Any other device is appended. The row is added
     * only if the list view exists.
     */
    public void addDevice(NearByDeviceEx device) {
        if (device == null || TextUtils.isEmpty(HwPrintUtils.getDeviceId(device))) {
            ElneDorLog.logError("FloatProgress", "addDevice, device is null");
            return;
        }
        ElneDorLog.logInfo("FloatProgress", "addDevice, device is " + device.getBtName());
        String deviceId = HwPrintUtils.getDeviceId(device);
        synchronized (mLock) {
            if (mFinishedDevices.keySet().contains(deviceId)) {
                ElneDorLog.logInfo("FloatProgress", "addDevice, finished set contains device");
                mFinishedDevices.remove(deviceId);
                mSendingDevices.add(device);
            } else if (mSendingDevices.contains(device)) {
                if (device.getIsFileCirculation()) {
                    ElneDorLog.logInfo("FloatProgress", "addDevice, device is magic link device");
                    mSendingDevices.add(device);
                } else {
                    ElneDorLog.logInfo("FloatProgress", "addDevice, sending set contains device");
                    int devEntityId = mSendingDevices.indexOf(device);
                    mSendingDevices.set(devEntityId, device);
                }
            } else {
                ElneDorLog.logInfo("FloatProgress", "addDevice");
                mSendingDevices.add(device);
            }
        }

        if (mUserListView == null) {
            return;
        }
        mUserListView.addUser(device, mWidgetService);
    }

    /**
     * Reuses the current dialog if there is one. Otherwise it builds the dialog and replays the
     * stored devices and file info, then leaves only the neutral button. With no usable context
     * nothing is shown.
     */
    public void showFailedDialog(Context context, NearByDeviceEx device) {
        ElneDorLog.debugLog("FloatProgress", "Create failed dialog.");

        bindContext(context);
        if (mContext == null) {
            return;
        }
        mCurrentDevice = device;
        if (mProgressDialog == null) {
            showProgressDialog(mContext);
            if (mProgressDialog == null) {
                return;
            }
            initUserList();
            updateFileInfo(this.mFileNum, this.mFileSizeBytes);
        }
        showNeutralOnly();
    }

    /**
     * Always dismisses any current dialog and builds a new one, then replays stored state and
     * applies this device's progress.
     */
    public void showProgressForDevice(Context context, NearByDeviceEx device, int deviceProgress,
        int totalProgress) {
        bindContext(context);
        mCurrentDevice = device;
        if (mContext == null) {
            return;
        }
        dismissProgressDialog();
        showProgressDialog(mContext);
        if (mProgressDialog == null) {
            return;
        }

        initUserList();
        updateFileInfo(this.mFileNum, this.mFileSizeBytes);
        updateDeviceProgress(device, 1, deviceProgress);
        updateDeviceProgress(device, totalProgress, 0);
    }

    public boolean isDialogShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    /**
     * Swaps in a new instance of a tracked device. A finished device first takes the stored
     * status, then replaces its map entry. A sending device replaces its list entry, and an
     * untracked device is ignored.
     */
    public void refreshDevice(NearByDeviceEx device, int uiMode) {
        ElneDorLog.logInfo("FloatProgress", "color changed, refreshDevice " + uiMode);
        if (device == null) {
            ElneDorLog.logError("FloatProgress", "refreshDevice, device is null");
            return;
        }

        String deviceId = HwPrintUtils.getDeviceId(device);
        if (TextUtils.isEmpty(deviceId)) {
            ElneDorLog.logWarn("FloatProgress", "deviceId is empty");
            return;
        }

        synchronized (mLock) {
            if (mFinishedDevices.keySet().contains(deviceId)) {
                NearByDeviceEx existDevice = mFinishedDevices.get(deviceId);
                if (existDevice == null) {
                    ElneDorLog.logWarn("FloatProgress", "deviceId is in finished list, but device is null");
                    return;
                }

                device.setStatus(existDevice.getStatus(), existDevice.getStatusValue());
                mFinishedDevices.put(deviceId, device);
            } else {
                if (!mSendingDevices.contains(device)) {
                    ElneDorLog.debugLog("FloatProgress", "device is not in sending or finished list");
                    return;
                }

                int deviceEntityId = mSendingDevices.indexOf(device);
                mSendingDevices.set(deviceEntityId, device);
            }
        }

        if (mUserListView == null) {
            return;
        }
        mUserListView.updateDevice(device, uiMode);
    }

    /**
     * Only devices in the sending list are removed; finished devices stay in the finished map.
     */
    public void removeDevice(NearByDeviceEx device) {
        if (device == null) {
            return;
        }

        synchronized (mLock) {
            if (!mSendingDevices.contains(device)) {
                return;
            }

            mSendingDevices.remove(device);
        }

        if (mUserListView == null) {
            return;
        }
        mUserListView.removeUser(device);
    }

    /**
     * Drops the list and text widgets even when no dialog exists, so later updates change only
     * stored state until a new dialog is built.
     */
    public void dismissProgressDialog() {
        ElneDorLog.debugLog("FloatProgress", "Remove progressDialog");
        if (mProgressDialog != null) {
            unregisterConfigReceiver();
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mUserListView = null;
        mProgressText = null;
    }

    /**
     * canceledByUser false tears down at once: the dialog is dismissed, confirmation is cleared
     * and all state is reset. Otherwise finished true goes to handleUnconfirmedFinish and finished
     * false to handleHiddenFinish.
     */
    public void updateFinishStatus(boolean canceledByUser, boolean finished) {
        ElneDorLog.logInfo("FloatProgress", "Update finish status:" + canceledByUser + finished);
        mFinished = finished;
        if (!canceledByUser) {
            dismissProgressDialog();
            setConfirmed(false);
            resetState();
        } else if (finished) {
            handleUnconfirmedFinish();
        } else {
            handleHiddenFinish();
        }
    }

    /**
     * A visible dialog becomes the self-closing success dialog; a hidden one is dismissed and the
     * state reset.
     */
    private void handleHiddenFinish() {
        if (isDialogShowing()) {
            showSuccessDialog();
        } else {
            dismissProgressDialog();
            resetState();
        }
    }

    /**
     * A visible dialog switches to the neutral button for the user to acknowledge. A hidden one is
     * torn down only if already confirmed; otherwise the state is kept until then.
     */
    private void handleUnconfirmedFinish() {
        if (isDialogShowing()) {
            showNeutralOnly();
        } else if (mIsConfirmed) {
            dismissProgressDialog();
            resetState();
        } else {
            ElneDorLog.debugLog("FloatProgress", "Failed, waiting confirmed.");
        }
    }

    public void setConfirmed(boolean isConfirmed) {
        mIsConfirmed = isConfirmed;
    }

    /**
     * Reached only from handleHiddenFinish while the dialog is showing, so mProgressDialog is
     * non-null here.
     */
    private void showSuccessDialog() {
        ElneDorLog.debugLog("FloatProgress", "Create succss dialog, mSuccessDeviceCount=" + mSuccessDeviceCount);
        if (mContext == null) {
            ElneDorLog.logError("FloatProgress", "Context is null.");
            return;
        }
        showNeutralOnly();
        // Closes this dialog about 3 seconds later on the main thread. dismissDialog checks
        // isShowing, so an earlier dismissal is harmless, and a newer dialog is left alone.
        final AlertDialog successDialog = mProgressDialog;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (FloatProgressManager.this.mProgressDialog == successDialog) {
                FloatProgressManager.this.dismissDialog();
            }
        }, 3000);
    }

    /**
     * Builds and shows the overlay dialog from the progress view, and returns without a dialog
     * when inflation fails.
     */
    private void showProgressDialog(Context context) {
        View progressView = createProgressView(context);
        if (progressView == null) {
            ElneDorLog.logWarn("FloatProgress", "progressView is null, cannot create dialog");
            return;
        }

        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context, 33947691);
        builder.setView(progressView);
        builder.setPositiveButton(
            context.getResources().getString(R.string.accept_info_hide),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissProgressDialog();
                    DataReport.reportClickAction("hide");
                }
            });
        builder.setNeutralButton(context.getResources().getString(R.string.preview_printer_busy_know),
            new NeutralClickListener());

        mProgressDialog = builder.create();
        Window window = mProgressDialog.getWindow();
        if (window != null) {
            // TYPE_APPLICATION_OVERLAY lets the dialog appear above other apps without an activity
            // window.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        mProgressDialog.show();
        // Buttons are looked up only after show(), since AlertDialog creates them then. The dialog
        // starts with Hide visible and the neutral button gone.
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
        mProgressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
        // Registered on mContext, the same context unregisterConfigReceiver later uses.
        registerConfigReceiver();
    }

    /**
     * Requires mProgressDialog to be non-null; each caller checks this first.
     */
    private void showNeutralOnly() {
        mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        mProgressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
    }

    /**
     * Used by the delayed success close; does nothing if the dialog is no longer showing.
     */
    private void dismissDialog() {
        if (isDialogShowing()) {
            dismissProgressDialog();
        }
    }

    /**
     * Clears all transfer state, including the bound context, so the next show binds whatever
     * context it is given.
     */
    private void resetState() {
        synchronized (mLock) {
            mSendingDevices.clear();
        }
        mFinishedDevices.clear();
        mFileSizeBytes = 0;
        mFileNum = 0;
        mSuccessDeviceCount = 0;
        mFinished = false;
        mContext = null;
        setConfirmed(false);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is logged and ignored.
     */
    private void unregisterConfigReceiver() {
        if (mContext == null) {
            return;
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            ElneDorLog.logError("FloatProgress", "unregisterReceiver error.");
        }

    }

    /**
     * Only senders holding the instantshare permission can deliver broadcasts to this receiver.
     */
    private void registerConfigReceiver() {
        if (mContext == null) {
            return;
        }
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
        mContext.registerReceiver(mReceiver, intFilter, "com.hihonor.instantshare.permission.HONOR_INSTANTSHARE",
            null, 2);
    }

    /**
     * Moves a device into the finished map, copying its color and small-icon color from the entry
     * it replaces, whether that came from the sending list or an earlier finished record. A device
     * found in neither is still recorded, only without inherited colors.
     */
    private void recordFinishedDevice(String deviceId, NearByDeviceEx device) {
        NearByDeviceEx oldDevice = null;
        synchronized (mLock) {
            if (mSendingDevices.contains(device)) {
                int index = mSendingDevices.indexOf(device);
                if (index >= 0 && index <= mSendingDevices.size() - 1) {
                    oldDevice = mSendingDevices.get(index);
                }
                // remove drops only the first equal entry from the sending list.
                mSendingDevices.remove(device);
            } else if (mFinishedDevices.keySet().contains(deviceId)) {
                oldDevice = mFinishedDevices.get(deviceId);
            } else {
                ElneDorLog.logWarn("FloatProgress", "finishedDevice is not in sending or finished list");
            }
        }
        if (oldDevice != null) {
            device.setColor(oldDevice.getColor());
            device.setSmallIconColor(oldDevice.getSmallIconColor());
        }
        mFinishedDevices.put(deviceId, device);
    }

    private static class SingletonHolder {
        private static final FloatProgressManager INSTANCE = new FloatProgressManager();
    }

    /**
     * The neutral button ends the session as a finish not cancelled by the user, so the dialog is
     * dismissed and all state is reset.
     */
    private class NeutralClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            FloatProgressManager.this.updateFinishStatus(false, false);
            DataReport.reportClickAction("ok");
        }
    }
}
