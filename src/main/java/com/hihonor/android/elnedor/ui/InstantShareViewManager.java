/*
 * Drives a nearby-share view from a bound widget service. The constructor starts a worker thread
 * and binds WidgetService from it. On connect, the manager counts itself as a UI client and syncs
 * the view's enabled state and sending list. On the worker thread it then starts FloatingService
 * and registers its callbacks. Service callbacks arrive in WidgetCallbackImpl and become uiHandler
 * messages, which make every view update. Devices without a NearbyDevice are held in a printer map
 * on the worker thread and reach the view only while the current content contains a printable file
 * type. View events go through ShareViewListener, which records the SendBean and forwards sends,
 * cancels and prints to the service, optionally routing sends through resolveHandler, whose reply
 * ShareHandler handles. onDestroy tears all of this down in a fixed order.
 */
package com.hihonor.android.elnedor.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.Toast;

import com.hihonor.android.app.admin.DeviceP2PManager;
import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.elnedor.service.FloatingService;
import com.hihonor.android.elnedor.service.WidgetService;
import com.hihonor.android.instantshare.R;
import com.hihonor.nearbysdk.NearbyDevice;

import app.file.FileInfo;
import app.file.FileType;
import app.file.FileUtils;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.IosShareUtils;
import app.elnedor.utils.ShareUiUtils;
import app.elnedor.utils.ThreadPoolUtil;
import talrorel.TalroRel;
import talrorel.ShareCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns one share view and one service binding. All view changes come from uiHandler, and all uri
 * parsing and printer bookkeeping come from fileHandler.
 */
public class InstantShareViewManager {
    private static final String TAG = "ViewManager";

    /**
     * Guards the static clientCount, which every instance in the process shares, so concurrent
     * increments and decrements see a consistent value.
     */
    private static final Object CLIENT_COUNT_LOCK = new Object();

    /**
     * Number of counted UI clients. It never goes below zero, and each change is pushed to the
     * service with setUiClientCount.
     */
    private static int clientCount = 0;

    /**
     * Parsed file types that make printers appear. checkUriTypes compares each uri's FileInfo type
     * against this list.
     */
    private static final FileType[] SUPPORTED_FORMATS = new FileType[] {
        FileType.PDF, FileType.JPEG, FileType.PNG, FileType.BMP,
        FileType.WEBP, FileType.DNG, FileType.GIF, FileType.HEIC
    };

    private Context context;

    private InstantshareView shareView;

    /**
     * Started in the constructor and quit in onDestroy. Its looper runs fileHandler, so service
     * binding, uri parsing and printer updates stay off the thread that built the manager.
     */
    private HandlerThread workerThread = new HandlerThread("InstantShareViewManager");

    /**
     * Built by the no-argument Handler constructor during field initialisation, so it uses the
     * looper of the thread constructing the manager. Every shareView update driven by service
     * callbacks goes through it.
     */
    private Handler uiHandler = new UiHandler();

    private ShareViewListener viewListener = new ShareViewListener();

    /**
     * Ids from HwPrintUtils.getDeviceId for devices currently being sent or printed to.
     * updateSendingStatus reports to resolveHandler only when this list goes from empty to
     * non-empty or back.
     */
    private List<String> sendingDeviceIds = new ArrayList<>();

    /**
     * Returned by getShareHandler. Messages sent to it carry a map with KEY_DEVICE and
     * KEY_URI_LIST and are handled by ShareHandler.
     */
    private Handler shareHandler;

    private Handler fileHandler;

    /**
     * Content to share. setShareUris and setShareText replace it, setSendBean stores the caller's
     * instance, and sends, printing and oneTouchCallback read it. Sends are skipped while it is
     * null.
     */
    private SendBean sendBean;

    /**
     * Binder proxy, null until onServiceConnected and again after onServiceDisconnected. Wrappers
     * that catch Exception, such as send or startDiscovery, log instead of throwing when it is
     * null; others check for null first.
     */
    private IInstantshareWidgetService widgetService;

    /**
     * Binder stub registered with the service. It also owns the printer map, the thumbnail cache
     * and the flags that fileHandler's resolution work uses.
     */
    private WidgetCallbackImpl widgetCallback;

    private ActionCallback actionCallback;

    private ServiceConnection serviceConnection = new WidgetServiceConnection();

    /**
     * Last enabled state read from the service. setEnabledState reports whether a new value
     * changed it.
     */
    private boolean enabled;

    /**
     * Written on the worker thread by handleResolvedUris and checkUriTypes. It decides whether
     * printers are shown after a scan.
     */
    private boolean showPrinter;

    /**
     * Toast text shown when a receiver's nearby version is below minNearbyVersion. Both come from
     * setShareUris.
     */
    private String toastText;

    /**
     * Zero disables the receiver version check in isEnableSendUri.
     */
    private int minNearbyVersion;

    /**
     * True once both callbacks are registered on the current binder. registerCallbacks and
     * unregisterCallbacks are synchronized, so registration happens at most once per connection.
     */
    private volatile boolean callbacksRegistered = false;

    /**
     * Per-instance guard so that reconnects do not add this manager to clientCount a second time.
     */
    private boolean clientCounted = false;

    /**
     * Set when a send is handed to resolveHandler and cleared when ShareHandler handles the reply.
     * updateBackground passes it to the service.
     */
    private volatile boolean sharing = false;

    /**
     * Optional. When it is null, sends go straight to the service, no privacy resolution happens
     * and sending status is not reported.
     */
    private Handler resolveHandler;

    /**
     * Registered by activateShare through TalroRel.activate. When data arrives, it shares the
     * current sendBean through TalroRel; state changes are only logged.
     */
    ShareCallback oneTouchCallback = new ShareCallback() {
        @Override
        public void onStateChanged(int onStateNum, int type, String info) {
            ElneDorLog.logError(TAG, "onStateChange:" + onStateNum + " " + type);
        }

        @Override
        public void onDataReceived(int onDataNum, String data) {
            ElneDorLog.logInfo(TAG, "onOneTouchEvent: remoteDevType: " + onDataNum + " para: " + data);
            if (sendBean == null) {
                ElneDorLog.logWarn(TAG, "mSendBean is null");
                return;
            }
            // A return value of 0 counts as success. Any other value is only logged, and there is
            // no retry.
            int ret = TalroRel.getInstance().share(buildShareData());
            if (ret != 0) {
                ElneDorLog.logError(TAG, "send para error, ret = " + ret);
            }
        }

        // Copies the uri list and text into ShareData and puts the send type, album and selection
        // query strings, third-share flag, count and size into the extras bundle under fixed keys.
        private TalroRel.ShareData buildShareData() {
            TalroRel.ShareData shareData = new TalroRel.ShareData();
            shareData.setUris(sendBean.getUriList());
            shareData.setText(sendBean.getStrText());
            Bundle extras = new Bundle();
            extras.putInt("sendType", sendBean.getSendType());
            extras.putString("KEY_ALBUM_ITEMS_COUNT_URI", sendBean.getAlbumCountUri());
            extras.putString("KEY_ALBUM_ITEMS_URI", sendBean.getAlbumItemsUri());
            extras.putString("KEY_MEDIA_SET_PATH", sendBean.getSelectedQueryId());
            extras.putString("KEY_SELECTED_ITEMS_URI", sendBean.getSelectedQueryUri());
            extras.putBoolean("fromThirdShare", sendBean.getFromThirdShare());
            extras.putLong("KEY_SELECTED_COUNT", sendBean.getTotalNum());
            extras.putLong("KEY_SELECTED_SIZE", sendBean.getTotalSize());
            shareData.setExtras(extras);
            return shareData;
        }
    };

    /**
     * If view or context is null, the constructor returns before anything starts, so the thread,
     * handlers and binding are never created.
     */
    public InstantShareViewManager(InstantshareView view, Context context) {
        if (view == null) {
            ElneDorLog.logError(TAG, "InstantShareViewManager construct, layout is null");
            return;
        }
        if (context == null) {
            ElneDorLog.logError(TAG, "InstantShareViewManager construct, context is null");
            return;
        }
        this.context = context;
        shareView = view;
        // The thread must be started before getLooper, which waits for the started thread's
        // looper; fileHandler is built on that looper.
        workerThread.start();
        widgetCallback = new WidgetCallbackImpl();
        actionCallback = new ActionCallback();
        fileHandler = new FileHandler(workerThread.getLooper(), widgetCallback);
        // ShareHandler also uses the no-argument Handler constructor, so it runs on the
        // constructing thread's looper and holds only a weak reference to this manager.
        shareHandler = new ShareHandler(this);
        // Binding is posted to the worker thread. The connection callbacks then drive initState
        // and the rest of setup.
        fileHandler.post(() -> bindWidgetService(context));
    }

    /**
     * Uses the nearby device's summary as the user id and asks the service whether it is connected
     * with an iOS device. On RemoteException the flag is still set, to false. A null device or an
     * empty summary leaves the flag untouched.
     */
    private void attachDeviceExtraInfo(NearByDeviceEx deviceEx) {
        boolean isConnected = false;
        if (deviceEx != null && deviceEx.getNearbyDevice() != null) {
            String deviceUserId = deviceEx.getNearbyDevice().getSummary();
            if (!TextUtils.isEmpty(deviceUserId)) {
                try {
                    isConnected = widgetService.isConnectWithIOSDevice(deviceUserId);
                } catch (RemoteException e) {
                    ElneDorLog.logError(TAG, "isConnectWithIOSDevice error:" + e.getMessage());
                }
                deviceEx.setIsConnectedWithLocalDevice(isConnected);
                ElneDorLog.logInfo(TAG, "attachDeviceExtraInfo isConnected: " + isConnected);
                return;
            }
        }
        ElneDorLog.logInfo(TAG, "attachDeviceExtraInfo illegal device");
    }

    private void cancelDevice(NearByDeviceEx deviceEx) {
        try {
            ElneDorLog.detailLog(TAG, "cancel");
            widgetService.cancel(deviceEx);
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "cancel Exception");
        }
    }

    /**
     * Returns true only on an actual change. For example, with enabled false, a call with true
     * returns true, and a second call with true returns false.
     */
    private boolean setEnabledState(boolean enable) {
        boolean changed = false;
        if (enable != enabled) {
            enabled = enable;
            changed = true;
        }
        return changed;
    }

    /**
     * Floors the count at zero, so extra calls cannot make it negative. It still reports the
     * current count to the service.
     */
    private void decrementClientCount() {
        synchronized (CLIENT_COUNT_LOCK) {
            if (clientCount > 0) {
                clientCount -= 1;
            }
            ElneDorLog.logInfo(TAG, "decrementClientCount to : " + clientCount);
            try {
                if (widgetService != null) {
                    widgetService.setUiClientCount(clientCount);
                }
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, "decrementClientCount exception.");
            }
        }
    }

    private void enableService() {
        try {
            widgetService.enable();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "enable Exception");
        }
    }

    /**
     * Returns null on any failure. Message 5 then adds no device but still sets the view's enabled
     * state.
     */
    private NearByDeviceEx getConnectedIosDevice() {
        try {
            return widgetService.getConnectedIosDevice();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "getConnectedIosDevice Exception");
        }
        return null;
    }

    /**
     * Returns an empty list on failure, so callers can iterate without a null check.
     */
    private List<NearByDeviceEx> getSendingUserList() {
        try {
            return widgetService.getSendingUserList();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "getSendingUserList Exception");
        }
        return new ArrayList<>();
    }

    /**
     * Runs on uiHandler for message 1. When enabled, it restarts discovery and re-applies mapped
     * statuses to the service's sending list before showing it. When disabled, it resets the
     * layout only if the stored state actually changed.
     */
    private void handleEnableStateChange() {
        boolean isEnable = isServiceEnabled();
        ElneDorLog.detailLog(TAG, "enable state change:", isEnable);
        if (isEnable) {
            setEnabledState(true);
            startDiscovery();
            shareView.showDefaultLayoutNoBg();
            List<NearByDeviceEx> restoreList = getSendingUserList();
            if (!restoreList.isEmpty()) {
                for (NearByDeviceEx deviceEx : restoreList) {
                    int uiStatus = toUiStatus(deviceEx.getStatus(), deviceEx.getStatusValue());
                    // Raw status 1 is the only one toUiStatus maps to 103, so this test matches
                    // the uiStatus == 103 check in initState.
                    int uiStatusValue = deviceEx.getStatus() == 1 ? deviceEx.getStatusValue() : 0;
                    deviceEx.setUiStatus(uiStatus, uiStatusValue);
                }
                shareView.resumeUsersToListView(restoreList);
            }
        } else if (setEnabledState(false)) {
            shareView.showDefaultLayout();
        } else {
            ElneDorLog.detailLog(TAG, "EVENT_ENABLE_STATUS_CHANGED not handle");
        }
    }

    /**
     * States 5 through 9 go to the view with their raw arg1 and arg2. Any other state is mapped by
     * toUiStatus, may raise a toast through dealNearByCode, and drops the device from
     * sendingDeviceIds unless the mapped status is 102, 103, 108 or 111. For example, cancel state
     * 3 with value 1007 maps to 105, so the device is dropped.
     */
    private void handleStateChange(Message msg) {
        Object obj = msg.obj;
        if (!(obj instanceof NearByDeviceEx)) {
            return;
        }
        NearByDeviceEx deviceEx = (NearByDeviceEx) obj;
        if (isTransferState(msg.arg1)) {
            shareView.updateSendProgress(deviceEx, msg.arg1, msg.arg2);
            return;
        }
        int uiStatus = toUiStatus(msg.arg1, msg.arg2);
        // For the mapped statuses, only state 11004 sends a fixed value of 1, and only state 1
        // keeps arg2; every other state sends 0.
        if (msg.arg1 == 11004) {
            shareView.updateSendProgress(deviceEx, uiStatus, 1);
        } else if (msg.arg1 == 1) {
            shareView.updateSendProgress(deviceEx, uiStatus, msg.arg2);
        } else {
            shareView.updateSendProgress(deviceEx, uiStatus, 0);
        }
        dealNearByCode(msg.arg2);
        boolean terminalState = isTerminalState(uiStatus);
        if (!terminalState) {
            viewListener.updateSendingStatus(0, deviceEx);
        }
        ElneDorLog.detailLog(TAG, "handleStateChange newStatus:" + uiStatus);
    }

    /**
     * Shows a long toast for four codes and ignores all others. Case 1015 passes 500 as the format
     * argument of text_low_version.
     */
    private void dealNearByCode(int code) {
        switch (code) {
            case 1015:
                String toast = context.getResources().getString(R.string.text_low_version, 500);
                Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
                break;
            case 1016:
                String toastAlbum = context.getResources().getString(R.string.text_share_album_low_version);
                Toast.makeText(context, toastAlbum, Toast.LENGTH_LONG).show();
                break;
            case -2012:
                Toast.makeText(context, R.string.text_no_space, Toast.LENGTH_LONG).show();
                break;
            case -2014:
                Toast.makeText(context, R.string.close_ap_tips, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * clientCounted keeps repeated calls, such as after a reconnect, from counting this instance
     * twice. Every call still reports the count to the service.
     */
    private void incrementClientCount() {
        synchronized (CLIENT_COUNT_LOCK) {
            if (!clientCounted) {
                clientCounted = true;
                clientCount += 1;
            }
            ElneDorLog.logInfo(TAG, "incrementClientCount to : " + clientCount);
            try {
                if (widgetService != null) {
                    widgetService.setUiClientCount(clientCount);
                }
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, "incrementClientCount exception.");
            }
        }
    }

    /**
     * Called from onServiceConnected. Callback registration and FloatingService start are posted
     * to the worker thread. The listener is set and the enabled state synced before the layout is
     * chosen. Cancelled or failed devices are removed at the service before the sending list is
     * restored.
     */
    private void initState() {
        fileHandler.post(this::onServiceReady);
        shareView.setViewEventListener(viewListener);
        boolean isEnable = isServiceEnabled();
        ElneDorLog.detailLog(TAG, "initState isEnable = ", enabled, "shareEnable = ", isEnable);
        setEnabledState(isEnable);
        if (isEnable) {
            shareView.showDefaultLayoutNoBg();
            removeCancelledFailedDevices();
            List<NearByDeviceEx> restoreList = getSendingUserList();
            if (restoreList.isEmpty()) {
                return;
            }
            for (NearByDeviceEx deviceEx : restoreList) {
                int uiStatus = toUiStatus(deviceEx.getStatus(), deviceEx.getStatusValue());
                int uiStatusValue = uiStatus == 103
                    ? deviceEx.getStatusValue() : 0;
                deviceEx.setUiStatus(uiStatus, uiStatusValue);
            }
            shareView.resumeUsersToListView(restoreList);
        } else {
            shareView.showDefaultLayout();
        }
    }

    /**
     * Returns false on any failure, including a null service, so the view falls back to the
     * disabled layout.
     */
    private boolean isServiceEnabled() {
        try {
            return widgetService.isEnabled();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "isEnable Exception");
        }
        return false;
    }

    // Maps the status value of an error state to the status shown in the view.
    private int mapErrorCode(int errorCode) {
        // Codes not listed give -1, which is passed to the view unchanged. 11007 maps to itself.
        switch (errorCode) {
            case 1004:
            case 1005:
                return 102;
            case 2008:
                return 113;
            case 11007:
                return 11007;
            case 1007:
            case 1015:
            case 1016:
                return 105;
            case 1008:
                return 110;
            case 1009:
                return 104;
            case 1013:
                return 109;
            case 1014:
            case 1018:
                return 112;
            case 1017:
                return 114;
            case 1019:
                return 115;
            default:
                return -1;
        }
    }

    /**
     * Only handleStateChange uses this. A status outside these four removes the device from
     * sendingDeviceIds.
     */
    private boolean isTerminalState(int status) {
        return status == 102
            || status == 103
            || status == 108
            || status == 111;
    }

    /**
     * arg1 values 5 through 9 bypass toUiStatus and dealNearByCode in handleStateChange.
     */
    private boolean isTransferState(int arg1) {
        switch (arg1) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs on the worker thread after each connect. registerCallbacks does nothing if callbacks
     * are already registered.
     */
    private void onServiceReady() {
        startFloatingService();
        registerCallbacks();
    }

    /**
     * Targets WidgetService by explicit class, package and action. BIND_AUTO_CREATE creates the
     * service if it is not running, and the result arrives at serviceConnection.
     */
    private void bindWidgetService(Context context) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.setPackage("com.hihonor.android.instantshare");
        intent.setAction("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void prepareSend(NearByDeviceEx device) {
        try {
            widgetService.prepareSend(device);
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "prepareSend Exception");
        }
    }

    private void print(NearByDeviceEx device) {
        ElneDorLog.detailLog(TAG, "print");
        try {
            widgetService.print(device, sendBean);
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "print Exception");
        }
    }

    /**
     * The flag is set only after both registrations succeed. If the first one throws, the flag
     * stays false and the next call retries both.
     */
    private synchronized void registerCallbacks() {
        try {
            if (!callbacksRegistered) {
                widgetService.registerWidgetCallback(widgetCallback);
                widgetService.registerActionCallback(actionCallback);
                callbacksRegistered = true;
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "registerCallback Exception");
        }
    }

    private void removeCancelledFailedDevices() {
        try {
            if (widgetService != null) {
                widgetService.removeCancelFailDev();
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "removeCancelFailDev occur RemoteException");
        }
    }

    /**
     * Drops queued content messages, so only the newest content gets resolved. A scan already
     * running is stopped separately by clearing listReady.
     */
    private void removePendingMessages() {
        fileHandler.removeMessages(1000001);
        fileHandler.removeMessages(1000002);
        fileHandler.removeMessages(1000003);
    }

    private void send(NearByDeviceEx deviceEx, SendBean sendBean) {
        try {
            ElneDorLog.detailLog(TAG, "send");
            widgetService.send(deviceEx, sendBean);
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "send Exception");
        }
    }

    private void setShareViewStatus(String shareId) {
        try {
            widgetService.setShareViewStatus(shareId);
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "Set share view status exception.");
        }
    }

    private void startDiscovery() {
        try {
            ElneDorLog.detailLog(TAG, "startDiscovery");
            widgetService.startDiscovery();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "startDiscovery Exception");
        }
    }

    /**
     * Tells the service to turn the background off first, then starts FloatingService only if
     * ShareUiUtils reports it is not already running.
     */
    private void startFloatingService() {
        ElneDorLog.detailLog(TAG, "onAttachedToFloatWindow");
        viewListener.updateBackground(false, false);
        if (context != null && !ShareUiUtils.isFloatingServiceRunning(context)) {
            Intent startFloatService = new Intent(context, FloatingService.class);
            startFloatService.setPackage(context.getPackageName());
            context.startService(startFloatService);
        }
    }

    /**
     * While FloatingService is running, discovery is left on and the service is not called.
     */
    private void stopDiscovery() {
        if (ShareUiUtils.isFloatingServiceRunning(context)) {
            ElneDorLog.logInfo(TAG, "Float task is working");
            return;
        }
        try {
            widgetService.stopDiscovery();
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "stopDiscovery Exception");
        }
    }

    /**
     * The flag is cleared in finally even if unregistering throws, so the next registerCallbacks
     * registers again.
     */
    private synchronized void unregisterCallbacks() {
        try {
            if (callbacksRegistered) {
                widgetService.unregisterWidgetCallback(widgetCallback);
                widgetService.unregisterActionCallback(actionCallback);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError(TAG, "unregisterCallback Exception");
        } finally {
            callbacksRegistered = false;
        }
    }

    /**
     * Re-applies mapped statuses to the whole sending list. The status of the entry whose device
     * id matches is copied onto the given device before message 8 adds it to the view; with no
     * match, the device keeps its own status.
     */
    private void updateMagicRingDevStatus(NearByDeviceEx device) {
        List<NearByDeviceEx> restoreList = getSendingUserList();
        if (restoreList.isEmpty()) {
            return;
        }
        for (NearByDeviceEx deviceEx : restoreList) {
            int uiStatus = toUiStatus(deviceEx.getStatus(), deviceEx.getStatusValue());
            int uiStatusValue = uiStatus == 103
                ? deviceEx.getStatusValue() : 0;
            deviceEx.setUiStatus(uiStatus, uiStatusValue);
            if (deviceEx.getDeviceId().equals(device.getDeviceId())) {
                ElneDorLog.detailLog(TAG, "updateMagicRingDevStatus deviceInfo = "
                    + deviceEx.getDeviceName() + " status = " + deviceEx.getUiStatus()
                    + " statusvalue = " + deviceEx.getUiStatusValue());
                device.setUiStatus(deviceEx.getUiStatus(), deviceEx.getUiStatusValue());
            }
        }
    }

    // Maps a transfer state reported by the service to the status shown in the view.
    private int toUiStatus(int deviceStatus, int statusValue) {
        // For example, state 3 with value 1008 goes through mapErrorCode to 110. State 4 gives 112
        // when the value is in CONNECT_ERROR_CODES and 106 otherwise. Unknown states give -1.
        switch (deviceStatus) {
            case 0:
                return 108;
            case 1:
                return 103;
            case 2:
                return 107;
            case 3:
                return mapErrorCode(statusValue);
            case 4:
                return ElneDorConstants.CONNECT_ERROR_CODES.contains(statusValue) ? 112 : 106;
            case 11004:
                return 11004;
            default:
                return -1;
        }
    }


    public Handler getShareHandler() {
        return shareHandler;
    }

    /**
     * Once set, item clicks may route sends through this handler, and sending status is reported
     * to it.
     */
    public void setResolveHandler(Handler resolveHandler) {
        this.resolveHandler = resolveHandler;
    }

    /**
     * Runs on the worker looper and holds the callback object weakly. If that object is gone,
     * messages are dropped. Message 1000001 carries a uri list to resolve; 1000002 and 1000003
     * hide printers.
     */
    private static class FileHandler extends Handler {
        private WeakReference<WidgetCallbackImpl> listenerRef;

        private FileHandler(Looper looper, WidgetCallbackImpl listener) {
            super(looper);
            listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            WidgetCallbackImpl listener = listenerRef.get();
            if (listener == null) {
                return;
            }
            ElneDorLog.detailLog(TAG, "FileHandler handleMessage: ", msg.what);
            switch (msg.what) {
                case 1000001:
                    try {
                        // If obj is not a List, the cast throws and is caught here, so the message
                        // is only logged.
                        @SuppressWarnings("unchecked")
                        List<Uri> uris = (List<Uri>) msg.obj;
                        listener.handleResolvedUris(uris);
                    } catch (ClassCastException exception) {
                        ElneDorLog.detailLog(TAG, exception.getLocalizedMessage());
                    }
                    break;
                case 1000002:
                case 1000003:
                    listener.onTextSelectedRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives service events on binder threads. Events for devices with a NearbyDevice become
     * uiHandler messages right away; events for other devices are applied to the printer map on
     * the worker thread and reach the view only while printers are shown.
     */
    private class WidgetCallbackImpl extends IWidgetCallback.WidgetCallbackStub {

        /**
         * Keyed by getCommonDeviceId. A repeated found event replaces the entry, and the new entry
         * announces itself again if printers are currently shown.
         */
        private final Map<String, PrinterState> printers = new ConcurrentHashMap<>();

        private final LruCache<Uri, FileInfo> thumbCache = new LruCache<>(500);

        /**
         * Whether printers are currently offered. getAndSet makes each change a single transition,
         * so messages 6 and 7 are sent once per change.
         */
        private final AtomicBoolean shown = new AtomicBoolean(false);

        /**
         * Set by handleResolvedUris when a scan starts and cleared by the content setters on their
         * own thread. checkUriTypes stops early once it is cleared.
         */
        private final AtomicBoolean listReady = new AtomicBoolean(false);

        private final List<FileType> printableTypes = Arrays.asList(SUPPORTED_FORMATS);

        /**
         * Nearby devices are removed from the view directly. Other devices leave the printer map
         * on the worker thread, and the view is told only if that printer was shown.
         */
        @Override
        public void onDeviceDisappeared(NearByDeviceEx deviceEx) {
            if (deviceEx == null) {
                ElneDorLog.logError(TAG, "onDeviceDisappeared, deviceEx is null");
                return;
            }
            ElneDorLog.detailLog(TAG, "onDeviceDisappeared");
            if (deviceEx.getNearbyDevice() != null) {
                sendDisappearedMsg(deviceEx);
            } else {
                postDeviceDisappeared(deviceEx);
            }
        }

        /**
         * Message 11 is handled like a found device: UiHandler attaches the iOS connection flag
         * and adds the device again. Devices without a NearbyDevice are ignored.
         */
        @Override
        public void onDeviceDisconnect(NearByDeviceEx deviceEx) {
            if (deviceEx == null) {
                ElneDorLog.logError(TAG, "onDeviceDisconnect, deviceEx is null");
                return;
            }
            ElneDorLog.detailLog(TAG, "onDeviceDisconnect");
            if (deviceEx.getNearbyDevice() != null) {
                sendDisconnectMsg(deviceEx);
            }
        }

        @Override
        public void onDeviceFound(NearByDeviceEx deviceEx) {
            if (deviceEx == null) {
                ElneDorLog.logError(TAG, "onDeviceFound, deviceEx is null");
                return;
            }
            ElneDorLog.detailLog(TAG, "onDeviceFound");
            if (deviceEx.getNearbyDevice() != null) {
                sendFoundMsg(deviceEx);
            } else {
                postDeviceFound(deviceEx);
            }
        }

        /**
         * Carries no data. handleEnableStateChange reads the new state from the service on the UI
         * looper.
         */
        @Override
        public void onEnableStatusChanged() {
            Message message = uiHandler.obtainMessage();
            message.what = 1;
            message.sendToTarget();
        }

        @Override
        public void onMagicRingDevOffline(NearByDeviceEx device) {
            if (device == null) {
                ElneDorLog.logError(TAG, "[MagicRingTag] oonMagicRingDevOffline, device is null");
                return;
            }
            sendMagicRingOfflineMsg(device);
        }

        @Override
        public void onMagicRingDevOnline(NearByDeviceEx device) {
            if (device == null) {
                ElneDorLog.logError(TAG, "[MagicRingTag] onMagicRingDevOnline, device is null");
                return;
            }
            sendMagicRingOnlineMsg(device);
        }

        /**
         * Message 10 makes the view refresh its whole user list.
         */
        @Override
        public void onMagicRingAvatarUpdate() {
            ElneDorLog.logInfo(TAG, "[MagicRingTag] sendMagicRingAvatarUpdateMsg");
            Message msg = uiHandler.obtainMessage();
            msg.what = 10;
            msg.sendToTarget();
        }

        /**
         * Also called locally with state 3 and value 1007 by ShareHandler.handleCancel and
         * ActionCallback.onDeviceRemoved. Devices with a NearbyDevice or printer info go straight
         * to the view; others go through the printer map, which drops updates for unknown or
         * hidden printers.
         */
        @Override
        public void onTransStateChange(NearByDeviceEx deviceEx, int state, int stateValue) {
            if (deviceEx == null) {
                ElneDorLog.logError(TAG, "onTransStateChange, deviceEx is null");
                return;
            }
            if (deviceEx.getNearbyDevice() != null || deviceEx.getHwPrinterInfo() != null) {
                ElneDorLog.logInfo(TAG, "onTransStateChange: state: " + state + ", stateValue: " + stateValue);
                sendTransStateMsg(deviceEx, state, stateValue);
            } else {
                postTransState(deviceEx, state, stateValue);
            }
        }

        private void postDeviceFound(NearByDeviceEx deviceEx) {
            fileHandler.post(() -> addPrinter(deviceEx));
        }

        private void postTransState(NearByDeviceEx deviceEx, int state, int stateValue) {
            fileHandler.post(() -> updatePrinterState(deviceEx, state, stateValue));
        }

        private void hidePrinters() {
            ElneDorLog.detailLog(TAG, "hidePrinters");
            for (PrinterState printerState : printers.values()) {
                printerState.hide();
            }
        }

        /**
         * Runs on the worker thread. A new printer is announced at once only if printers are
         * currently shown.
         */
        private void addPrinter(NearByDeviceEx deviceEx) {
            String printerId = deviceEx.getCommonDeviceId();
            PrinterState printerState = new PrinterState(deviceEx);
            printers.put(printerId, printerState);
            if (shown.get()) {
                printerState.show();
            }
        }

        /**
         * The stored device is replaced even while hidden, so a later show announces the latest
         * device object.
         */
        private void updatePrinterState(NearByDeviceEx deviceEx, int state, int stateValue) {
            String printerId = deviceEx.getCommonDeviceId();
            PrinterState printerState = printers.get(printerId);
            if (printerState == null) {
                return;
            }
            printerState.updateDevice(deviceEx);
            if (printerState.isShown()) {
                sendTransStateMsg(deviceEx, state, stateValue);
            }
        }

        /**
         * hide sends message 4 only if the printer was shown, so removing a hidden printer changes
         * nothing in the view.
         */
        private void removePrinter(NearByDeviceEx deviceEx) {
            String printerId = deviceEx.getCommonDeviceId();
            PrinterState printerState = printers.remove(printerId);
            if (printerState == null) {
                return;
            }
            printerState.hide();
        }

        /**
         * Runs on the worker thread. An empty list shows printers. Otherwise a finished scan shows
         * them if a printable type was found and hides them if not; an aborted scan returns and
         * leaves them as they were. For example, a text file and a PDF show printers and send
         * message 6 when they were hidden.
         */
        private void handleResolvedUris(List<Uri> uris) {
            showPrinter = false;
            listReady.set(true);
            if (uris.isEmpty()) {
                showPrinter = true;
            } else {
                boolean hasError = checkUriTypes(uris);
                if (!hasError) {
                    return;
                }
            }
            if (showPrinter) {
                boolean prevShown = shown.getAndSet(true);
                if (!prevShown) {
                    showPrinters();
                    uiHandler.sendEmptyMessage(6);
                }
            } else {
                boolean prevShown = shown.getAndSet(false);
                if (prevShown) {
                    hidePrinters();
                    uiHandler.sendEmptyMessage(7);
                }
            }
        }

        /**
         * Text or a caller-supplied SendBean never offers printers. If printers were shown, they
         * are hidden and message 7 updates the view.
         */
        private void onTextSelectedRefresh() {
            ElneDorLog.detailLog(TAG, "onTextSelected refresh started!");
            boolean prevShown = shown.getAndSet(false);
            if (prevShown) {
                hidePrinters();
                uiHandler.sendEmptyMessage(7);
            }
            ElneDorLog.detailLog(TAG, "onTextSelected refresh done!");
        }

        private void postDeviceDisappeared(NearByDeviceEx deviceEx) {
            fileHandler.post(() -> removePrinter(deviceEx));
        }

        /**
         * Message 11 is handled like a found device.
         */
        private void sendDisconnectMsg(NearByDeviceEx device) {
            Message message = uiHandler.obtainMessage();
            message.what = 11;
            message.obj = device;
            message.sendToTarget();
        }

        /**
         * Message 4 removes the device from the view's user list.
         */
        private void sendDisappearedMsg(NearByDeviceEx deviceEx) {
            Message message = uiHandler.obtainMessage();
            message.what = 4;
            message.obj = deviceEx;
            message.sendToTarget();
        }

        /**
         * Message 2 attaches the iOS connection flag and adds the device to the view.
         */
        private void sendFoundMsg(NearByDeviceEx deviceEx) {
            Message message = uiHandler.obtainMessage();
            message.what = 2;
            message.obj = deviceEx;
            message.sendToTarget();
        }

        /**
         * Logs only the masked name and id. Message 9 removes the device from the view.
         */
        private void sendMagicRingOfflineMsg(NearByDeviceEx device) {
            ElneDorLog.logInfo(TAG, "[MagicRingTag] sendMagicRingDevOfflineMsg: "
                + CommTransUtils.maskName(device.getDeviceName()) + " " + CommTransUtils.maskNodeId(device.getDeviceId()));
            Message message = uiHandler.obtainMessage();
            message.what = 9;
            message.obj = device;
            message.sendToTarget();
        }

        /**
         * Message 8 refreshes the device's status from the service's sending list before adding it
         * to the view.
         */
        private void sendMagicRingOnlineMsg(NearByDeviceEx device) {
            ElneDorLog.logInfo(TAG, "[MagicRingTag] sendMagicRingOnlineMsg: "
                + CommTransUtils.maskName(device.getDeviceName()) + " " + CommTransUtils.maskNodeId(device.getDeviceId()));
            Message message = uiHandler.obtainMessage();
            message.what = 8;
            message.obj = device;
            message.sendToTarget();
        }

        /**
         * Returns false only when listReady was cleared during the scan, which setShareUris,
         * setSendBean and setShareText do before they queue newer work. True means the scan
         * finished or found a printable type. Parsed FileInfo is cached per Uri, up to 500 entries.
         * A failed parse is not cached, so it is tried again next time, and that uri is skipped.
         */
        private boolean checkUriTypes(List<Uri> uris) {
            for (Uri uri : uris) {
                if (!listReady.get()) {
                    return false;
                }
                // Cached FileInfo skips parsing. For example, resending the same three uris parses
                // nothing a second time.
                FileInfo fileInfo = thumbCache.get(uri);
                if (fileInfo == null) {
                    fileInfo = FileUtils.parseUri(uri, context);
                    if (fileInfo != null) {
                        thumbCache.put(uri, fileInfo);
                    }
                }
                if (fileInfo == null) {
                    continue;
                }
                FileType fileType = fileInfo.getFileType();
                // The first printable type ends the scan, so the uris after it are neither parsed
                // nor cached.
                if (printableTypes.contains(fileType)) {
                    showPrinter = true;
                    break;
                }
            }
            return true;
        }

        /**
         * State and value travel in arg1 and arg2, and handleStateChange on the UI looper reads
         * them.
         */
        private void sendTransStateMsg(NearByDeviceEx deviceEx, int state, int stateValue) {
            Message message = uiHandler.obtainMessage();
            message.what = 3;
            message.arg1 = state;
            message.arg2 = stateValue;
            message.obj = deviceEx;
            message.sendToTarget();
        }

        private void showPrinters() {
            ElneDorLog.detailLog(TAG, "showPrinters");
            for (PrinterState printerState : printers.values()) {
                printerState.show();
            }
        }

        /**
         * Holds one printer's visibility. show and hide are synchronized and send a message only
         * on a real transition, so repeated calls neither add nor remove a device twice.
         */
        private class PrinterState {

            private volatile boolean shown = false;

            private NearByDeviceEx device;

            PrinterState(NearByDeviceEx device) {
                this.device = device;
            }

            private synchronized void hide() {
                if (shown) {
                    shown = false;
                    sendDisappearedMsg(device);
                }
            }

            private synchronized boolean isShown() {
                return shown;
            }

            private synchronized void updateDevice(NearByDeviceEx nearByDeviceEx) {
                this.device = nearByDeviceEx;
            }

            private synchronized void show() {
                if (!shown) {
                    shown = true;
                    sendFoundMsg(device);
                }
            }

        }

    }

    /**
     * Static and weakly bound to the manager, so queued messages cannot keep it alive. Message 0
     * sends with the resolved uris and message 1 cancels. A message that is not a map, or that has
     * a wrong device or uri type, is logged and dropped.
     */
    private static class ShareHandler extends Handler {
        private WeakReference<InstantShareViewManager> viewManagerRef;

        private ShareHandler(InstantShareViewManager viewManager) {
            viewManagerRef = new WeakReference<>(viewManager);
        }

        /**
         * A non-empty uri list replaces the bean's uris; an empty one keeps the uris already set.
         * It prepares and sends on this handler's thread, without the iOS thread-pool branch of
         * ShareViewListener.doSend.
         */
        private void doSend(NearByDeviceEx deviceEx, List<Uri> uris) {
            InstantShareViewManager viewManager = viewManagerRef.get();
            if (viewManager == null) {
                ElneDorLog.logWarn(TAG, "handleMessage viewManager null");
                return;
            }
            ElneDorLog.logInfo(TAG, "doSend: isFileCirculation: " + deviceEx.getIsFileCirculation());
            viewManager.prepareSend(deviceEx);
            if (!uris.isEmpty()) {
                viewManager.sendBean.setUriList(uris);
            }
            viewManager.send(deviceEx, viewManager.sendBean);
        }

        private boolean isMapMessage(Object msgObj) {
            if (!(msgObj instanceof Map<?, ?>)) {
                ElneDorLog.logError(TAG, "msg.obj is not Map");
                return false;
            }
            return true;
        }

        private boolean isValidSendParams(Object deviceTmp, Object uris) {
            if ((deviceTmp instanceof NearByDeviceEx) && (uris instanceof List)) {
                return true;
            } else {
                ElneDorLog.logError(TAG, "send para type wrong");
                return false;
            }
        }

        private static boolean isNotUri(Object uri) {
            return !(uri instanceof Uri);
        }

        /**
         * Calls updateBackground(true, false), which passes the current sharing flag to the
         * service.
         */
        private static void resetSharing(InstantShareViewManager viewManager) {
            viewManager.viewListener.updateBackground(true, false);
        }

        /**
         * Marks the device cancelled with state 3 and value 1007 and UI status 105, then routes it
         * through onTransStateChange, so the view updates exactly as for a cancel reported by the
         * service.
         */
        private void handleCancel(NearByDeviceEx deviceEx, InstantShareViewManager viewManager) {
            ElneDorLog.detailLog(TAG, "ShareHandler cancel");
            if (viewManager.widgetCallback == null) {
                ElneDorLog.detailLog(TAG, "mWidgetCallback is null");
                return;
            }
            deviceEx.setStatus(3, 1007);
            deviceEx.setUiStatus(105, 0);
            viewManager.widgetCallback.onTransStateChange(deviceEx, 3, 1007);
        }

        private void handleSuccess(NearByDeviceEx deviceEx, List<Uri> uris, InstantShareViewManager viewManager) {
            ElneDorLog.detailLog(TAG, "ShareHandler success,dosend");
            doSend(deviceEx, uris);
            // This Handler uses the current thread's looper. handleMessage clears sharing right
            // after this returns, so after the 3000 ms delay the background is restored with
            // sharing false.
            new Handler().postDelayed(() -> {
                resetSharing(viewManager);
            }, 3000L);
        }


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            InstantShareViewManager viewManager = viewManagerRef.get();
            if (viewManager == null) {
                ElneDorLog.logWarn(TAG, "handleMessage viewManager null");
                return;
            }

            if (!isMapMessage(msg.obj)) {
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> msgObj = (Map<String, Object>) msg.obj;
            if (msgObj == null) {
                return;
            }
            Object deviceObj = msgObj.get("KEY_DEVICE");
            Object urisObj = msgObj.get("KEY_URI_LIST");

            if (!isValidSendParams(deviceObj, urisObj)) {
                return;
            }
            NearByDeviceEx deviceEx = (NearByDeviceEx) deviceObj;
            @SuppressWarnings("unchecked")
            List<Uri> uriList = (List<Uri>) urisObj;
            if (uriList == null) {
                return;
            }
            // Non-Uri elements are removed in place from the received list before it is used.
            uriList.removeIf((Object o) -> isNotUri(o));

            if (deviceEx == null) {
                return;
            }
            ElneDorLog.detailLog(TAG, "after process", deviceEx.getBtName() + ":" + deviceEx.getHonorIdName());
            // what 0 sends with the resolved uris and what 1 cancels. Both clear sharing, which
            // updateBackground passes on to the service.
            if (msg.what == 0) {
                handleSuccess(deviceEx, uriList, viewManager);
                viewManager.sharing = false;
            } else if (msg.what == 1) {
                handleCancel(deviceEx, viewManager);
                viewManager.sharing = false;
            } else {
                ElneDorLog.logWarn(TAG, "ShareHandler error msg");
            }
        }
    }

    /**
     * onServiceConnected runs on the main thread. A disconnect keeps the binding, so Android calls
     * onServiceConnected again if the service restarts.
     */
    private class WidgetServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ElneDorLog.detailLog(TAG, "onServiceConnected");
            // After a reconnect this may run again. Only the first call increments the count; each
            // call tells the service the count and reruns initState.
            widgetService = IInstantshareWidgetService.Stub.asInterface(service);
            incrementClientCount();
            initState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ElneDorLog.detailLog(TAG, "onServiceDisconnected");
            // Callbacks are unregistered before the proxy is dropped. Any failure is logged, and
            // the flag is still cleared, so the next connect registers again.
            unregisterCallbacks();
            widgetService = null;
        }
    }

    private class ActionCallback extends ShareActionCallback.Stub {
        /**
         * Only the cancel (onDeviceRemoved, WidgetService's stop callback) acts; the other events are
         * ignored here.
         */
        @Override
        public void onDeviceAdded(NearByDeviceEx deviceEx) throws RemoteException {

        }

        @Override
        public void onDeviceRemoved(NearByDeviceEx deviceEx) throws RemoteException {
            if (deviceEx == null) {
                ElneDorLog.logError(TAG, "ShareAction onCancel, device is null");
                return;
            }
            if (widgetCallback != null) {
                ElneDorLog.detailLog(TAG, "ShareAction onCancel");
                deviceEx.setStatus(3, 1007);
                deviceEx.setUiStatus(105, 0);
                widgetCallback.onTransStateChange(deviceEx, 3, 1007);
            }
        }

        @Override
        public void onDeviceFinished(NearByDeviceEx deviceEx) throws RemoteException {

        }

        @Override
        public void onSendStarted(NearByDeviceEx deviceEx, SendBean sendBean) throws RemoteException {

        }

        @Override
        public void onSendUpdated(NearByDeviceEx deviceEx, SendBean sendBean) throws RemoteException {

        }

        @Override
        public void onFinishStatusChanged(boolean deviceReady, boolean serviceRefresh, boolean isFromThirdShare)
            throws RemoteException {

        }

        @Override
        public void onDeviceRefreshed(NearByDeviceEx deviceEx) throws RemoteException {

        }
    }

    /**
     * Runs on the constructing thread's looper and dispatches on what: 1 enable change; 2 and 11
     * add; 4 and 9 remove; 3 transfer state; 31 and 32 status updates; 5 content set; 6 and 7
     * printer visibility; 8 online device; 10 list refresh.
     */
    private class UiHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    handleEnableStateChange();
                    break;
                case 2:
                case 11: {
                    NearByDeviceEx deviceEx = (NearByDeviceEx) msg.obj;
                    attachDeviceExtraInfo(deviceEx);
                    shareView.addUserToListView(deviceEx);
                    break;
                }
                case 4: {
                    NearByDeviceEx deviceEx = (NearByDeviceEx) msg.obj;
                    shareView.removeUser(deviceEx);
                    break;
                }
                case 3: {
                    handleStateChange(msg);
                    break;
                }
                // Sent by onUserItemClick when Wi-Fi P2P is disabled, with arg1 4 and arg2 31.
                // toUiStatus gives 112 if 31 is in CONNECT_ERROR_CODES and 106 otherwise, and the
                // value is 0 because arg1 is not 1.
                case 31: {
                    Toast.makeText(context, R.string.text_wlandirect01, Toast.LENGTH_LONG).show();
                    NearByDeviceEx deviceEx = (NearByDeviceEx) msg.obj;
                    int uiStatus = toUiStatus(msg.arg1, msg.arg2);
                    int uiStatusValue = msg.arg1 == 1
                        ? msg.arg2 : 0;
                    shareView.updateSendProgress(deviceEx, uiStatus, uiStatusValue);
                    break;
                }
                // Same mapping as message 31, without the toast.
                case 32: {
                    NearByDeviceEx deviceEx = (NearByDeviceEx) msg.obj;
                    int status = toUiStatus(msg.arg1, msg.arg2);
                    int statusValue = msg.arg1 == 1
                        ? msg.arg2 : 0;
                    shareView.updateSendProgress(deviceEx, status, statusValue);
                    break;
                }
                // Sent by each content setter. The service's connected iOS device, if any, is
                // added before the view's enabled state is set.
                case 5: {
                    NearByDeviceEx deviceEx = getConnectedIosDevice();
                    attachDeviceExtraInfo(deviceEx);
                    if (deviceEx != null) {
                        shareView.addUserToListView(deviceEx);
                    }
                    // arg1 of 1 enables the view. setShareUris sends 0 for an empty uri list.
                    boolean isEnable = (msg.arg1 == 1) ? true : false;
                    shareView.setEnabled(isEnable);
                    break;
                }
                case 6:
                    shareView.setShowingPrinter(true);
                    break;
                case 7:
                    shareView.setShowingPrinter(false);
                    break;
                case 10:
                    shareView.refreshUserList();
                    break;
                case 9: {
                    NearByDeviceEx deviceEx = (NearByDeviceEx) msg.obj;
                    shareView.removeUser(deviceEx);
                    break;
                }
                case 8: {
                    NearByDeviceEx deviceEx = (NearByDeviceEx) msg.obj;
                    updateMagicRingDevStatus(deviceEx);
                    shareView.addUserToListView(deviceEx);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Handles view events. Its methods run on whichever thread the view calls them from;
     * message-based work is moved to uiHandler or fileHandler.
     */
    private class ShareViewListener implements ShareTransferCallback {

        /**
         * When Wi-Fi P2P is disabled, only message 31 is posted and the action is dropped.
         * Otherwise 200 sends, 201 cancels and 300 prints, and each reports the device's sending
         * status.
         */
        @Override
        public void onUserItemClick(NearByDeviceEx device, int action) {
            ElneDorLog.detailLog(TAG, "onClickUserItem: action: " + action + ", "
                + CommTransUtils.maskName(device.getDeviceName()) + ", DeviceId: "
                + CommTransUtils.maskNodeId(device.getDeviceId())
                + ", isMagicRing: " + device.getIsFileCirculation());
            DeviceP2PManager deviceP2PManager = new DeviceP2PManager();
            boolean wifiP2pDisabled = deviceP2PManager.isWifiP2PDisabled(null);
            ElneDorLog.detailLog(TAG, "wifiP2pDisabled:", wifiP2pDisabled);
            if (wifiP2pDisabled) {
                ElneDorLog.logError(TAG, "wifiP2p is Disabled");
                Message msg = uiHandler.obtainMessage();
                msg.what = 31;
                msg.arg1 = 4;
                msg.arg2 = 31;
                msg.obj = device;
                msg.sendToTarget();
                return;
            }
            switch (action) {
                case 200:
                    if (shareView == null) {
                        ElneDorLog.logWarn(TAG, "ShareView null");
                        return;
                    }
                    if (sendBean == null) {
                        ElneDorLog.logWarn(TAG, "mSendBean is null");
                        return;
                    }
                    // When resolution is needed, the uris go to resolveHandler and sharing stays
                    // true until ShareHandler handles the reply. Otherwise the send happens now
                    // and the background returns after 3000 ms on the current thread's looper.
                    if (isNeedRemovePrivacy()) {
                        sendResolveMessage(device);
                        sharing = true;
                    } else {
                        doSend(device);
                        new Handler().postDelayed(() -> {
                            showBackground();
                        }, 3000L);
                    }
                    updateSendingStatus(1, device);
                    break;
                case 201:
                    doCancel(device);
                    updateSendingStatus(0, device);
                    break;
                case 300:
                    doPrint(device);
                    updateSendingStatus(1, device);
                    break;
                default:
                    ElneDorLog.detailLog(TAG, "not need handle action");
                    break;
            }
        }

        /**
         * Keeps the caller's bean as is and always enables the view. Pending content work is
         * dropped and any running scan is stopped before message 1000003 hides printers.
         */
        @Override
        public void setSendBean(SendBean sendBean) {
            InstantShareViewManager.this.sendBean = sendBean;
            Message message = uiHandler.obtainMessage();
            message.what = 5;
            message.arg1 = 1;
            message.sendToTarget();
            removePendingMessages();
            widgetCallback.listReady.set(false);
            fileHandler.sendEmptyMessage(1000003);
        }

        /**
         * Null uris are ignored with no state change. The toast text, minimum version and new bean
         * are stored first, then the view is enabled only for a non-empty list and the uri list is
         * queued for printer resolution.
         */
        @Override
        public void setShareUris(List<Uri> uris, boolean isDistributedGallery,
                                 String lowVersionToast, int minNearbyVersion,
                                 boolean fromThirdShare) {
            if (uris == null) {
                ElneDorLog.logError(TAG, "onSetShareInfo, uris is null");
                return;
            }
            toastText = lowVersionToast;
            InstantShareViewManager.this.minNearbyVersion = minNearbyVersion;
            sendBean = new SendBean(uris, null, -1, 0L, uris.size());
            sendBean.setDistributedGalleryState(isDistributedGallery);
            sendBean.setFromThirdShare(fromThirdShare);

            Message message = uiHandler.obtainMessage();
            message.what = 5;
            if (uris.isEmpty()) {
                message.arg1 = 0;
            } else {
                message.arg1 = 1;
            }
            message.sendToTarget();
            removePendingMessages();

            // Cleared before queuing, so a scan still running on the worker thread stops at its
            // next uri and the newer list is the one whose result counts.
            widgetCallback.listReady.set(false);
            Message fileMessage = Message.obtain();
            fileMessage.what = 1000001;
            fileMessage.obj = uris;
            fileHandler.sendMessage(fileMessage);
        }

        @Override
        public void onScanIconClick() {
            enableService();
        }

        /**
         * Size is the text's byte length in the platform default charset, for example 3 for "abc",
         * and 0 for null or empty text. The count is 1.
         */
        @Override
        public void setShareText(CharSequence text, boolean fromThirdShare) {
            long totalSize = 0;
            if (text != null && text.length() != 0) {
                totalSize = text.toString().getBytes().length;
            }
            sendBean = new SendBean(null, text, -1, totalSize, 1L);
            sendBean.setDistributedGalleryState(false);
            sendBean.setFromThirdShare(fromThirdShare);
            ElneDorLog.detailLog(TAG, "onSetShareInfo text");

            Message message = uiHandler.obtainMessage();
            message.what = 5;
            message.arg1 = 1;
            message.sendToTarget();

            removePendingMessages();
            widgetCallback.listReady.set(false);
            fileHandler.sendEmptyMessage(1000002);
        }

        @Override
        public void changeIconAvatar(NearByDeviceEx device) {
            try {
                // Skipped when the service is not connected.
                if (widgetService != null) {
                    widgetService.changeIconAvatar(device);
                }
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, "Change icon avatar exception.");
            }
        }

        @Override
        public void setViewStatus(String shareId) {
            if (TextUtils.isEmpty(shareId)) {
                ElneDorLog.logError(TAG, "Set view status input params invalid.");
                return;
            }
            ElneDorLog.detailLog(TAG, "Set share view status.");
            setShareViewStatus(shareId);
        }

        @Override
        public void changeIconColor(NearByDeviceEx device, int color) {
            try {
                if (widgetService != null) {
                    widgetService.changeIconColor(device);
                }
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, "Change icon color exception.");
            }
        }

        /**
         * Removes the device from the view through message 4. The service is not told.
         */
        @Override
        public void removeOneTouchDevice(NearByDeviceEx device) {
            ElneDorLog.detailLog(TAG, "removeOneTouchDevice");
            Message message = uiHandler.obtainMessage();
            message.what = 4;
            message.obj = device;
            message.sendToTarget();
        }

        /**
         * stopDiscovery does nothing while FloatingService is running; TalroRel is deactivated
         * either way.
         */
        @Override
        public void onStopView() {
            ElneDorLog.detailLog(TAG, "onStopView");
            stopDiscovery();
            TalroRel.getInstance().deactivate(context);
        }

        /**
         * Activation runs on the worker thread, where it also restarts discovery.
         */
        @Override
        public void onStartView() {
            ElneDorLog.detailLog(TAG, "onStartView");
            fileHandler.post(this::activateShare);
        }

        @Override
        public void changeSmallIconColor(NearByDeviceEx device, int color) {
            try {
                if (widgetService != null) {
                    widgetService.changeSmallIconColor(device);
                }
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, "Change small icon color exception.");
            }
        }

        @Override
        public void onDestroy() {
            // Order matters. The client count, the discovery stop and elnedorRec all go through
            // widgetService, so they run before unbindService. Quitting the worker thread discards
            // whatever is still queued on fileHandler.
            ElneDorLog.detailLog(TAG, "onDestroy");
            decrementClientCount();
            stopDiscovery();
            sendStop();
            unregisterCallbacks();
            context.unbindService(serviceConnection);
            widgetCallback.listReady.set(false);
            widgetCallback.thumbCache.evictAll();
            // Dropping every queued uiHandler message keeps pending device and state updates from
            // reaching the view after teardown.
            uiHandler.removeCallbacksAndMessages(null);
            workerThread.quit();
            TalroRel.getInstance().release();
        }

        /**
         * Does nothing while disconnected. The current sharing flag goes along with the two
         * arguments.
         */
        @Override
        public void updateBackground(boolean enable, boolean protect) {
            try {
                if (widgetService != null) {
                    widgetService.setBackGround(enable, protect, sharing);
                }
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, "Set background exception.");
            }
        }

        @Override
        public boolean isDeviceReady(NearByDeviceEx device) {
            return isEnableSendUri(device);
        }

        /**
         * An empty id is invalid. The service decides when connected; when there is no service, or
         * the call throws, the id counts as valid.
         */
        @Override
        public boolean isShareIdValid(String shareId) {
            if (TextUtils.isEmpty(shareId)) {
                return false;
            }
            try {
                if (widgetService != null) {
                    return widgetService.isShareIdValid(shareId);
                }
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, "Check whether share id is valid exception.");
            }
            return true;
        }

        /**
         * Runs on the worker thread. It deactivates and then activates TalroRel with
         * oneTouchCallback, whose data events share the current sendBean.
         */
        private void activateShare() {
            startDiscovery();
            TalroRel.getInstance().deactivate(context);
            ElneDorLog.detailLog(TAG, "activateShareIntention");
            TalroRel.getInstance().activate(context, 1, oneTouchCallback);
        }

        private void doCancel(NearByDeviceEx device) {
            ElneDorLog.detailLog(TAG, "doCancel");
            cancelDevice(device);
        }

        /**
         * Only devices whose NearbyDevice IosShareUtils classifies as iOS are sent from
         * ThreadPoolUtil. Everything else, including a null device, is prepared and sent on the
         * calling thread.
         */
        private void doSend(NearByDeviceEx device) {
            ElneDorLog.detailLog(TAG, "doSend");
            if (device == null || device.getNearbyDevice() == null
                || !IosShareUtils.isIOSDevice(device.getNearbyDevice())) {
                prepareSend(device);
                send(device, sendBean);
            } else {
                ThreadPoolUtil.getInstance().execute(() -> sendToDevice(device));
            }
        }

        private void doPrint(NearByDeviceEx device) {
            ElneDorLog.detailLog(TAG, "doPrint");
            print(device);
        }

        /**
         * Devices with getIsFileCirculation or isMTADevice pass without a version check. With
         * minNearbyVersion 3, a receiver at 3 passes and one at 2 fails, showing toastText if it
         * is set. A minNearbyVersion of 0 passes without a report.
         */
        private boolean isEnableSendUri(NearByDeviceEx deviceEx) {
            if (deviceEx == null) {
                ElneDorLog.logWarn(TAG, "device is null");
                return false;
            }
            NearbyDevice nearbyDevice = deviceEx.getNearbyDevice();
            if (nearbyDevice == null) {
                ElneDorLog.logWarn(TAG, "nearbyDevice is null");
                return false;
            }
            if (deviceEx.getIsFileCirculation()) {
                ElneDorLog.detailLog(TAG, "[MagicRing] isEnableSendUri: MagicRing is default enable.");
                return true;
            }
            if (deviceEx.isMTADevice()) {
                ElneDorLog.detailLog(TAG, "MTA device default enable.");
                return true;
            }

            int receiverDeviceVersion = nearbyDevice.getNearbyVersion();
            if (minNearbyVersion != 0) {
                ElneDorLog.detailLog(TAG, "receiverDeviceVersion is", receiverDeviceVersion, " MinNearbyVersion is ",
                    minNearbyVersion);
                DataReport.reportNearbyVersion(minNearbyVersion, receiverDeviceVersion);
                if (receiverDeviceVersion >= minNearbyVersion) {
                    return true;
                } else {
                    if (TextUtils.isEmpty(toastText)) {
                        ElneDorLog.logWarn(TAG, "toast from intent is null");
                        return false;
                    }
                    Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }

            return true;
        }

        /**
         * Resolution is skipped when there is no resolveHandler, when the view sits in
         * InstantShareContainerView, or when the send type is not -1. Otherwise it is needed
         * unless the bean is in a distributed gallery with more than 400 uris; for example, 401
         * uris skip it and 400 need it.
         */
        private boolean isNeedRemovePrivacy() {
            if (resolveHandler == null) {
                ElneDorLog.logWarn(TAG, "isNeedRemovePrivacy mResolveHandler is null");
                return false;
            }
            if (shareView.getParent() instanceof InstantShareContainerView) {
                return false;
            }
            int sendType = sendBean.getSendType();
            if (sendType != -1) {
                return false;
            }

            boolean isDGOver = sendBean.isInDistributedGallery()
                && sendBean.getUriList() != null
                && sendBean.getUriList().size() > 400;
            return !isDGOver;
        }

        private void sendStop() {
            try {
                ElneDorLog.detailLog(TAG, "rec");
                widgetService.elnedorRec();
            } catch (RemoteException e) {
                ElneDorLog.logError(TAG, e.getMessage());
            } catch (Exception e) {
                ElneDorLog.logError(TAG, "elnedorRec Exception");
            }
        }

        private void sendToDevice(NearByDeviceEx device) {
            prepareSend(device);
            send(device, sendBean);
        }

        /**
         * Message 0 carries the bean's uris, the device and its NearbyDevice. ShareHandler reads
         * the first two keys.
         */
        private void sendResolveMessage(NearByDeviceEx device) {
            if (resolveHandler == null) {
                ElneDorLog.logWarn(TAG, "mResolveHandler is null");
                return;
            }
            Message message = resolveHandler.obtainMessage();
            message.what = 0;
            Map<String, Object> objMap = new HashMap<>();
            objMap.put("KEY_URI_LIST", sendBean.getUriList());
            objMap.put("KEY_DEVICE", device);
            objMap.put("KEY_NEARBY_DEVICE", device.getNearbyDevice());
            message.obj = objMap;
            message.sendToTarget();
        }

        /**
         * Only updateSendingStatus calls this, after checking that resolveHandler is not null.
         */
        private void sendShareStatus(int status) {
            Message message = resolveHandler.obtainMessage();
            message.what = 1;
            Map<String, Integer> statusMap = new HashMap<>();
            statusMap.put("KEY_SHARE_STATUS", status);
            message.obj = statusMap;
            message.sendToTarget();
        }

        private void showBackground() {
            updateBackground(true, false);
        }

        /**
         * For example, sending to A reports 1 because the list was empty; adding B reports
         * nothing; cancelling A leaves one id and reports nothing; finishing B empties the list
         * and reports 0. A duplicate add and a removal of an unknown id are ignored.
         */
        private void updateSendingStatus(int status, NearByDeviceEx device) {
            ElneDorLog.detailLog(TAG, "updateSendingStatus status:" + status
                + ", size:" + sendingDeviceIds.size());
            if (resolveHandler == null || device == null
                || TextUtils.isEmpty(HwPrintUtils.getDeviceId(device))) {
                ElneDorLog.logWarn(TAG, "updateSendingStatus, mResolveHandler is null, return");
                return;
            }
            String deviceId = HwPrintUtils.getDeviceId(device);
            if (status == 1) {
                if (!sendingDeviceIds.contains(deviceId)) {
                    int preSize = sendingDeviceIds.size();
                    sendingDeviceIds.add(deviceId);
                    if (preSize <= 0) {
                        sendShareStatus(status);
                    }
                }
            } else if (sendingDeviceIds.contains(deviceId)) {
                sendingDeviceIds.remove(deviceId);
                if (sendingDeviceIds.size() <= 0) {
                    sendShareStatus(status);
                }
            }
        }

    }
}
