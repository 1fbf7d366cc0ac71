/*
 * Runs the bound service behind nearby sharing. It owns the ShareAdapter for the current unlocked
 * user, turns the adapter's discovery, link, hotspot, print and transfer events into calls on
 * three RemoteCallbackLists, and mirrors some of them to a share-API client. onBind picks one of
 * three binders by intent action: WidgetBinder for UI, widget and QR clients, OneTouchBinder, or
 * ShareApiBinder. A send leaves WidgetBinder.send through a Wi-Fi check and then goes straight to
 * the adapter, into ShareTaskManager's queue, or into pendingSends while a one-thread executor
 * brings Wi-Fi up. Each adapter send gets a SendCallback, which reports progress and releases the
 * device, Wi-Fi mode, share ids and the next queued task when the send ends. nearByDeviceExMap,
 * keyed by device summary or printer id, is the shared record of active targets, and receivers for
 * boot, radio, Wi-Fi, user-switch and local discoverability broadcasts drive initService and
 * checkSubscribe.
 */
package com.hihonor.android.elnedor.service;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.capsule.CapsuleManager;
import app.filetrans.FileCirculationManager;
import app.filetrans.FileTransferMessage;
import jaldatix.JaldaTixGetter;
import app.link.IosLinkHelper;
import app.link.LinkWithIosDeviceManager;
import app.link.LinkWithIosManager;
import iostrack.IosSendTracker;
import com.google.gson.Gson;
import app.event.TalroRelInterfaceProxy;
import app.onetouch.ipc.OneTouchWidgetCallback;
import app.onetouch.ipc.OneTouchWidgetService;
import share.api.DiscoveryCallback;
import share.api.SendInfo;
import share.api.ShareDeviceInfo;
import share.api.WidgetServiceBinder;
import share.task.ShareTask;
import share.task.ShareTaskManager;
import share.task.TaskCallback;
import app.share.settings.BusyBusinessManager;
import app.share.settings.SuperDeviceManager;
import app.brand.BrandComUtils;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.CrossBrandBigDataReporter;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.DeviceUtils;
import app.elnedor.utils.HiLogAuthUtils;
import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.IosShareUtils;
import app.elnedor.utils.IosTransBigDataReporter;
import app.elnedor.utils.SendFilesSizeUtil;
import app.elnedor.utils.ShareUiUtils;
import app.elnedor.utils.ThreadPoolUtil;
import app.elnedor.utils.VibratorUtil;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.UserManager;
import android.print.PrinterId;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.elnedor.common.BluetoothLeSwitch;
import com.hihonor.android.elnedor.common.FileTransferCallback;
import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.IntentUtils;
import com.hihonor.android.elnedor.common.MemoryMonitor;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.PrintJobStatusCallback;
import com.hihonor.android.elnedor.common.PrintStatusListener;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.elnedor.common.SharePackageNotifier;
import com.hihonor.android.elnedor.common.ShareAdapter;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.hnsync.HnSyncUtil;
import com.hihonor.android.elnedor.ui.IInstantshareWidgetService;
import com.hihonor.android.elnedor.ui.IWidgetCallback;
import com.hihonor.android.elnedor.ui.HotSpotCallback;
import com.hihonor.android.elnedor.ui.OpenWifiDialogActivity;
import com.hihonor.android.elnedor.ui.PrinterNotificationManager;
import com.hihonor.android.elnedor.ui.PreviewSessionManager;
import com.hihonor.android.elnedor.ui.ReceiverNotificationManager;
import com.hihonor.android.elnedor.ui.ShareActionCallback;
import com.hihonor.android.elnedor.ui.SwitchChannelTipsActivity;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.net.wifi.WifiManagerEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.nearbysdk.ConnectInfo;
import com.hihonor.nearbysdk.ILinkReceiver;
import com.hihonor.nearbysdk.NearbyConfig;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.print.Common;
import com.hihonor.print.HwPrintJob;
import com.hihonor.print.HwPrinterInfo;
import com.hihonor.print.PrintJobProgressInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements three interfaces. ShareAdapter.ShareListener delivers adapter events.
 * CapsuleManager.SendDeviceProvider lets the capsule look devices up and cancel them through
 * findDevice and disconnectDevice. TaskCallback brings queued ShareTasks back through
 * onTaskFinished.
 */
public class WidgetService extends Service
        implements ShareAdapter.ShareListener, CapsuleManager.SendDeviceProvider, TaskCallback {
    /**
     * Bind actions compared in onBind, onRebind and onUnbind. Only START_UI binds are counted in
     * bindCount. ONE_TOUCH and YOYO binds get their own binders, and YOYO also switches
     * shareApiActive.
     */
    private static final String ACTION_CLIENT_ONE_TOUCH_START = "com.hihonor.instantshare.action.ONE_TOUCH_START_HONORSHARE_SERVICE";
    private static final String ACTION_CLIENT_START_UI = "com.hihonor.instantshare.action.START_HONORSHARE_SERVICE_UI";
    private static final String ACTION_CLIENT_START_WIDGET = "com.hihonor.instantshare.action.START_HONORSHARE_SERVICE";
    private static final String ACTION_CLIENT_START_YOYO = "com.hihonor.instantshare.action.YOYO_START_HONORSHARE_SERVICE";
    /**
     * Actions received by discoverStateReceiver. It is registered through LocalBroadcastManager in
     * initService, so only senders inside this process can deliver them.
     */
    private static final String ACTION_INACTIVE_TIMEOUT = "com.hihonor.instantshare.action.LOCAL_ACTION_INACTIVE_SHUTDOWN";
    private static final String ACTION_NEW_WIFI_CONNECTED = "com.hihonor.instantshare.action.LOCAL_ACTION_CONNECT_NEW_WIFI";
    /**
     * Only logged in onBind; a client binding with this action still receives mBinder.
     */
    private static final String ACTION_QR_CONNECT = "com.hihonor.instantshare.action.QRCODE_CONNECT_ACTION";
    private static final String ACTION_STATUS_CHANGED = "com.hihonor.instantshare.action.LOCAL_ACTION_DISCOVER_STATE_CHANGED";
    /**
     * Milliseconds onDestroy waits before releasing the print notifier when ShareLifeManager
     * reports a timeout, so 10000 gives a 10 second delay.
     */
    private static final int DELAY_RELEASE_PRINT = 10000;
    /**
     * Compared with errCode in MagicRingStateListener.onSendStatus. For statuses 2 to 5, this code
     * is reported as status 3 with value 1017 and any other code as status 4 with value 106.
     */
    private static final int ERROR_IN_CSTATUS_SAFE = 401013;
    /**
     * Keys OneTouchBinder.buildSendBean reads from the one-touch info bundle. When
     * KEY_IS_ALBUM_SHARE is true and no explicit sendType is given, the album keys replace the
     * selected-items URI and media-set path.
     */
    private static final String KEY_ALBUM_ITEMS_COUNT_URI = "KEY_ALBUM_ITEMS_COUNT_URI";
    private static final String KEY_ALBUM_ITEMS_URI = "KEY_ALBUM_ITEMS_URI";
    private static final String KEY_ALBUM_SHARE_KEY = "KEY_ALBUM_SHARE_KEY";
    private static final String KEY_IS_ALBUM_SHARE = "KEY_IS_ALBUM_SHARE";
    private static final String KEY_MEDIA_SET_PATH = "KEY_MEDIA_SET_PATH";
    private static final String KEY_SELECTED_ALBUMS_URI = "KEY_SELECTED_ALBUMS_URI";
    private static final String KEY_SELECTED_ITEMS_URI = "KEY_SELECTED_ITEMS_URI";
    /**
     * Boolean in SHARE_PREF read by maybeShowOpenWifiDialog. A missing value reads as true, so the
     * open-Wi-Fi dialog is shown unless the value was stored as false.
     */
    private static final String KEY_SHOW_OPEN_WIFI = "should_show_open_wifi";
    /**
     * msgType values handled by OneTouchBinder.applyConfig. Any other value, including a missing
     * one read as "", falls to the default case and is ignored.
     */
    private static final String MSG_TYPE_CANCEL_RECEIVE = "cancelReceive";
    private static final String MSG_TYPE_CONFIRM_RECEIVE = "confirmReceive";
    private static final String MSG_TYPE_REGISTER_RECEIVER = "registerReceiver";
    private static final String MSG_TYPE_REJECT_RECEIVE = "rejectReceive";
    private static final String MSG_TYPE_UNREGISTER_RECEIVER = "unregisterReceiver";
    /**
     * Private preferences file holding user_agree_permissions, which isShareEnabled reads, and
     * should_show_open_wifi, which maybeShowOpenWifiDialog reads.
     */
    private static final String SHARE_PREF = "instantshare_pref";
    /**
     * Process-wide flag read by onDtcpDisconnected, which fails every tracked device while it is
     * true, and by SendCallback.onStatus for status 1011. It is cleared by onError, onSuccess, the
     * terminal onStatus codes, onDtcpDisconnected and onDestroy.
     */
    public static boolean isSending = false;
    /**
     * Replaced by a fresh one-count latch before each Wi-Fi enable request in
     * operateOpenWifiAndSend and prepareWiFiAndSend. bootReceiver counts it down when the Wi-Fi
     * mode becomes non-zero or the Wi-Fi state reaches enabled. This releases the send thread,
     * which waits on it for at most 3 seconds.
     */
    private static CountDownLatch wifiLatch = new CountDownLatch(1);
    /** The capsule follows the switches to the chooser; one notifier a process, registered as the service starts. */
    private static final SharePackageNotifier SHARE_PACKAGE_NOTIFIER = new SharePackageNotifier();
    /**
     * True when this process's user id equals ActivityManagerEx.getCurrentUser(). It is set in
     * initService and handleUserSwitched, and isReady and WidgetBinder.enable both require it.
     */
    private boolean isCurrentUser;
    private ActivityManagerEx mActivityManager;
    /**
     * Created in initService only while null, and destroyed and set to null in handleUserSwitched
     * when the user stops being current or unlocked. Callers that use it without a null check
     * assume initService has already run.
     */
    private ShareAdapter mAdapter;
    /**
     * Action of the latest onBind intent, or null for a null intent.
     */
    private String mAction;
    /**
     * WidgetBinder created in onCreate and set to null in onDestroy. ShareApiBinder and
     * OneTouchBinder reach WidgetBinder methods only through an instanceof check on this field, so
     * after onDestroy their calls do nothing or return -1.
     */
    private IBinder mBinder;
    /**
     * Incremented by START_UI binds in onBind and onRebind and decremented by their unbinds.
     * onUnbind stops publishing only when it is 0 while discovery is on.
     */
    private int bindCount;
    /**
     * Set by startDiscovery and cleared by stopDiscovery, onUnbind and a user switch away.
     * notifyEnableStatusChanged is a no-op while it is false. While it is true,
     * releaseAdapterIfIdle keeps the print service bound and handleBtState re-enables BLE when
     * Bluetooth goes off.
     */
    private boolean mIsDiscovered;
    /**
     * Whether the user is unlocked. It is read in onCreate and handleUserSwitched, forced true by
     * handleBootCompleted, and required by isReady.
     */
    private boolean mIsUserUnlocked;
    /**
     * Created on the first one-touch bind and kept for later binds. onNearbyReady asks it to
     * release a send it held back.
     */
    private OneTouchBinder mOneTouchBinder;
    private PrinterNotificationManager mPrinterNotificationManager;
    /**
     * Weak reference to this service, set in initService and used to add and remove the adapter
     * listener. Because mAdapter is only created in initService, a non-null adapter in onDestroy
     * means this reference was set.
     */
    private WeakReference<WidgetService> mServiceReference;
    private ShareApiBinder mShareApiBinder;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Discovery callback from ShareApiBinder.registerCallback. onDeviceFound, onDeviceLost,
     * onDeviceOnline and onDeviceOffline report to it while shareApiActive is true.
     */
    private DiscoveryCallback mShareApiDiscoveryCallback;
    /**
     * Callback and target from the most recent ShareApiBinder.send. Each SendCallback and the
     * magic-ring status path report to whatever is stored here at that moment, not to a value
     * captured when their own send started.
     */
    private share.api.SendCallback mShareApiSendCallback;
    private ShareDeviceInfo mShareApiDeviceInfo;
    /**
     * Static lock serializing checkSubscribe, initService, refreshOnRadioOn and the Wi-Fi
     * preparation and dialog answer run on sendExecutor. Java monitors are reentrant, so
     * refreshOnRadioOn can call checkSubscribe while holding it.
     */
    private static final Object subscribeLock = new Object();
    /**
     * Names the executor's threads "WidgetService.sendThread #1", "#2" and so on. With a single
     * core thread, a new number only appears when the pool has to replace its thread.
     */
    private static final ThreadFactory PRINT_THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "WidgetService.sendThread #" + counter.getAndIncrement());
        }
    };
    /**
     * One worker thread and a queue of 10 places. One Wi-Fi preparation runs while up to 10 wait,
     * and any further task is rejected with RejectedExecutionException. Because all preparations
     * and dialog answers run in order on this thread, each sees the Wi-Fi state the previous one
     * left.
     */
    private static ExecutorService sendExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue(10), PRINT_THREAD_FACTORY);
    /**
     * Sends waiting for Wi-Fi, keyed by target. A second send to an equal key before a flush
     * replaces the earlier SendBean. flushPendingSends starts and removes the entries and cancel
     * removes one. stateRetrieve and releaseDeviceState mark the service idle only when this map
     * is empty.
     */
    private static Map<NearByDeviceEx, SendBean> pendingSends = new ConcurrentHashMap();
    /**
     * Guards shareIdDevices, deviceShareIds, shareIdUris and shareViewStatusIds. These are plain
     * HashMaps and a HashSet, so every access has to hold it.
     */
    private static final Object shareIdLock = new Object();
    /**
     * Summary-to-device map for sends that startSend has begun. cancel uses membership to tell a
     * started adapter send from one that never started, and removes the entry after cancelSend.
     */
    private final Map<String, NearbyDevice> nearbyDeviceMap = new ConcurrentHashMap();
    /**
     * Shared record of active targets. Nearby devices are keyed by getSummary() and printers by
     * PrinterId.toString(). Entries come from prepareSend, progress and status updates, and leave
     * when a send or print ends, on offline, user switch or DTCP loss, or through
     * removeCancelFailDev and tryResetMagicRingDeviceStatus.
     */
    private final Map<String, NearByDeviceEx> nearByDeviceExMap = new ConcurrentHashMap();
    /**
     * Entries that cancel could not hand to the adapter. removeCancelFailDev drops them from
     * nearByDeviceExMap. setDeviceStatus takes an entry off this list when a new status arrives
     * for it.
     */
    private List<NearByDeviceEx> cancelFailDevices = new ArrayList();
    /**
     * Marks devices that reached status 1004 in SendCallback.onStatus. The 1011 filter and the
     * failure DFX report read it, and every send end removes the device.
     */
    private final Map<NearbyDevice, Boolean> isReadyMap = new HashMap();
    /**
     * Clients of WidgetBinder. RemoteCallbackList throws if beginBroadcast is called again before
     * finishBroadcast. Every broadcast on this list, and on actionCallbacks, therefore runs while
     * holding this object's monitor. The list also drops clients whose process dies.
     */
    private final RemoteCallbackList<IWidgetCallback> widgetCallbacks = new RemoteCallbackList<>();
    private final RemoteCallbackList<ShareActionCallback> actionCallbacks = new RemoteCallbackList<>();
    /**
     * Hotspot clients. They are only broadcast to through sendHotSpotCallback, which is
     * synchronized on the service.
     */
    private final RemoteCallbackList<HotSpotCallback> hotSpotCallbacks = new RemoteCallbackList<>();
    private Handler handler;
    /**
     * Set by onBind and onRebind for the YOYO action and cleared by its onUnbind. Every mirror to
     * the share-API callbacks checks it first, so events are only mirrored while such a client is
     * bound.
     */
    private volatile boolean shareApiActive = false;
    /**
     * Send start time per device in milliseconds, written by startSend. cancel and
     * reportSendResult subtract it from the current time. For example, a send started at 10,000
     * and cancelled at 12,500 reports 2,500. Every send end removes the device.
     */
    private final Map<NearbyDevice, Long> startTimes = new ConcurrentHashMap<>();
    /**
     * Maps a share id, the SendBean's selected query id, to the devices it was sent to. Together
     * with deviceShareIds and shareIdUris, removeShareId uses it to find when the last device of a
     * share finishes.
     */
    private final Map<String, Set<NearbyDevice>> shareIdDevices = new HashMap<>();
    private final Map<NearbyDevice, String> deviceShareIds = new HashMap<>();
    private final Map<String, String> shareIdUris = new HashMap<>();
    /**
     * Share ids flagged through setShareViewStatus. Only for these ids does removeShareId call
     * delete on the stored URI once the last device of the share finishes.
     */
    private final Set<String> shareViewStatusIds = new HashSet<>();
    /**
     * Registered in initService with the instantshare permission and unregistered only in
     * onDestroy. handleUserSwitched leaves it in place, so a later switch back to this user still
     * reaches it and re-initializes.
     */
    private final BroadcastReceiver userSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("android.intent.action.USER_SWITCHED".equals(intent.getAction())) {
                ElneDorLog.detailLog("WidgetService", "ACTION_USER_SWITCHED");
                WidgetService.this.handleUserSwitched();
            }
        }
    };
    /**
     * Registered through LocalBroadcastManager in initService. It is unregistered in onDestroy,
     * and in handleUserSwitched when the user is no longer current or unlocked.
     */
    private final BroadcastReceiver discoverStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (WidgetService.ACTION_STATUS_CHANGED.equals(intent.getAction())) {
                // A missing extra reads as 0, which takes the else branch below and reapplies the
                // switch.
                int newStatus = intent.getIntExtra("new_status", 0);
                ElneDorLog.detailLog("WidgetService", "CHANGE_DISCOVERABLE state = " + newStatus);
                // new_status 2 refreshes the ID info and notifies clients. Any other status
                // re-arms or cancels the timeout alarm to match the switch, reapplies
                // discoverability and notifies clients too: a change of the consent that
                // isEnabled reads (agreed, or withdrawn in the settings) comes with it.
                if (newStatus == 2) {
                    JaldaTixGetter.getInstance(WidgetService.this.getApplicationContext()).updateJaldaTix();
                    WidgetService.this.notifyEnableStatusChanged();
                } else {
                    if (SwitcherService.isDiscoverableByUser(WidgetService.this.getApplicationContext())) {
                        ShareLifeManager.getInstance().startTimeoutAlarm();
                    } else {
                        ShareLifeManager.getInstance().cancelTimeoutAlarm();
                    }
                    WidgetService.this.checkSubscribe();
                    WidgetService.this.notifyEnableStatusChanged();
                }
            } else if (WidgetService.ACTION_NEW_WIFI_CONNECTED.equals(intent.getAction())) {
                ElneDorLog.detailLog("WidgetService", "CONNECT_NEW_WIFI");
                // In hwSync mode, both actions reapply discoverability with mode 0 when the user
                // switch is on. Outside hwSync mode they only log.
                if (ElneDorConstants.hwSyncEnabled) {
                    if (SwitcherService.isDiscoverableByUser(WidgetService.this.getApplicationContext())) {
                        WidgetService.this.mAdapter.setDiscoverableModeAsync(true, 0);
                    }
                }
            } else if (WidgetService.ACTION_INACTIVE_TIMEOUT.equals(intent.getAction())) {
                ElneDorLog.detailLog("WidgetService", "INACTIVE_SHUTDOWN");
                if (ElneDorConstants.hwSyncEnabled) {
                    if (SwitcherService.isDiscoverableByUser(WidgetService.this.getApplicationContext())) {
                        WidgetService.this.mAdapter.setDiscoverableModeAsync(true, 0);
                    }
                }
            } else {
                ElneDorLog.detailLog("WidgetService", "Invalid action");
            }
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy. It handles boot completion, BLE state,
     * the Wi-Fi mode broadcast and, without tree mode, the plain Wi-Fi state broadcast.
     */
    private final BroadcastReceiver bootReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                ElneDorLog.detailLog("WidgetService", "ACTION_BOOT_COMPLETED");
                WidgetService.this.handleBootCompleted();
            } else if ("android.bluetooth.adapter.action.BLE_STATE_CHANGED".equals(intent.getAction())) {
                // Missing extras read as Integer.MIN_VALUE, which matches none of the states
                // tested below, so such an intent is ignored.
                int state = IntentUtils.getIntExtra(intent, "android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                int preState = IntentUtils.getIntExtra(intent, "android.bluetooth.adapter.extra.PREVIOUS_STATE", Integer.MIN_VALUE);
                // A change from 16 to 10, a change from 12 to 13, or any intent whose state is 12
                // goes to handleBtState. Other intents with state 15 or 16 go to handleBleState,
                // and the rest are dropped.
                if ((preState == 16 && state == 10) || (preState == 12 && state == 13)
                        || state == 12) {
                    ElneDorLog.detailLog("WidgetService", "bt state", state, "pre", preState);
                    WidgetService.this.handleBtState(state);
                } else if (state == 15 || state == 16) {
                    ElneDorLog.detailLog("WidgetService", "ble state", state, "pre", preState);
                    WidgetService.this.handleBleState(state);
                }
            } else if ("hihonor.wifi.WIFI_MODE_STATE".equals(intent.getAction())) {
                int state = intent.getIntExtra("wifi_mode_state", 0);
                ElneDorLog.detailLog("WidgetService",
                        "wifi mode changed, current mode state:" + state);
                // Any non-zero Wi-Fi mode counts as Wi-Fi up and releases a sender waiting in
                // prepareWiFiAndSend or operateOpenWifiAndSend.
                if (state != 0 && wifiLatch != null) {
                    wifiLatch.countDown();
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN);
                ElneDorLog.detailLog("WidgetService", "wifi state changed, current wifi state:" + state);
                // Reaching enabled releases a waiting sender in the same way. Reaching disabled
                // hides the discoverable UI.
                if (state == WifiManager.WIFI_STATE_ENABLED && wifiLatch != null) {
                    wifiLatch.countDown();
                }
                if (state == WifiManager.WIFI_STATE_DISABLED) {
                    UiUtil.hideDiscoverable(context);
                }
            } else {
                ElneDorLog.detailLog("WidgetService", "Invalid action, Nothing to do!");
            }
        }
    };
    /**
     * Passed to PrinterNotificationManager in onCreate. Cancelling from a print notification
     * forwards the job to the adapter's cancelPrint.
     */
    private PrinterNotificationManager.PrinterCallback printCancelListener = new PrinterNotificationManager.PrinterCallback() {
        @Override
        public void onJobCancelled(HwPrintJob hwPrintJob) {
            ElneDorLog.logInfo("WidgetService", "cancel from notification hwPrinterJob = " + hwPrintJob);
            WidgetService.this.mAdapter.cancelPrint(hwPrintJob);
        }
    };
    /**
     * Set true right after mAdapter.print and then rewritten from each job status in
     * PrintCallback.onStatus. releaseAdapterIfIdle keeps the print service bound while it is true.
     */
    private boolean mIsPrinting = false;
    /**
     * Registered with FileCirculationManager in initMagicRing and unregistered in onDestroy.
     */
    private FileCirculationManager.TransStateListener mMagicRingStateListener = new MagicRingStateListener();
    /**
     * True from scheduleWifiClose until CloseWifiRunnable runs. sendWithWifiCheck uses it to
     * cancel a pending close, so a new send does not lose Wi-Fi one second later.
     */
    private boolean isWifiCloseScheduled = false;
    private final Runnable closeWifiRunnable = new CloseWifiRunnable();
    private final Object uiCountLock = new Object();
    private int uiClientCount = 0;
    /**
     * Tells CloseWifiRunnable what to do. 1 sets Wi-Fi mode 0 and disables SendFilesSizeUtil; 2
     * only sets mode 0. A later releaseDeviceState overwrites it before an earlier post has run.
     */
    private int wifiCloseState;
    private final Object shareApiLock = new Object();
    /**
     * Devices reported to the share-API client. Nearby devices are keyed by summary and online
     * magic-ring devices by device id. ShareApiBinder.send can only reach devices found here, and
     * the cache is cleared on every rebind and unbind for the share-API action.
     */
    private Map<String, NearByDeviceEx> shareApiDeviceCache = new ConcurrentHashMap();
    /**
     * Guards sendHotSpotCallback against re-entry on the same thread while a hotspot broadcast is
     * open.
     */
    private boolean inHotSpotBroadcast = false;

    /**
     * Unbinds the adapter's print service only when the print flag in ElneDorConstants is off,
     * discovery is stopped and no print job is running. It is called after each of these can
     * change: stopDiscovery, onUnbind, a user switch and every print status.
     */
    private void releaseAdapterIfIdle() {
        if (ElneDorConstants.newHonorPrintEnabled || this.mIsDiscovered || this.mIsPrinting) {
            return;
        }
        ShareAdapter shareAdapter = this.mAdapter;
        if (shareAdapter != null) {
            shareAdapter.unbindPrintService();
        }
    }

    /**
     * Null-safe wrapper that records a status for a NearByDeviceEx. A newly created entry keeps
     * the wrapper's file-circulation flag.
     */
    private void updateDeviceStatus(NearByDeviceEx nearByDeviceEx, int status, int value) {
        if (nearByDeviceEx == null) {
            return;
        }
        setDeviceStatus(nearByDeviceEx.getNearbyDevice(), status, value,
                nearByDeviceEx.getIsFileCirculation());
    }

    /**
     * Records status and value under the device summary. An existing entry is updated and taken
     * off cancelFailDevices, so removeCancelFailDev will no longer drop it. Otherwise a new entry
     * is built with the adapter's device key, and isFileCirculation takes effect only then.
     */
    private void setDeviceStatus(NearbyDevice nearbyDevice, int status, int value, boolean isFileCirculation) {
        if (nearbyDevice == null) {
            return;
        }
        if (this.nearByDeviceExMap.containsKey(nearbyDevice.getSummary())) {
            NearByDeviceEx nearByDeviceEx = this.nearByDeviceExMap.get(nearbyDevice.getSummary());
            if (nearByDeviceEx == null) {
                return;
            }
            this.cancelFailDevices.remove(nearByDeviceEx);
            nearByDeviceEx.setStatus(status, value);
        } else {
            NearByDeviceEx nearByDeviceEx2 = new NearByDeviceEx(
                    this.mAdapter.getDeviceKey(nearbyDevice), nearbyDevice);
            nearByDeviceEx2.setStatus(status, value);
            nearByDeviceEx2.setIsFileCirculation(isFileCirculation);
            this.nearByDeviceExMap.put(nearbyDevice.getSummary(), nearByDeviceEx2);
        }
    }

    /**
     * Same bookkeeping for printers, keyed by PrinterId.toString(). This is the key onPrinterAdded
     * and onPrinterRemoved use, so printer entries share nearByDeviceExMap with nearby devices.
     */
    private void setPrinterStatus(HwPrinterInfo info, int status, int value) {
        if (info == null) {
            return;
        }
        PrinterId printerId = info.getId();
        if (printerId == null) {
            return;
        }
        String str = printerId.toString();
        // Unlike setDeviceStatus, an existing printer entry is updated without touching
        // cancelFailDevices.
        if (this.nearByDeviceExMap.containsKey(str)) {
            NearByDeviceEx nearByDeviceEx = this.nearByDeviceExMap.get(str);
            nearByDeviceEx.setStatus(status, value);
        } else {
            NearByDeviceEx nearByDeviceEx2 = new NearByDeviceEx(info);
            nearByDeviceEx2.setStatus(status, value);
            this.nearByDeviceExMap.put(str, nearByDeviceEx2);
        }
    }

    /**
     * Makes the adapter follow the user's discoverable switch, and does nothing until isReady. In
     * hwSync mode it uses setDiscoverableModeAsync with SwitcherService's sharing mode; otherwise
     * it uses the boolean setDiscoverableAsync. It runs at init, on radio and switch changes, when
     * the adapter becomes ready, and in onDestroy.
     */
    private void checkSubscribe() {
        synchronized (subscribeLock) {
            ElneDorLog.detailLog("WidgetService", "checkSubscribe");
            if (!isReady()) {
                return;
            }
            if (ElneDorConstants.hwSyncEnabled) {
                if (SwitcherService.isDiscoverableByUser(getApplicationContext())) {
                    this.mAdapter.setDiscoverableModeAsync(true, SwitcherService.getSharingMode());
                } else {
                    this.mAdapter.setDiscoverableModeAsync(false, SwitcherService.getSharingMode());
                }
                return;
            }
            if (SwitcherService.isDiscoverableByUser(getApplicationContext())) {
                this.mAdapter.setDiscoverableAsync(true);
            } else {
                this.mAdapter.setDiscoverableAsync(false);
            }
        }
    }

    /**
     * Posts the shared closeWifiRunnable on the handler created in onCreate. The caller sets
     * wifiCloseState first, because that field decides what the runnable does when it runs.
     */
    private void scheduleWifiClose(int delayMs) {
        ElneDorLog.detailLog("WidgetService", "start clsoe wifi, delay time：" + delayMs);
        this.isWifiCloseScheduled = true;
        this.handler.postDelayed(this.closeWifiRunnable, delayMs);
    }

    /**
     * Callers hold the widgetCallbacks monitor. The method marks the app busy and drops the event
     * when the user has not agreed to sharing. Otherwise it decrements DeviceUtils.deviceType and
     * calls onDeviceDisappeared on every client. A client that throws RemoteException is logged
     * and the others still get the call.
     */
    private void notifyDeviceDisappear(NearByDeviceEx nearByDeviceEx) {
        ElneDorLog.detailLog("WidgetService", "deviceDisapperCallback");
        MemoryMonitor.getInstance().markElneDorBusy();
        if (!isShareEnabled()) {
            ElneDorLog.detailLog("WidgetService", "share is disable");
            return;
        }
        // A disappearing iOS device that is the one currently linked is not reported. The flag set
        // here makes onDisconnect report the loss through onDeviceLost once the link really
        // drops.
        if (nearByDeviceEx != null && nearByDeviceEx.isIOSDevice() && LinkWithIosManager.getInstance().isConnectedWithIos()
                && IosLinkHelper.isSameDevice(nearByDeviceEx.getNearbyDevice(),
                        LinkWithIosDeviceManager.getInstance().getConnectedDevice())) {
            LinkWithIosManager.getInstance().setNeedDisappear(true, "deviceDisapperCallback");
            ElneDorLog.logWarn("WidgetService", "connected ios device,no need disappear");
            return;
        }
        // DeviceUtils.deviceType moves down here and up in notifyDeviceFound and
        // broadcastDeviceOnline; startDiscovery resets it to 0.
        DeviceUtils.deviceType--;
        int callbackCount = this.widgetCallbacks.beginBroadcast();
        for (int i = 0; i < callbackCount; i++) {
            try {
                this.widgetCallbacks.getBroadcastItem(i).onDeviceDisappeared(nearByDeviceEx);
            } catch (RemoteException e) {
                ElneDorLog.logError("WidgetService", "" + e.getLocalizedMessage());
            }
        }
        this.widgetCallbacks.finishBroadcast();
    }

    /**
     * Reports a dropped link from onDisconnect to widget clients, using a NearByDeviceEx built
     * with the adapter's key. Unlike the other broadcasters, it takes the widgetCallbacks monitor
     * itself. It returns quietly without agreement or without an adapter.
     */
    private void notifyDeviceDisconnect(NearbyDevice nearbyDevice) {
        if (!isShareEnabled()) {
            ElneDorLog.detailLog("WidgetService", "share is disable");
            return;
        }
        ShareAdapter shareAdapter = this.mAdapter;
        if (shareAdapter == null) {
            ElneDorLog.logError("WidgetService", "deviceDisconnectCallback mAdapter is null,return");
            return;
        }
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(shareAdapter.getDeviceKey(nearbyDevice), nearbyDevice);
        synchronized (this.widgetCallbacks) {
            int callbackCount = this.widgetCallbacks.beginBroadcast();
            ElneDorLog.detailLog("WidgetService", "deviceDisconnectCallback num = ", callbackCount);
            for (int i = 0; i < callbackCount; i++) {
                try {
                    this.widgetCallbacks.getBroadcastItem(i).onDeviceDisconnect(nearByDeviceEx);
                } catch (RemoteException e) {
                    ElneDorLog.logError("WidgetService", "" + e.getLocalizedMessage());
                }
            }
            this.widgetCallbacks.finishBroadcast();
        }
    }

    /**
     * Counterpart of notifyDeviceDisappear, run by callers holding widgetCallbacks. It increments
     * DeviceUtils.deviceType and reports custom event 6 once per client, so three registered
     * clients produce three reports for one found device.
     */
    private void notifyDeviceFound(NearByDeviceEx nearByDeviceEx) {
        MemoryMonitor.getInstance().markElneDorBusy();
        if (!isShareEnabled()) {
            ElneDorLog.detailLog("WidgetService", "share is disable");
            return;
        }
        DeviceUtils.deviceType++;
        int callbackCount = this.widgetCallbacks.beginBroadcast();
        ElneDorLog.detailLog("WidgetService", "sendDeviceFoundCallback num = ", callbackCount);
        for (int i = 0; i < callbackCount; i++) {
            try {
                DataReport.reportCustomEvent(6);
                this.widgetCallbacks.getBroadcastItem(i).onDeviceFound(nearByDeviceEx);
            } catch (RemoteException e) {
                ElneDorLog.logError("WidgetService", "" + e.getLocalizedMessage());
            }
        }
        this.widgetCallbacks.finishBroadcast();
    }

    /**
     * Magic-ring counterpart of notifyDeviceDisappear, called under widgetCallbacks by
     * notifyDeviceOffline. It also decrements DeviceUtils.deviceType and calls
     * onMagicRingDevOffline.
     */
    private void broadcastDeviceOffline(NearByDeviceEx nearByDeviceEx) {
        MemoryMonitor.getInstance().markElneDorBusy();
        if (!isShareEnabled()) {
            ElneDorLog.logWarn("WidgetService", "[MagicRingTag] sendDeviceOfflineCallback: share is disable");
            return;
        }
        DeviceUtils.deviceType--;
        int callbackCount = this.widgetCallbacks.beginBroadcast();
        ElneDorLog.logInfo("WidgetService", "[MagicRingTag] sendDeviceOfflineCallback num = " + callbackCount);
        for (int i = 0; i < callbackCount; i++) {
            try {
                this.widgetCallbacks.getBroadcastItem(i).onMagicRingDevOffline(nearByDeviceEx);
            } catch (RemoteException e) {
                ElneDorLog.logError("WidgetService", "" + e.getLocalizedMessage());
            }
        }
        this.widgetCallbacks.finishBroadcast();
    }

    /**
     * Magic-ring counterpart of notifyDeviceFound, called under widgetCallbacks by
     * notifyDeviceOnline. It increments DeviceUtils.deviceType and calls onMagicRingDevOnline.
     */
    private void broadcastDeviceOnline(NearByDeviceEx nearByDeviceEx) {
        MemoryMonitor.getInstance().markElneDorBusy();
        if (!isShareEnabled()) {
            ElneDorLog.logWarn("WidgetService", "[MagicRingTag] sendDeviceOnlineCallback: share is disable");
            return;
        }
        DeviceUtils.deviceType++;
        int callbackCount = this.widgetCallbacks.beginBroadcast();
        ElneDorLog.logInfo("WidgetService", "[MagicRingTag] sendDeviceOnlineCallback num = " + callbackCount);
        for (int i = 0; i < callbackCount; i++) {
            try {
                this.widgetCallbacks.getBroadcastItem(i).onMagicRingDevOnline(nearByDeviceEx);
            } catch (RemoteException e) {
                ElneDorLog.logError("WidgetService", "" + e.getLocalizedMessage());
            }
        }
        this.widgetCallbacks.finishBroadcast();
    }

    /**
     * Capsule lookup by nearByDeviceExMap key, which is a device summary or printer id string. It
     * returns null for a null or unknown id.
     */
    @Override
    public NearByDeviceEx findDevice(String deviceId) {
        if (deviceId == null) {
            ElneDorLog.logError("WidgetService", "getNearbyDeviceExById but deviceId is null");
            return null;
        }
        return this.nearByDeviceExMap.get(deviceId);
    }

    /**
     * Removes a magic-ring device from nearByDeviceExMap directly, without the deferred disappear
     * report used for nearby devices, and tells widget clients. With the share API active, it
     * drops the device from shareApiDeviceCache by device id and reports onDeviceLost, but only if
     * the device was cached.
     */
    @Override
    public void onDeviceOffline(NearByDeviceEx nearByDeviceEx) {
        if (nearByDeviceEx == null) {
            ElneDorLog.logError("WidgetService", "[MagicRingTag] onDeviceOffline, deviceEx is null");
            return;
        }
        if (nearByDeviceEx.getNearbyDevice() != null
                && !TextUtils.isEmpty(nearByDeviceEx.getNearbyDevice().getSummary())) {
            this.nearByDeviceExMap.remove(nearByDeviceEx.getNearbyDevice().getSummary());
        }
        notifyDeviceOffline(nearByDeviceEx);
        if (this.shareApiActive) {
            synchronized (this.shareApiLock) {
                if (this.shareApiDeviceCache.containsKey(nearByDeviceEx.getDeviceId())) {
                    this.shareApiDeviceCache.remove(nearByDeviceEx.getDeviceId());
                    if (this.mShareApiDiscoveryCallback != null) {
                        // The first argument is 0 on the magic-ring paths and 1 on the
                        // nearby-device paths in onDeviceFound and onDeviceLost.
                        ShareDeviceInfo deviceInfo = new ShareDeviceInfo(0,
                                nearByDeviceEx.getDeviceName(), nearByDeviceEx.getDeviceId(),
                                nearByDeviceEx.getDeviceType(), "HONOR", null);
                        try {
                            ElneDorLog.detailLog("WidgetService",
                                    "[MagicRingTag] onDeviceOffline, shareApiDeviceInfo :"
                                            + deviceInfo.toString());
                            this.mShareApiDiscoveryCallback.onDeviceLost(deviceInfo, new Bundle());
                        } catch (RemoteException e) {
                            ElneDorLog.logError("WidgetService",
                                    "[MagicRingTag] onDeviceOffline, shareapi RemoteException :"
                                            + e.getLocalizedMessage());
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService",
                                "[MagicRingTag] onDeviceOffline, mHnShareDiscoveryCallback null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService",
                            "[MagicRingTag] onDeviceOffline, mHnShareDeviceCache not containsKey:"
                                    + nearByDeviceEx.getDeviceId());
                }
            }
        }
    }

    /**
     * Reports a magic-ring device coming online to widget clients. With the share API active, it
     * caches the device by device id and reports onDeviceFound. Unlike onDeviceFound, no protocol
     * or device-type filter is applied here.
     */
    @Override
    public void onDeviceOnline(NearByDeviceEx nearByDeviceEx) {
        if (nearByDeviceEx == null) {
            ElneDorLog.logError("WidgetService", "[MagicRingTag] onDeviceOnline, deviceEx is null");
            return;
        }
        notifyDeviceOnline(nearByDeviceEx);
        if (this.shareApiActive) {
            synchronized (this.shareApiLock) {
                this.shareApiDeviceCache.put(nearByDeviceEx.getDeviceId(), nearByDeviceEx);
            }
            if (this.mShareApiDiscoveryCallback != null) {
                ShareDeviceInfo deviceInfo = new ShareDeviceInfo(0,
                        nearByDeviceEx.getDeviceName(), nearByDeviceEx.getDeviceId(),
                        nearByDeviceEx.getDeviceType(), "HONOR", null);
                try {
                    ElneDorLog.detailLog("WidgetService",
                            "[MagicRingTag] onDeviceOnline, shareapi deviceInfo :"
                                    + deviceInfo.toString());
                    this.mShareApiDiscoveryCallback.onDeviceFound(deviceInfo, new Bundle());
                } catch (RemoteException e) {
                    ElneDorLog.logError("WidgetService",
                            "[MagicRingTag] onDeviceOnline, shareapi RemoteException :"
                                    + e.getLocalizedMessage());
                }
            } else {
                ElneDorLog.logWarn("WidgetService",
                        "[MagicRingTag] onDeviceOnline, shareapi mHnShareDiscoveryCallback null");
            }
        }
    }

    /**
     * Called through the TaskCallback that startSend gives each queued ShareTask. It performs the
     * adapter send the task deferred, with a new SendCallback for that device and bean.
     */
    @Override
    public void onTaskFinished(ShareTask shareTask) {
        ElneDorLog.detailLog("WidgetService", "executeTask，send");
        this.mAdapter.send(shareTask.getDevice(), shareTask.getSendBean(),
                new SendCallback(shareTask.getDevice().getNearbyDevice(), shareTask.getSendBean()));
    }

    /**
     * Runs when the adapter's transfer service drops. Clients learn the enable state, and hotspot
     * clients get onWifiEnabled(false). If a send was flagged, each tracked entry with a
     * NearbyDevice is failed through the proxy (status 4, value -1300004) and the capsule, then
     * removed from the adapter, and the whole map is cleared. Queued ShareTasks are dropped in
     * every case.
     */
    @Override
    public void onDtcpDisconnected() {
        ElneDorLog.detailLog("WidgetService", "onAdapterBindFail");
        notifyEnableStatusChanged();
        sendHotSpotCallback(CallbackEvent.DTCP_SERVICE_STATUS, Boolean.FALSE);
        if (isSending && !this.nearByDeviceExMap.isEmpty()) {
            ElneDorLog.logWarn("WidgetService", "onAdapterBindFail, mIsSending now!");
            for (NearByDeviceEx nearByDeviceEx : this.nearByDeviceExMap.values()) {
                NearbyDevice nearbyDevice = nearByDeviceEx.getNearbyDevice();
                if (nearbyDevice == null) {
                    continue;
                }
                TalroRelInterfaceProxy.getInstance().sendDeviceStatus(nearbyDevice, 4, -1300004);
                CapsuleManager.getInstance().updateCapsuleByError(getApplicationContext(), -1, nearbyDevice, true);
                ShareAdapter shareAdapter = this.mAdapter;
                if (shareAdapter != null) {
                    shareAdapter.removeSendDevice(nearbyDevice);
                }
            }
            this.nearByDeviceExMap.clear();
        }
        isSending = false;
        ShareTaskManager.getInstance().removeAllShareTask();
    }

    /**
     * Hotspot clients get onWifiEnabled(true) when the transfer service binds.
     */
    @Override
    public void onDtcpConnected(IBinder binder) {
        sendHotSpotCallback(CallbackEvent.DTCP_SERVICE_STATUS, Boolean.TRUE);
    }

    /**
     * Capsule-side cancel. It looks the id up in nearByDeviceExMap and calls WidgetBinder.cancel,
     * which returns at once for a null device, so an unknown id does nothing.
     */
    @Override
    public void disconnectDevice(String deviceId) {
        if (deviceId == null) {
            ElneDorLog.logError("WidgetService", "onCancelCurrentShare but deviceId is null");
            return;
        }
        NearByDeviceEx nearByDeviceEx = this.nearByDeviceExMap.get(deviceId);
        IBinder iBinder = this.mBinder;
        if (iBinder instanceof WidgetBinder) {
            ((WidgetBinder) iBinder).cancel(nearByDeviceEx);
        }
    }

    /**
     * The adapter's nearby layer finished initializing, so the user's switch is applied now.
     */
    @Override
    public void onInitReady() {
        ElneDorLog.detailLog("WidgetService", "onNearbyInitReady");
        checkSubscribe();
    }

    /**
     * A device still in nearByDeviceExMap, in the middle of a send, is only flagged as
     * disappeared. Clients hear of it when stateRetrieve or releaseDeviceState removes the entry
     * at the end of the send. Devices not in the map are reported at once. The device always
     * leaves SuperDeviceManager.
     */
    @Override
    public void onDeviceLost(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            ElneDorLog.logError("WidgetService", "onDeviceDisappeared device is null");
            return;
        }

        NearByDeviceEx nearByDeviceEx = this.nearByDeviceExMap.get(nearbyDevice.getSummary());
        if (nearByDeviceEx != null) {
            nearByDeviceEx.setDisappeared(true);
        } else {
            nearbyDeviceDisappearCallback(nearbyDevice);
        }
        SuperDeviceManager.getInstance().removeNearbyDevice(nearbyDevice);
        // Share-API removal is keyed by summary, the key onDeviceFound cached the device under. A
        // device the cache never held only produces a warning.
        if (this.shareApiActive) {
            synchronized (this.shareApiLock) {
                if (this.shareApiDeviceCache.containsKey(nearbyDevice.getSummary())) {
                    this.shareApiDeviceCache.remove(nearbyDevice.getSummary());
                    if (this.mShareApiDiscoveryCallback != null) {
                        ShareDeviceInfo deviceInfo = new ShareDeviceInfo(1,
                                nearbyDevice.getBtName(), nearbyDevice.getSummary(), nearbyDevice.getDeviceType(),
                                "HONOR", null);
                        try {
                            ElneDorLog.detailLog("WidgetService",
                                    "onDeviceDisappeared, shareapi deviceInfo :" + deviceInfo.toString());
                            this.mShareApiDiscoveryCallback.onDeviceLost(deviceInfo, new Bundle());
                        } catch (RemoteException e) {
                            ElneDorLog.logError("WidgetService",
                                    "onDeviceDisappeared, shareapi RemoteException :"
                                            + e.getLocalizedMessage());
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService",
                                "onDeviceDisappeared, mHnShareDiscoveryCallback null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService",
                            "onDeviceDisappeared, mHnShareDeviceCache not containsKey:"
                                    + nearbyDevice.getSummary());
                }
            }
        }
    }

    /**
     * With the user switch off, the adapter registers its receiver once a connection succeeds.
     * Hotspot clients get onDeviceConnected with a NearByDeviceEx wrapping the device.
     */
    @Override
    public void onConnectSuccess(NearbyDevice nearbyDevice) {
        if (this.mAdapter != null && !SwitcherService.isDiscoverableByUser(getApplicationContext())) {
            this.mAdapter.registerReceiver();
        }
        sendHotSpotCallback(CallbackEvent.CONNECT_SUCCESS, nearbyDevice);
    }

    /**
     * The adapter is bound. The switch is reapplied, clients are updated and a one-touch send held
     * back in OneTouchBinder is released. One-touch mode is restored if the adapter reports it. A
     * share-API client that was discovering gets discovery restarted through registerCallback with
     * its stored callback.
     */
    @Override
    public void onNearbyReady() {
        ElneDorLog.detailLog("WidgetService", "onAdapterBindSuccess");
        checkSubscribe();
        notifyEnableStatusChanged();
        sendHotSpotCallback(CallbackEvent.DTCP_SERVICE_STATUS, Boolean.TRUE);
        OneTouchBinder oneTouchBinder = this.mOneTouchBinder;
        if (oneTouchBinder != null) {
            oneTouchBinder.sendPending();
            if (this.mAdapter.isOneTouch()) {
                this.mAdapter.setOneTouchMode(true);
            }
        }
        if (this.mShareApiBinder != null && this.mShareApiDiscoveryCallback != null && this.shareApiActive
                && this.mIsDiscovered) {
            ElneDorLog.detailLog("WidgetService", "onAdapterBindSuccess, shareapi restartdiscovery");
            this.mShareApiBinder.registerCallback(this.mShareApiDiscoveryCallback, new Bundle());
        }
    }

    /**
     * Clears the disappeared flag of a printer still in nearByDeviceExMap, then reports it as
     * found. The key is PrinterId.toString(), as in setPrinterStatus.
     */
    @Override
    public void onPrinterAdded(HwPrinterInfo hwPrinterInfo) {
        if (hwPrinterInfo == null) {
            return;
        }
        PrinterId printerId = hwPrinterInfo.getId();
        String key = printerId.toString();
        ElneDorLog.detailLog("WidgetService", "printerId = ", Common.toPrinterIdString(printerId));
        if (this.nearByDeviceExMap.containsKey(key)) {
            NearByDeviceEx nearByDeviceEx = this.nearByDeviceExMap.get(key);
            if (nearByDeviceEx != null) {
                nearByDeviceEx.setDisappeared(false);
            }
        }
        printerDeviceFoundCallback(hwPrinterInfo);
    }

    /**
     * Removal is deferred like onDeviceLost. A printer still in the map is only flagged, and
     * PrintCallback.removePrinterDevice reports it when the job ends. Other printers are reported
     * at once.
     */
    @Override
    public void onPrinterRemoved(HwPrinterInfo hwPrinterInfo) {
        if (hwPrinterInfo == null) {
            ElneDorLog.logError("WidgetService", "onDeviceDisappeared, hwPrinterInfo is null");
            return;
        }
        PrinterId printerId = hwPrinterInfo.getId();
        ElneDorLog.detailLog("WidgetService", "printerId = ", Common.toPrinterIdString(printerId));
        String key = printerId.toString();
        NearByDeviceEx nearByDeviceEx = this.nearByDeviceExMap.get(key);
        if (nearByDeviceEx != null) {
            nearByDeviceEx.setDisappeared(true);
        } else {
            printerDeviceDisappearCallback(hwPrinterInfo);
        }
    }

    /**
     * The system calls this once per distinct intent and hands the returned binder to later
     * clients; after onUnbind returns true, new binds arrive through onRebind instead. UI binds
     * increment bindCount. One-touch and share-API binds get binders created on first use, and the
     * share-API bind also sets shareApiActive. Anything else, including a null intent, gets
     * mBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        this.mAction = intent == null ? null : intent.getAction();
        ReceiverNotificationManager.getInstance(getApplicationContext());
        if (ACTION_CLIENT_START_UI.equals(this.mAction)) {
            this.bindCount++;
            ElneDorLog.detailLog("WidgetService", "onBind BinderCount", this.bindCount);
            return this.mBinder;
        }
        if (ACTION_CLIENT_START_WIDGET.equals(this.mAction)) {
            ElneDorLog.detailLog("WidgetService", "onBind from bt");
            return this.mBinder;
        }
        if (ACTION_QR_CONNECT.equals(this.mAction)) {
            ElneDorLog.detailLog("WidgetService", "onBind from qrcode connect action");
            return this.mBinder;
        }
        if (ACTION_CLIENT_ONE_TOUCH_START.equals(this.mAction)) {
            ElneDorLog.detailLog("WidgetService", "onBind:from onetouch");
            if (this.mOneTouchBinder == null) {
                this.mOneTouchBinder = new OneTouchBinder();
            }
            return this.mOneTouchBinder;
        }
        if (ACTION_CLIENT_START_YOYO.equals(this.mAction)) {
            ElneDorLog.detailLog("WidgetService", "onBind from shareapi");
            if (this.mShareApiBinder == null) {
                this.mShareApiBinder = new ShareApiBinder();
            }
            this.shareApiActive = true;
            return this.mShareApiBinder;
        }
        ElneDorLog.detailLog("WidgetService", "onBind:Invalid action");
        return this.mBinder;
    }

    @Override
    public void onBleConnected(String connectId, ILinkReceiver iLinkReceiver) {
        sendHotSpotCallback(CallbackEvent.BLE_CONNECTED, connectId);
    }

    @Override
    public void onConnectFailure(NearbyDevice nearbyDevice, int status) {
        sendHotSpotCallback(CallbackEvent.CONNECT_FAILURE, status);
    }

    /**
     * Startup order matters. The boot and radio receiver is registered first, mBinder and the
     * handler exist before initService, and checkSubscribe runs after initService, whose user and
     * adapter state it needs.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Magic-ring setup runs asynchronously on ThreadPoolUtil, and that task also registers
        // mMagicRingStateListener.
        ThreadPoolUtil.getInstance().execute(() -> initMagicRing());
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.BOOT_COMPLETED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.adapter.action.BLE_STATE_CHANGED");
        filter.addAction("hihonor.wifi.WIFI_MODE_STATE");
        // Without Wi-Fi tree mode, the plain Wi-Fi state broadcast releases wifiLatch and hides
        // discoverability when Wi-Fi turns off. In tree mode, only the Wi-Fi mode broadcast
        // releases the latch.
        if (!ShareUtils.isSupportWifiTreeMode(this)) {
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        }
        // Exported, so senders outside the app can deliver these broadcasts if they hold the
        // named permission.
        registerReceiver(this.bootReceiver, filter, "com.hihonor.instantshare.permission.HONOR_INSTANTSHARE", null, Context.RECEIVER_EXPORTED);
        // While the user is still locked, initService is skipped here; handleBootCompleted runs it
        // once boot completes.
        Object service = getSystemService("user");
        if (service instanceof UserManager) {
            this.mIsUserUnlocked = ((UserManager) service).isUserUnlocked();
        }
        ElneDorLog.logInfo("WidgetService", "BootCompleted=" + this.mIsUserUnlocked);
        this.mBinder = new WidgetBinder();
        // Created on the thread running onCreate, the main thread, so the Wi-Fi close, busy dialog
        // and delayed notifier release all run there.
        this.handler = new Handler();
        if (this.mIsUserUnlocked) {
            initService();
        }
        this.mActivityManager = new ActivityManagerEx();
        ActivityManagerEx.registerHwActivityNotifier(SHARE_PACKAGE_NOTIFIER);
        this.mPrinterNotificationManager = new PrinterNotificationManager(getApplicationContext(), this.printCancelListener);
        MemoryMonitor.getInstance().markElneDorIdle();
        MemoryMonitor.getInstance().markWidgetServiceAlive();
        ShareLifeManager.getInstance().setWidgetServiceAlive();
        HnSyncUtil.setContext(this);
        HnSyncUtil.initPowerKit();
        // Does nothing unless initService ran above and produced an adapter.
        checkSubscribe();
        MemoryMonitor.getInstance().setInstantSharing(false);
        // Resets the window-mode setting that maybeShowOpenWifiDialog and the switch-channel tips
        // set to 1.
        Settings.Global.putInt(getContentResolver(), "share_window_mode", 0);
        if (CapsuleManager.isCapsuleSupported()) {
            CapsuleManager.getInstance().setSendDeviceProvider(this);
        }
    }

    /**
     * Stops the service in stages. Listeners and receivers go first, each unregister tolerating a
     * receiver that was never registered. Then come the adapter, print notifier, binder, BLE,
     * pending sends and Wi-Fi mode. The capsule provider is cleared after super.onDestroy and the
     * UI setting is notified last.
     */
    @Override
    public void onDestroy() {
        ElneDorLog.detailLog("WidgetService", "handleDestroy");
        isSending = false;
        JaldaTixGetter.getInstance(getApplicationContext()).unregisterHwIdReceiver();
        JaldaTixGetter.getInstance(getApplicationContext()).setHeadImageListener(null);
        FileCirculationManager.getInstance().unregisterTransListener(this.mMagicRingStateListener);
        LinkWithIosManager.getInstance().setNeedDisappear(true, "onDestroy");
        HnSyncUtil.releaseShareResource();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. This happens for userSwitchReceiver and discoverStateReceiver when
        // initService never ran or a user switch already removed them.
        try {
            unregisterReceiver(this.bootReceiver);
        } catch (IllegalArgumentException e) {
            ElneDorLog.logError("WidgetService",
                    "unregisterReceiver mBootReceiver error : IllegalArgument");
        } catch (Exception e2) {
            ElneDorLog.logError("WidgetService", "unregisterReceiver mBootReceiver error");
        }
        try {
            unregisterReceiver(this.userSwitchReceiver);
        } catch (IllegalArgumentException e3) {
            ElneDorLog.logError("WidgetService",
                    "unregisterReceiver mUserSwitchReceiver error : IllegalArgument");
        } catch (Exception e4) {
            ElneDorLog.logError("WidgetService",
                    "unregisterReceiver mUserSwitchReceiver error");
        }
        LocalBroadcastManager localBroadcastHelper = this.localBroadcastManager;
        if (localBroadcastHelper != null) {
            try {
                localBroadcastHelper.unregisterReceiver(this.discoverStateReceiver);
            } catch (IllegalArgumentException e5) {
                ElneDorLog.logError("WidgetService",
                        "unregisterReceiver mLocalBroadcastManager error : IllegalArgument");
            } catch (Exception e6) {
                ElneDorLog.logError("WidgetService",
                        "unregisterReceiver mLocalBroadcastManager error");
            }
        }
        if (this.mAdapter != null) {
            // A process not running as the current user turns discoverability off before
            // checkSubscribe runs and the listener is removed.
            if (UserHandleEx.getUserId(android.os.Process.myUid()) != ActivityManagerEx.getCurrentUser()) {
                ElneDorLog.logInfo("WidgetService", "onDes close share");
                this.mAdapter.setDiscoverableState(false);
                ShareUtils.setDiscoverable(getApplicationContext(), false);
            }
            checkSubscribe();
            this.mAdapter.removeListener(this.mServiceReference.get());
            this.mAdapter.handleDestroy();
        }
        // If ShareLifeManager timed out, the notifier is released DELAY_RELEASE_PRINT (10 s) later
        // through the handler; otherwise it is released now.
        if (!ShareLifeManager.getInstance().isTimedOut()) {
            PrinterNotificationManager printerNotificationManager = this.mPrinterNotificationManager;
            if (printerNotificationManager != null) {
                printerNotificationManager.release();
                this.mPrinterNotificationManager = null;
            }
        } else {
            this.handler.postDelayed(() -> releasePrintNotifier(), DELAY_RELEASE_PRINT);
        }
        if (this.mBinder != null) {
            ElneDorLog.detailLog("WidgetService", "free InstantshareWidgetService");
            this.mBinder = null;
        }
        BluetoothLeSwitch.disableBle(getApplicationContext());
        MemoryMonitor.getInstance().setInstantSharing(false);
        pendingSends.clear();
        this.cancelFailDevices.clear();
        // Wi-Fi mode goes back to 0 unconditionally, whatever mode a send left behind.
        WifiManagerEx.setWifiMode(getApplicationContext(), 0);
        super.onDestroy();
        MemoryMonitor.getInstance().markWidgetServiceDestroyed();
        ShareLifeManager.getInstance().setWidgetServiceDestroyed();
        if (CapsuleManager.isCapsuleSupported()) {
            CapsuleManager.getInstance().setSendDeviceProvider(null);
        }
        ElneDorLog.detailLog("WidgetService", "onDestroy, setBle and bt false");
        SuperDeviceManager.getInstance().setBleOn(false);
        SuperDeviceManager.getInstance().setBtOn(false);
        notifyChangeUi();
    }

    /**
     * Devices SuperDeviceManager already reports online by type and Bluetooth MAC are not reported
     * again here. For others, the method clears a pending disappear for the linked device, clears
     * the disappeared flag of a tracked entry, reports the device to clients and
     * SuperDeviceManager, and, with the share API active, caches and reports it to that client.
     */
    @Override
    public void onDeviceFound(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            ElneDorLog.logError("WidgetService", "onDeviceFound, device is null");
            return;
        }
        if (SuperDeviceManager.getInstance().isDeviceOnlineByBtMac(nearbyDevice.getDeviceType(),
                nearbyDevice.getBluetoothMac())) {
            ElneDorLog.logInfo("WidgetService",
                    "[MagicRingTag] onDeviceFound: " + CommTransUtils.maskName(nearbyDevice.getBtName()) + " isDeviceFoundByMagicRing.");
            return;
        }
        NearbyDevice connectedIosDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        // The device found is the linked one, so the flag notifyDeviceDisappear set is cleared and
        // onDisconnect will report a plain disconnect rather than a loss.
        if (connectedIosDevice != null && nearbyDevice.getSummary().equals(connectedIosDevice.getSummary())) {
            LinkWithIosManager.getInstance().setNeedDisappear(false, "onDeviceFound");
        }
        if (this.nearByDeviceExMap.containsKey(nearbyDevice.getSummary())) {
            NearByDeviceEx nearByDeviceEx = this.nearByDeviceExMap.get(nearbyDevice.getSummary());
            if (nearByDeviceEx != null) {
                nearByDeviceEx.setDisappeared(false);
            }
        }
        nearbyDeviceFoundCallback(nearbyDevice);
        SuperDeviceManager.getInstance().putNearbyDevice(nearbyDevice);
        if (this.shareApiActive) {
            // Share-API clients only see devices whose share protocol equals the constant compared
            // here and whose type is neither 6 nor 7. A device that passes replaces any cached
            // entry with the same summary.
            if (!TextUtils.equals("HONOR", nearbyDevice.getShareProtocol())
                    || nearbyDevice.getDeviceType() == 6) {
                ElneDorLog.detailLog("WidgetService",
                        "onDeviceFound, shareapi device is not honor device");
                return;
            }
            if (nearbyDevice.getDeviceType() == 7) {
                ElneDorLog.detailLog("WidgetService",
                        "onDeviceFound, shareapi device is not honor device");
                return;
            }
            synchronized (this.shareApiLock) {
                this.shareApiDeviceCache.put(nearbyDevice.getSummary(),
                        new NearByDeviceEx(this.mAdapter.getDeviceKey(nearbyDevice), nearbyDevice));
            }
            if (this.mShareApiDiscoveryCallback != null) {
                ShareDeviceInfo deviceInfo = new ShareDeviceInfo(1,
                        nearbyDevice.getBtName(), nearbyDevice.getSummary(),
                        nearbyDevice.getDeviceType(), "HONOR", null);
                try {
                    ElneDorLog.detailLog("WidgetService",
                            "onDeviceFound, shareapi deviceInfo :" + deviceInfo.toString());
                    this.mShareApiDiscoveryCallback.onDeviceFound(deviceInfo, new Bundle());
                } catch (RemoteException e) {
                    ElneDorLog.logError("WidgetService",
                            "onDeviceFound, shareapi RemoteException :" + e.getLocalizedMessage());
                }
            } else {
                ElneDorLog.logWarn("WidgetService",
                        "onDeviceFound, shareapi mHnShareDiscoveryCallback null");
            }
        }
    }

    /**
     * If a disappear was held back for the linked device, the disconnect becomes onDeviceLost and
     * the flag is cleared. Otherwise clients get onDeviceDisconnect. In both cases hotspot clients
     * get onError with the status.
     */
    @Override
    public void onDisconnect(NearbyDevice nearbyDevice, int status) {
        boolean isNeedDisappear = LinkWithIosManager.getInstance().isNeedDisappear();
        ElneDorLog.logInfo("WidgetService", "isNeedDisappear:" + isNeedDisappear);
        if (isNeedDisappear) {
            onDeviceLost(nearbyDevice);
            LinkWithIosManager.getInstance().setNeedDisappear(false, "onDisconnect");
        } else {
            notifyDeviceDisconnect(nearbyDevice);
        }
        sendHotSpotCallback(CallbackEvent.DISCONNECT, status);
    }

    @Override
    public void onHotspotStartFail(int status) {
        sendHotSpotCallback(CallbackEvent.HOTSPOT_START_FAIL, status);
    }

    /**
     * A null connectInfo is only logged, so hotspot clients get no started event.
     */
    @Override
    public void onHotspotStarted(ConnectInfo connectInfo) {
        if (connectInfo == null) {
            ElneDorLog.detailLog("WidgetService", "connectInfo is null, return");
        } else {
            sendHotSpotCallback(CallbackEvent.HOTSPOT_STARTED, connectInfo);
        }
    }

    @Override
    public void onHotspotStopped() {
        sendHotSpotCallback(CallbackEvent.HOTSPOT_STOPPED);
    }

    /**
     * Counterpart of onBind for clients binding again after onUnbind returned true. UI rebinds
     * count up bindCount again. A share-API rebind starts from an empty device cache.
     */
    @Override
    public void onRebind(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CLIENT_START_UI.equals(action)) {
            this.bindCount++;
            ElneDorLog.detailLog("WidgetService", "onRebind UiBinderCounter ", this.bindCount);
        } else if (ACTION_CLIENT_START_WIDGET.equals(action)) {
            ElneDorLog.detailLog("WidgetService", "onRebind from bluetooth");
        } else if (ACTION_CLIENT_ONE_TOUCH_START.equals(action)) {
            ElneDorLog.detailLog("WidgetService", "onRebind from talrorel");
        } else if (ACTION_CLIENT_START_YOYO.equals(action)) {
            ElneDorLog.detailLog("WidgetService", "onRebind from shareapi");
            synchronized (this.shareApiLock) {
                this.shareApiDeviceCache.clear();
            }
            this.shareApiActive = true;
        } else {
            ElneDorLog.detailLog("WidgetService", "onRebind : Invalid action");
        }
        ReceiverNotificationManager.getInstance(getApplicationContext());
        super.onRebind(intent);
    }

    @Override
    public void onStaConnected(String nodeId) {
        sendHotSpotCallback(CallbackEvent.STA_CONNECTED, nodeId);
    }

    /**
     * Undoes the per-action state of onBind. UI unbinds count bindCount down, one-touch unbinds
     * clear the proxy's callback, and share-API unbinds clear the device cache and the forced
     * capsule and switch shareApiActive off.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (ACTION_CLIENT_START_UI.equals(action)) {
            this.bindCount--;
            ElneDorLog.detailLog("WidgetService", "onUnbind UiBinderCounter ", this.bindCount);
        } else if (ACTION_CLIENT_START_WIDGET.equals(action)) {
            ElneDorLog.detailLog("WidgetService", "onUnbind from bluetooth");
        } else if (ACTION_CLIENT_ONE_TOUCH_START.equals(action)) {
            ElneDorLog.detailLog("WidgetService", "onUnbind : one touch  action");
            TalroRelInterfaceProxy.getInstance().setShareService(null);
        } else if (ACTION_CLIENT_START_YOYO.equals(action)) {
            ElneDorLog.detailLog("WidgetService", "onUnbind from shareapi");
            synchronized (this.shareApiLock) {
                this.shareApiDeviceCache.clear();
            }
            CapsuleManager.getInstance().setForceShowCapsule(false);
            this.shareApiActive = false;
        } else {
            ElneDorLog.detailLog("WidgetService", "onUnbind : Invalid action");
        }
        // Discovery stops once bindCount is 0. Only UI binds are counted, so a widget, one-touch
        // or share-API unbind also stops discovery while no UI client is bound.
        if (this.bindCount == 0 && this.mIsDiscovered) {
            ShareAdapter shareAdapter = this.mAdapter;
            if (shareAdapter != null) {
                shareAdapter.setPublishEnabled(false);
            }
            this.mIsDiscovered = false;
            releaseAdapterIfIdle();
        }
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Run through the handler DELAY_RELEASE_PRINT after onDestroy when the share session timed
     * out. The null check makes a second release harmless.
     */
    private void releasePrintNotifier() {
        PrinterNotificationManager printerNotificationManager = this.mPrinterNotificationManager;
        if (printerNotificationManager != null) {
            printerNotificationManager.release();
            this.mPrinterNotificationManager = null;
        }
    }

    /**
     * Notifies observers of instantshare_ui_state only when it reads 1. A missing setting reads -1
     * and notifies nobody.
     */
    private void notifyChangeUi() {
        if (Settings.Global.getInt(getContentResolver(), "instantshare_ui_state", -1) == 1) {
            ElneDorLog.logInfo("WidgetService", "notifyChangeUi");
            getContentResolver().notifyChange(Settings.Global.getUriFor("instantshare_ui_state"), null);
        }
    }

    /**
     * 15, logged as "ble on", refreshes the switch and client state. 16, logged as "ble off", is
     * only logged.
     */
    private void handleBleState(int state) {
        if (state == 15) {
            ElneDorLog.detailLog("WidgetService", "ble on");
            refreshOnRadioOn();
        } else if (state == 16) {
            ElneDorLog.detailLog("WidgetService", "ble off");
        }
    }

    /**
     * 12 ("bt on") refreshes the switch and client state, and 13 ("bt tunning off") disables BLE.
     */
    private void handleBtState(int state) {
        if (state == 12) {
            ElneDorLog.detailLog("WidgetService", "bt on");
            refreshOnRadioOn();
        } else if (state == 13) {
            ElneDorLog.detailLog("WidgetService", "bt tunning off");
            BluetoothLeSwitch.disableBle(getApplicationContext());
        } else if (state == 10) {
            ElneDorLog.detailLog("WidgetService", "bt off");
            if (isReady() && (SwitcherService.isDiscoverableByUser(getApplicationContext())
                            || this.mIsDiscovered)) {
                BluetoothLeSwitch.enableBle(getApplicationContext());
            }
        }
    }

    /**
     * Holds subscribeLock across both calls so no init or switch change runs between them.
     * checkSubscribe re-entering the same lock is allowed because Java monitors are reentrant.
     */
    private void refreshOnRadioOn() {
        synchronized (subscribeLock) {
            checkSubscribe();
            notifyEnableStatusChanged();
        }
    }

    /**
     * Re-reads user state after a switch. A current, unlocked user gets the full init and state
     * refresh.
     */
    private void handleUserSwitched() {
        this.isCurrentUser = UserHandleEx.getUserId(android.os.Process.myUid()) == ActivityManagerEx.getCurrentUser();
        Object service = getSystemService("user");
        if (service instanceof UserManager) {
            this.mIsUserUnlocked = ((UserManager) service).isUserUnlocked();
        }
        ElneDorLog.detailLog("WidgetService", "handleUserSwitched:", Boolean.valueOf(this.isCurrentUser), Boolean.valueOf(this.mIsUserUnlocked));
        if (this.isCurrentUser && this.mIsUserUnlocked) {
            initService();
            checkSubscribe();
            notifyEnableStatusChanged();
            return;
        }
        // Any other user state tears down the session. The maps are cleared, the adapter is made
        // undiscoverable, unpublished and destroyed, and then set to null, so isReady stays false
        // until a later switch re-initializes.
        JaldaTixGetter.getInstance(getApplicationContext()).unregisterHwIdReceiver();
        this.nearbyDeviceMap.clear();
        this.nearByDeviceExMap.clear();
        this.cancelFailDevices.clear();
        if (this.mAdapter != null) {
            this.mAdapter.setDiscoverableState(false);
            this.mAdapter.setPublishEnabled(false);
            this.mAdapter.handleDestroy();
            ShareUtils.setDiscoverable(getApplicationContext(), false);
        }
        this.mAdapter = null;
        LocalBroadcastManager localBroadcastHelper = this.localBroadcastManager;
        if (localBroadcastHelper != null) {
            localBroadcastHelper.unregisterReceiver(this.discoverStateReceiver);
        }
        this.localBroadcastManager = null;
        this.mIsDiscovered = false;
        this.mIsUserUnlocked = false;
        releaseAdapterIfIdle();
    }

    /**
     * Boot completion is taken as the user being unlocked. The stored timeout is reset to -1
     * before init, and then the switch and client state are refreshed.
     */
    private void handleBootCompleted() {
        ElneDorLog.detailLog("WidgetService", "handleBootCompleted");
        this.mIsUserUnlocked = true;
        ShareLifeManager.getInstance().saveTimeout(-1L);
        initService();
        checkSubscribe();
        notifyEnableStatusChanged();
    }

    /**
     * Brings the session up for this user under subscribeLock. It sets the timeout alarm, the id
     * and avatar listeners and both receivers. isCurrentUser is set before the adapter is created,
     * so a caller's following checkSubscribe can pass isReady. Radios come up only when
     * permissions are agreed and the switch is on.
     */
    private void initService() {
        synchronized (subscribeLock) {
            ElneDorLog.logInfo("WidgetService", "initService");
            if (SwitcherService.isDiscoverableByUser(getApplicationContext())) {
                ShareLifeManager.getInstance().startTimeoutAlarm();
            } else {
                ShareLifeManager.getInstance().cancelTimeoutAlarm();
            }
            JaldaTixGetter.getInstance(getApplicationContext()).setNeedUpdate(true);
            JaldaTixGetter.getInstance(getApplicationContext()).registerHwIdReceiver();
            JaldaTixGetter.getInstance(getApplicationContext()).setHeadImageListener(() -> onAvatarUpdate());
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.USER_SWITCHED");
            // Registered again on every init; onDestroy unregisters it.
            registerReceiver(this.userSwitchReceiver, filter, "com.hihonor.instantshare.permission.HONOR_INSTANTSHARE", null, Context.RECEIVER_EXPORTED);
            this.localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            IntentFilter discoverFilter = new IntentFilter();
            discoverFilter.addAction(ACTION_STATUS_CHANGED);
            discoverFilter.addAction(ACTION_NEW_WIFI_CONNECTED);
            discoverFilter.addAction(ACTION_INACTIVE_TIMEOUT);
            this.localBroadcastManager.registerReceiver(this.discoverStateReceiver, discoverFilter);
            this.isCurrentUser = UserHandleEx.getUserId(android.os.Process.myUid()) == ActivityManagerEx.getCurrentUser();
            this.mServiceReference = new WeakReference<>(this);
            WidgetService widgetService = this.mServiceReference.get();
            // An adapter kept from an earlier call is reused without adding the listener a second
            // time.
            if (widgetService != null && this.mAdapter == null) {
                this.mAdapter = ShareAdapter.getOrCreateInstance(getApplicationContext());
                if (this.mAdapter != null) {
                    this.mAdapter.addListener(widgetService);
                }
            }
            if (ShareUtils.isUserAgreedPermissions() && SwitcherService.isDiscoverableByUser(getApplicationContext())) {
                BluetoothLeSwitch.enableBle(getApplicationContext());
                ShareUtils.openWifiWhenSwitchOn(getApplicationContext(), this.handler);
            }
            SuperDeviceManager.getInstance().updateProfileStatus(0);
            LinkWithIosManager.getInstance().init();
            SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
        }
    }

    /**
     * Precondition for every adapter call that changes discoverability or publishing: current
     * user, unlocked, and an adapter present.
     */
    private boolean isReady() {
        return this.isCurrentUser && this.mIsUserUnlocked && this.mAdapter != null;
    }

    /**
     * Reads the agreement preference on every call, so a change made elsewhere takes effect at
     * once. A missing value reads as false.
     */
    private boolean isShareEnabled() {
        boolean isAgreed = getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE).getBoolean("user_agree_permissions", false);
        ElneDorLog.logInfo("WidgetService", "isShareEnable isShowPermission = " + isAgreed);
        return isAgreed;
    }

    /**
     * A no-op while discovery is off. Otherwise every widget client gets onEnableStatusChanged
     * under the widgetCallbacks monitor.
     */
    private void notifyEnableStatusChanged() {
        ElneDorLog.detailLog("WidgetService", "changedCallback",
                Integer.valueOf(this.widgetCallbacks.getRegisteredCallbackCount()),
                "discovered", Boolean.valueOf(this.mIsDiscovered));
        if (!this.mIsDiscovered) {
            return;
        }
        synchronized (this.widgetCallbacks) {
            int count = this.widgetCallbacks.beginBroadcast();
            for (int i = 0; i < count; i++) {
                try {
                    this.widgetCallbacks.getBroadcastItem(i).onEnableStatusChanged();
                } catch (RemoteException e) {
                    ElneDorLog.logError("WidgetService", "changedCallback RemoteException");
                }
            }
            this.widgetCallbacks.finishBroadcast();
        }
    }

    /**
     * Dispatches one hotspot event to every hotspot client. The method is synchronized, so other
     * threads wait. The flag only stops a nested call on the same thread, for which
     * RemoteCallbackList would throw; that call is dropped and logged. args[0] must have the type
     * its case casts to, or a ClassCastException ends the loop.
     */
    private synchronized void sendHotSpotCallback(CallbackEvent callbackEvent, Object... args) {
        if (this.inHotSpotBroadcast) {
            ElneDorLog.logError("WidgetService", "Already in a broadcast, skipping this call.");
            return;
        }
        this.inHotSpotBroadcast = true;
        int callbackCount = this.hotSpotCallbacks.beginBroadcast();
        ElneDorLog.detailLog("WidgetService", "sendHotSpotCallback mHotSpotCallBackList num = ", Integer.valueOf(callbackCount));
        for (int i = 0; i < callbackCount; i++) {
            try {
                switch (callbackEvent) {
                    case CONNECT_FAILURE:
                        this.hotSpotCallbacks.getBroadcastItem(i).onStateChanged(((Integer) args[0]).intValue());
                        break;
                    case CONNECT_SUCCESS:
                        this.hotSpotCallbacks.getBroadcastItem(i).onDeviceConnected(new NearByDeviceEx((NearbyDevice) args[0]));
                        break;
                    case HOTSPOT_START_FAIL:
                        this.hotSpotCallbacks.getBroadcastItem(i).onHotspotStartFail(((Integer) args[0]).intValue());
                        break;
                    case STA_CONNECTED:
                        this.hotSpotCallbacks.getBroadcastItem(i).onStaConnected((String) args[0]);
                        break;
                    case BLE_CONNECTED:
                        this.hotSpotCallbacks.getBroadcastItem(i).onClientInfo((String) args[0]);
                        break;
                    case HOTSPOT_STARTED:
                        // The whole ConnectInfo object is serialized to JSON with Gson and passed
                        // to onHotspotStarted as a string.
                        String ssid = new Gson().toJson(args[0]);
                        this.hotSpotCallbacks.getBroadcastItem(i).onHotspotStarted(ssid);
                        break;
                    case DTCP_SERVICE_STATUS:
                        this.hotSpotCallbacks.getBroadcastItem(i).onWifiEnabled(((Boolean) args[0]).booleanValue());
                        break;
                    case DISCONNECT:
                        this.hotSpotCallbacks.getBroadcastItem(i).onError(((Integer) args[0]).intValue());
                        break;
                    case HOTSPOT_STOPPED:
                        this.hotSpotCallbacks.getBroadcastItem(i).onHotspotStopped();
                        break;
                    default:
                        ElneDorLog.logError("WidgetService", "sendHotSpotCallback unknown action");
                        break;
                }
            } catch (RemoteException e) {
                ElneDorLog.logError("WidgetService", "sendHotSpotCallback RemoteException:" + e.getLocalizedMessage());
            }
        }
        this.hotSpotCallbacks.finishBroadcast();
        this.inHotSpotBroadcast = false;
    }

    /**
     * Head-image listener installed in initService and removed in onDestroy. Every widget client
     * gets onMagicRingAvatarUpdate.
     */
    private void onAvatarUpdate() {
        ElneDorLog.logInfo("WidgetService", "onAvatarUpdate");
        sendAvatarUpdate();
    }

    /**
     * Runs on ThreadPoolUtil from onCreate. The DCC API and transfer wrapper are initialized
     * before the state listener is registered.
     */
    private void initMagicRing() {
        FileCirculationManager.getInstance().initDccApi(getApplicationContext());
        FileCirculationManager.getInstance().initFileTransWrapper();
        FileCirculationManager.getInstance().registerTransListener(this.mMagicRingStateListener);
    }

    /**
     * Tells action clients the finish state changed. A RemoteException leaves the loop at that
     * client, and finally always closes the broadcast. The widgetCallbacks monitor is held even
     * though the list is actionCallbacks.
     */
    private void sendBackgroundCallback(boolean isSmall, boolean isSend, boolean icon) {
        synchronized (this.widgetCallbacks) {
            int callbackCount = this.actionCallbacks.beginBroadcast();
            int i = 0;
            try {
                while (i < callbackCount) {
                    this.actionCallbacks.getBroadcastItem(i).onFinishStatusChanged(isSmall, isSend, icon);
                    i++;
                }
            } catch (RemoteException e) {
                ElneDorLog.logError("WidgetService", "Send background action callback exception.");
            } finally {
                this.actionCallbacks.finishBroadcast();
            }
        }
    }

    private void sendChangeIconAvatar(NearByDeviceEx nearByDeviceEx) {
        dispatchShareCallback(nearByDeviceEx, null, 3);
    }

    private void sendChangeIconColor(NearByDeviceEx nearByDeviceEx) {
        dispatchShareCallback(nearByDeviceEx, null, 4);
    }

    private void sendChangeSmallIconColor(NearByDeviceEx nearByDeviceEx) {
        dispatchShareCallback(nearByDeviceEx, null, 5);
    }

    private void sendShareStartCallback(NearByDeviceEx nearByDeviceEx, SendBean sendBean) {
        dispatchShareCallback(nearByDeviceEx, sendBean, 1);
    }

    private void sendStopCallback(NearByDeviceEx nearByDeviceEx) {
        dispatchShareCallback(nearByDeviceEx, null, 2);
    }

    /**
     * Shared action-client broadcast for the five helpers above. The type picks the method: 1
     * onSendStarted, 2 onDeviceRemoved, 3 onDeviceFinished (changeIconAvatar), 4 onDeviceRefreshed
     * (changeIconColor), 5 onDeviceAdded (changeSmallIconColor).
     */
    private void dispatchShareCallback(NearByDeviceEx nearByDeviceEx, SendBean sendBean, int type) {
        synchronized (this.widgetCallbacks) {
            int callbackCount = this.actionCallbacks.beginBroadcast();
            for (int i = 0; i < callbackCount; i++) {
                dispatchActionCallback(nearByDeviceEx, sendBean, type, i);
            }
            this.actionCallbacks.finishBroadcast();
        }
    }

    /**
     * Each client call has its own try, so one client throwing RemoteException does not stop the
     * rest. An unknown type does nothing.
     */
    private void dispatchActionCallback(NearByDeviceEx nearByDeviceEx, SendBean sendBean, int type, int i) {
        switch (type) {
            case 1:
                try {
                    this.actionCallbacks.getBroadcastItem(i).onSendStarted(nearByDeviceEx, sendBean);
                    break;
                } catch (RemoteException e) {
                    ElneDorLog.logError("WidgetService", "Send share action callback exception.");
                    break;
                }
            case 2:
                try {
                    this.actionCallbacks.getBroadcastItem(i).onDeviceRemoved(nearByDeviceEx);
                    break;
                } catch (RemoteException e2) {
                    ElneDorLog.logError("WidgetService", "Send share action callback exception.");
                    break;
                }
            case 3:
                try {
                    this.actionCallbacks.getBroadcastItem(i).onDeviceFinished(nearByDeviceEx);
                    break;
                } catch (RemoteException e3) {
                    ElneDorLog.logError("WidgetService", "Send share action callback exception.");
                    break;
                }
            case 4:
                try {
                    this.actionCallbacks.getBroadcastItem(i).onDeviceRefreshed(nearByDeviceEx);
                    break;
                } catch (RemoteException e4) {
                    ElneDorLog.logError("WidgetService", "Send share action callback exception.");
                    break;
                }
            case 5:
                try {
                    this.actionCallbacks.getBroadcastItem(i).onDeviceAdded(nearByDeviceEx);
                    break;
                } catch (RemoteException e5) {
                    ElneDorLog.logError("WidgetService", "Send share action callback exception.");
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reports an entry whose loss was held back while it was busy. stateRetrieve,
     * releaseDeviceState and removePrinterDevice call it after removing a flagged entry.
     */
    private void notifyDeviceExDisappear(NearByDeviceEx nearByDeviceEx) {
        ElneDorLog.detailLog("WidgetService", "DeviceExDisappearCallback ", this.widgetCallbacks,
                this.widgetCallbacks.getRegisteredCallbackCount());
        synchronized (this.widgetCallbacks) {
            notifyDeviceDisappear(nearByDeviceEx);
        }
    }

    /**
     * Builds the entry with the adapter's key and broadcasts it under the widgetCallbacks monitor.
     * Without an adapter, nothing is reported.
     */
    private void nearbyDeviceDisappearCallback(NearbyDevice nearbyDevice) {
        ElneDorLog.detailLog("WidgetService", "nearbyDeviceDisappearCallback ", this.widgetCallbacks,
                this.widgetCallbacks.getRegisteredCallbackCount());
        ShareAdapter shareAdapter = this.mAdapter;
        if (shareAdapter == null) {
            return;
        }
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(shareAdapter.getDeviceKey(nearbyDevice), nearbyDevice);
        synchronized (this.widgetCallbacks) {
            notifyDeviceDisappear(nearByDeviceEx);
        }
    }

    /**
     * Printer version of the disappear report, built from the printer info alone.
     */
    private void printerDeviceDisappearCallback(HwPrinterInfo info) {
        ElneDorLog.detailLog("WidgetService", "printerDeviceDisappearCallback ", this.widgetCallbacks,
                this.widgetCallbacks.getRegisteredCallbackCount());
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(info);
        synchronized (this.widgetCallbacks) {
            notifyDeviceDisappear(nearByDeviceEx);
        }
    }

    /**
     * Found report for a nearby device. It uses mAdapter without a null check, so it needs the
     * adapter that delivered the event.
     */
    private void nearbyDeviceFoundCallback(NearbyDevice nearbyDevice) {
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(this.mAdapter.getDeviceKey(nearbyDevice), nearbyDevice);
        synchronized (this.widgetCallbacks) {
            notifyDeviceFound(nearByDeviceEx);
        }
    }

    /**
     * Found report for a printer, built from the printer info alone.
     */
    private void printerDeviceFoundCallback(HwPrinterInfo info) {
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(info);
        synchronized (this.widgetCallbacks) {
            notifyDeviceFound(nearByDeviceEx);
        }
    }

    /**
     * Null-checked entry for broadcastDeviceOffline, which needs the widgetCallbacks monitor held
     * here.
     */
    private void notifyDeviceOffline(NearByDeviceEx nearByDeviceEx) {
        if (nearByDeviceEx == null) {
            ElneDorLog.logWarn("WidgetService", "[MagicRingTag] sendDeviceOfflineCallback: deviceEx is null.");
            return;
        }
        synchronized (this.widgetCallbacks) {
            broadcastDeviceOffline(nearByDeviceEx);
        }
    }

    /**
     * Null-checked entry for broadcastDeviceOnline, under the same monitor.
     */
    private void notifyDeviceOnline(NearByDeviceEx nearByDeviceEx) {
        if (nearByDeviceEx == null) {
            ElneDorLog.logWarn("WidgetService", "sendDeviceOnlineCallback: device is null.");
            return;
        }
        synchronized (this.widgetCallbacks) {
            broadcastDeviceOnline(nearByDeviceEx);
        }
    }

    /**
     * Sends print progress or status to widget clients. It returns without reporting while no
     * adapter exists, even though the entry is built from the printer info alone.
     */
    private void sendPrintStatusCallback(HwPrinterInfo info, int status, int value) {
        ElneDorLog.debugLog("WidgetService",
                "sendPrintStatusCallback ", this.widgetCallbacks,
                Integer.valueOf(this.widgetCallbacks.getRegisteredCallbackCount()));
        if (this.mAdapter == null) {
            ElneDorLog.detailLog("WidgetService", "mAdapter is null");
            return;
        }
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(info);
        synchronized (this.widgetCallbacks) {
            notifyTransStateChange(status, value, nearByDeviceEx);
        }
    }

    /**
     * Avatar changes reach every widget client through onMagicRingAvatarUpdate.
     */
    private void sendAvatarUpdate() {
        synchronized (this.widgetCallbacks) {
            int callbackCount = this.widgetCallbacks.beginBroadcast();
            for (int i = 0; i < callbackCount; i++) {
                try {
                    this.widgetCallbacks.getBroadcastItem(i).onMagicRingAvatarUpdate();
                } catch (RemoteException e) {
                    ElneDorLog.logError("WidgetService", "changedCallback RemoteException");
                }
            }
            this.widgetCallbacks.finishBroadcast();
        }
    }

    /**
     * Central path for magic-ring transfer status. It broadcasts to widget clients, updates
     * nearByDeviceExMap for some statuses, drives the capsule and, with the share API active,
     * calls the stored send callback. A null message is ignored.
     */
    private void sendMagicRingStatusCallback(FileTransferMessage msg, int status, int value) {
        if (msg == null) {
            return;
        }
        // The udid fills both the id and key arguments of the new entry.
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(msg.getDeviceName(), msg.getDeviceType(), msg.getUdid(), msg.getUdid());
        ElneDorLog.logInfo("WidgetService",
                "[MagicRingTag] sendMagicRingStatusCallback: status: " + status + ", statusValue: " + value);
        synchronized (this.widgetCallbacks) {
            notifyTransStateChange(status, value, nearByDeviceEx);
        }
        // For example, status 1 with value 40 updates the map entry, while status 1 with value 100
        // and status 9 leave the map alone. Statuses 2, 3 and 4 always update it.
        if (status == 3 || status == 2 || status == 4) {
            updateDeviceStatus(nearByDeviceEx, status, value);
        } else if (status == 1 && value != 100) {
            updateDeviceStatus(nearByDeviceEx, status, value);
        }
        showMagicRingCapsule(getApplicationContext(), nearByDeviceEx, status, value);
        if (this.shareApiActive) {
            ElneDorLog.detailLog("WidgetService", "[MagicRingTag] onSendFilesResult, shareapi");
            share.api.SendCallback sendCallback = this.mShareApiSendCallback;
            if (sendCallback == null) {
                ElneDorLog.logWarn("WidgetService", "[MagicRingTag] onSendFilesResult, shareapi mHnShareSendCallback null");
                return;
            }
            ShareDeviceInfo deviceInfo = this.mShareApiDeviceInfo;
            if (deviceInfo == null) {
                ElneDorLog.logWarn("WidgetService", "[MagicRingTag] onSendFilesResult, shareapi mHnShareDeviceInfo null");
                return;
            }
            // Share-API mapping: 1 goes to onProgress with the value, 2 to onFilesReady with an
            // empty name array, 3 to onFailed, 4 to onCancelled, 9 to onCompleted. Any other
            // status only logs.
            try {
                if (status == 1) {
                    sendCallback.onProgress(deviceInfo, value, new Bundle());
                } else if (status == 2) {
                    sendCallback.onFilesReady(deviceInfo, new String[0], new Bundle());
                } else if (status == 3) {
                    sendCallback.onFailed(deviceInfo, value, new Bundle());
                } else if (status == 4) {
                    sendCallback.onCancelled(deviceInfo, value, new Bundle());
                } else if (status != 9) {
                    ElneDorLog.logWarn("WidgetService", "[MagicRingTag] onSendFilesResult: shareapi unknown status.");
                } else {
                    sendCallback.onCompleted(deviceInfo, value, new Bundle());
                }
            } catch (RemoteException e) {
                ElneDorLog.logError("WidgetService",
                        "[MagicRingTag] onSendFilesResult, shareapi RemoteException :" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reports one transfer status of a nearby device to widget clients under the monitor, then to
     * the one-touch proxy. Without an adapter, neither is told.
     */
    private void sendTransStatus(NearbyDevice nearbyDevice, int status, int value) {
        if (this.mAdapter == null) {
            ElneDorLog.detailLog("WidgetService", "mAdapter is null");
            return;
        }
        NearByDeviceEx nearByDeviceEx = new NearByDeviceEx(
                this.mAdapter.getDeviceKey(nearbyDevice), nearbyDevice);
        synchronized (this.widgetCallbacks) {
            notifyTransStateChange(status, value, nearByDeviceEx);
        }
        TalroRelInterfaceProxy.getInstance().sendDeviceStatus(nearbyDevice, status, value);
    }

    /**
     * Shown from PrintCallback when the job reports state 1010, posted on the main-thread handler.
     * The dialog uses the theme id passed to the builder, and its button only dismisses it.
     */
    private void showBusyDialog() {
        ElneDorLog.detailLog("WidgetService", "showBusyDialog ");
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 33947691);
        builder.setMessage(getResources().getString(com.hihonor.android.instantshare.R.string.preview_printer_busy));
        builder.setPositiveButton(getResources().getString(com.hihonor.android.instantshare.R.string.preview_printer_busy_know), new DismissDialogListener());
        AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        if (window != null) {
            // A dialog needs this type to show from a service context with no activity window.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        alertDialog.show();
    }

    /**
     * Capsule mapping for magic-ring status. Status 1 shows the sending capsule unless the value
     * is 100, and 2 shows success. For status 3, 1004 shows the waiting capsule, 1013 and 1017
     * remove the capsule, and 1007 and 1008 update it by status. Status 4 shows a temporary
     * failure capsule. It does nothing when capsules are unsupported.
     */
    private void showMagicRingCapsule(Context context, NearByDeviceEx deviceEx, int status, int statusValue) {
        if (!CapsuleManager.isCapsuleSupported()) {
            return;
        }
        if (context == null || deviceEx == null) {
            ElneDorLog.logWarn("WidgetService", "[MagicRingTag] showMagicRingCapsule: param is null.");
            return;
        }
        if (status == 1) {
            if (statusValue != 100) {
                ElneDorLog.detailLog("WidgetService", "[MagicRingTag] showMagicRingCapsule: SENDER_SENDING.");
                CapsuleManager.getInstance().showCapsuleNotification(context, CapsuleManager.CapsuleStatus.SENDER_SENDING, deviceEx.getNearbyDevice(), false);
            } else {
                ElneDorLog.detailLog("WidgetService", "[MagicRingTag] showMagicRingCapsule: not need show SENDER_SENDING.");
            }
        } else if (status == 2) {
            ElneDorLog.detailLog("WidgetService", "[MagicRingTag] showMagicRingCapsule: SENDER_SUCCESS.");
            CapsuleManager.getInstance().showSendSuccessCapsule(context, deviceEx.getNearbyDevice(), false);
        } else if (status == 3) {
            if (statusValue == 1004) {
                ElneDorLog.detailLog("WidgetService", "[MagicRingTag] showMagicRingCapsule: SENDER_WAIT_RECEIVER.");
                CapsuleManager.getInstance().showWaitReceiverCapsule(deviceEx);
            }
            if (statusValue == 1013 || statusValue == 1017) {
                CapsuleManager.getInstance().removeCapsuleByAddress(deviceEx);
            }
        } else if (status == 4) {
            ElneDorLog.logWarn("WidgetService", "[MagicRingTag] showMagicRingCapsule: SENDER_OTHER_FAILED.");
            CapsuleManager.getInstance().showCapsuleForWhile(context, CapsuleManager.CapsuleStatus.SENDER_OTHER_FAILED, deviceEx.getNearbyDevice(), false);
        }
        if (status == 3 && (statusValue == 1008 || statusValue == 1007)) {
            ElneDorLog.logWarn("WidgetService", "[MagicRingTag] showMagicRingCapsule: RECEIVER_CANCEL.");
            CapsuleManager.getInstance().updateCapsuleByStatus(context, statusValue, deviceEx.getNearbyDevice(), false);
        }
    }

    /**
     * Callers hold the widgetCallbacks monitor. Every widget client gets onTransStateChange, and a
     * RemoteException from one client is logged without stopping the rest.
     */
    private void notifyTransStateChange(int status, int value, NearByDeviceEx deviceEx) {
        int callback = this.widgetCallbacks.beginBroadcast();
        for (int i = 0; i < callback; i++) {
            try {
                this.widgetCallbacks.getBroadcastItem(i).onTransStateChange(deviceEx, status, value);
            } catch (RemoteException exception) {
                ElneDorLog.logError("WidgetService", "" + exception.getLocalizedMessage());
            }
        }
        this.widgetCallbacks.finishBroadcast();
    }

    /**
     * Lets the adapter remove switch-channel tips for this device type and final status. It is a
     * no-op without an adapter.
     */
    private void tryRemoveSwitchChannelTips(int opType, int status) {
        ShareAdapter shareAdapter = this.mAdapter;
        if (shareAdapter == null) {
            ElneDorLog.logWarn("WidgetService", "tryRemoveSwitchChannelTips: mAdapter is null.");
            return;
        }
        shareAdapter.tryRemoveSwitchChannelTips(getApplicationContext(), opType, status);
    }

    /**
     * Prunes magic-ring entries before getSendingUserList copies the map. An entry is dropped when
     * its status is outside 0 and 1 (other than status 3 with value 1004), or when
     * SuperDeviceManager no longer reports it online. For example, an entry at status 2 goes,
     * while an online entry at status 3 with value 1004 stays.
     */
    private void tryResetMagicRingDeviceStatus() {
        // Keys are gathered first and removed after the loop.
        HashSet<String> keysToRemove = new HashSet<>();
        for (String deviceId : this.nearByDeviceExMap.keySet()) {
            NearByDeviceEx deviceEx = this.nearByDeviceExMap.get(deviceId);
            if (deviceEx == null || !deviceEx.getIsFileCirculation()) {
                continue;
            }
            if (deviceEx.getStatus() != 0 && deviceEx.getStatus() != 1 && (deviceEx.getStatus() != 3 || deviceEx.getStatusValue() != 1004)) {
                ElneDorLog.logInfo("WidgetService", "[MagicRingTag] tryResetMagicRingDeviceStatus: reset " + CommTransUtils.maskName(deviceEx.getBtName()) + " " + CommTransUtils.maskNodeId(deviceId) + ", status: " + deviceEx.getStatus() + ", statusValue: " + deviceEx.getStatusValue());
                keysToRemove.add(deviceId);
            }
            if (!SuperDeviceManager.getInstance().isMagicRingDeviceOnline(deviceEx)) {
                ElneDorLog.logInfo("WidgetService", "[MagicRingTag] tryResetMagicRingDeviceStatus: reset offline device: " + CommTransUtils.maskName(deviceEx.getBtName()) + " " + CommTransUtils.maskNodeId(deviceId) + ", status: " + deviceEx.getStatus() + ", statusValue: " + deviceEx.getStatusValue());
                keysToRemove.add(deviceId);
            }
        }
        for (String key : keysToRemove) {
            this.nearByDeviceExMap.remove(key);
        }
    }

    /**
     * Bridges FileCirculationManager transfer events to sendMagicRingStatusCallback by translating
     * their status codes. It is registered in initMagicRing.
     */
    class MagicRingStateListener implements FileCirculationManager.TransStateListener {
        MagicRingStateListener() {
        }

        /**
         * A status 1 from onSendStatus is reported as status 2 with value 107, after the 100 ms
         * delay posted below.
         */
        private void notifyRetryStatus(FileTransferMessage msg) {
            WidgetService.this.sendMagicRingStatusCallback(msg, 2, 107);
        }

        /**
         * Progress event 8 becomes status 1 with the same value, and event 9 becomes status 9.
         * Other codes and a null message are only logged.
         */
        @Override
        public void onProgress(FileTransferMessage msg, int status, int statusValue) {
            if (msg == null) {
                ElneDorLog.logWarn("WidgetService",
                        "[MagicRingTag] onSendFilesProcess: status: " + status + ", statusValue: " + statusValue + ", msg is null.");
                return;
            }
            ElneDorLog.logInfo("WidgetService",
                    "[MagicRingTag] onSendFilesProcess: " + CommTransUtils.maskName(msg.getDeviceName()) + ", " + CommTransUtils.maskNodeId(msg.getUdid()) + ", status: " + status + ", value: " + statusValue);
            if (status != 8) {
                if (status != 9) {
                    ElneDorLog.logWarn("WidgetService", "[MagicRingTag] onSendFilesProcess: unknown result.");
                    return;
                } else {
                    WidgetService.this.sendMagicRingStatusCallback(msg, 9, statusValue);
                    return;
                }
            }
            WidgetService.this.sendMagicRingStatusCallback(msg, 1, statusValue);
        }

        /**
         * Maps send results. 0 becomes status 1 with value 0, and 1 is deferred through
         * notifyRetryStatus. 2 to 5 become status 3 with value 1017 for ERROR_IN_CSTATUS_SAFE,
         * otherwise status 4 with value 106. 6, 7, 10 and 12 become status 3 with 1007, 1008, 1004
         * and 1013.
         */
        @Override
        public void onSendStatus(FileTransferMessage msg, int status, int errCode) {
            if (msg == null) {
                ElneDorLog.logWarn("WidgetService",
                        "[MagicRingTag] onSendFilesResult: status: " + status + ", errCode: " + errCode + ", msg is null.");
                return;
            }
            ElneDorLog.logInfo("WidgetService",
                    "[MagicRingTag] onSendFilesResult: " + CommTransUtils.maskName(msg.getDeviceName()) + ", " + CommTransUtils.maskNodeId(msg.getUdid()) + ", status: " + status + ", errCode: " + errCode);
            switch (status) {
                case 0:
                    WidgetService.this.sendMagicRingStatusCallback(msg, 1, 0);
                    return;
                case 1:
                    // Posted on the main looper 100 ms later instead of being reported at once.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyRetryStatus(msg), 100L);
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                    if (errCode == WidgetService.ERROR_IN_CSTATUS_SAFE) {
                        WidgetService.this.sendMagicRingStatusCallback(msg, 3, 1017);
                        return;
                    } else {
                        WidgetService.this.sendMagicRingStatusCallback(msg, 4, 106);
                        return;
                    }
                case 6:
                    WidgetService.this.sendMagicRingStatusCallback(msg, 3, 1007);
                    return;
                case 7:
                    WidgetService.this.sendMagicRingStatusCallback(msg, 3, 1008);
                    return;
                case 10:
                    WidgetService.this.sendMagicRingStatusCallback(msg, 3, 1004);
                    return;
                case 12:
                    WidgetService.this.sendMagicRingStatusCallback(msg, 3, 1013);
                    return;
                default:
                    ElneDorLog.logWarn("WidgetService", "[MagicRingTag] onSendFilesResult: unknown result.");
                    return;
            }
        }
    }

    /**
     * One instance per print job. It owns that job's notification and turns job status into widget
     * updates, notification changes, mIsPrinting and the end-of-job map cleanup.
     */
    class PrintCallback implements PrintStatusListener {
        private HwPrinterInfo printerInfo;
        private PrinterNotificationManager.PrintJobNotification printNotification;
        private boolean isWifiPrinter;

        PrintCallback(HwPrinterInfo info, HwPrintJob job) {
            this.printerInfo = info;
            // Needs mPrinterNotificationManager, which onCreate creates and onDestroy or
            // releasePrintNotifier set to null.
            this.printNotification = WidgetService.this.mPrinterNotificationManager.createJobNotification(job);
            // The printer type string decides whether the notification calls below get the Wi-Fi
            // printer flag.
            this.isWifiPrinter = "WIFI".equals(this.printerInfo.getPrinterType());
        }

        private void showPrinterBusy() {
            WidgetService.this.showBusyDialog();
        }

        /**
         * End of the job. The printer's entry leaves nearByDeviceExMap, a disappear deferred by
         * onPrinterRemoved is reported now, and the app is marked idle.
         */
        private void onPrinterStateRetrieve(HwPrinterInfo info) {
            ElneDorLog.detailLog("WidgetService", "onDeviceNewStateRetrieve ");
            if (info != null) {
                PrinterId printerId = info.getId();
                if (printerId != null) {
                    removePrinterDevice(printerId.toString());
                }
            }
            MemoryMonitor.getInstance().markElneDorIdle();
        }

        private void showPrintStatus(HwPrintJob job) {
            ElneDorLog.logInfo("WidgetService", "showPrintStatus");
            updatePrintProgress(job);
            String printerName = this.printerInfo.getName();
            this.printNotification.onPrintProgress(printerName, this.isWifiPrinter);
        }

        private void onPrintQueued(HwPrintJob job) {
            ElneDorLog.logInfo("WidgetService", "STATE_QUEUED");
            updatePrintProgress(job);
            this.printNotification.onQueueing();
        }

        /**
         * Removal and deferred report for a printer entry. An entry not flagged as disappeared is
         * removed silently.
         */
        private void removePrinterDevice(String key) {
            if (WidgetService.this.nearByDeviceExMap.containsKey(key)) {
                NearByDeviceEx nearByDeviceEx = WidgetService.this.nearByDeviceExMap.remove(key);
                if (nearByDeviceEx != null && nearByDeviceEx.isDisappeared()) {
                    WidgetService.this.notifyDeviceExDisappear(nearByDeviceEx);
                }
            }
        }

        /**
         * Converts the job's progress fraction to a percent by truncation: 0.42 gives 42 and 0.999
         * gives 99. The percent goes to widget clients and to the printer's map entry as status 1.
         */
        private void updatePrintProgress(HwPrintJob job) {
            int progress = (int) (job.getProgress() * 100.0f);
            WidgetService.this.sendPrintStatusCallback(this.printerInfo, 1, progress);
            WidgetService.this.setPrinterStatus(this.printerInfo, 1, progress);
        }

        /**
         * Ignores jobs without progress info. Otherwise it marks the app busy, updates mIsPrinting
         * and lets releaseAdapterIfIdle unbind the print service once the job is idle, then routes
         * on the progress state code.
         */
        @Override
        public void onStatus(int status, HwPrintJob hwPrintJob) {
            if (hwPrintJob == null || hwPrintJob.getPrintJobProgressInfo() == null) {
                return;
            }
            MemoryMonitor.getInstance().markElneDorBusy();
            // Job states 5, 6 and 7 count as idle and clear mIsPrinting; any other state sets it.
            boolean isIdleState = hwPrintJob.getState() == 5 || hwPrintJob.getState() == 6 || hwPrintJob.getState() == 7;
            WidgetService.this.mIsPrinting = !isIdleState;
            WidgetService.this.releaseAdapterIfIdle();
            PrintJobProgressInfo jobProgressInfo = hwPrintJob.getPrintJobProgressInfo();
            // Routing by progress state: 1, 3, 1008 and 1009 show progress, and 2 shows queueing.
            // 4 shows blocked only with a non-empty status text. 5 and 6 show success or failure
            // before the end-of-job cleanup, 7 and 1006 clean up and cancel the notification, and
            // 1010 shows the busy dialog.
            switch (jobProgressInfo.getCurrentStateCode()) {
                case 1:
                case 3:
                    showPrintStatus(hwPrintJob);
                    return;
                case 2:
                    onPrintQueued(hwPrintJob);
                    return;
                case 4:
                    if (!jobProgressInfo.getStatus().isEmpty()) {
                        this.printNotification.onPrintBlocked(jobProgressInfo.getStatus(), this.isWifiPrinter);
                    }
                    return;
                case 5:
                    this.printNotification.onPrintSuccess();
                    onPrinterStateRetrieve(this.printerInfo);
                    return;
                case 6:
                    this.printNotification.onPrintFailed(jobProgressInfo.getStatus());
                    onPrinterStateRetrieve(this.printerInfo);
                    return;
                case 7:
                case 1006:
                    onPrinterStateRetrieve(this.printerInfo);
                    this.printNotification.cancelJob();
                    return;
                case 1008:
                case 1009:
                    showPrintStatus(hwPrintJob);
                    return;
                case 1010:
                    // Posted to the handler so the dialog is built on the main thread.
                    WidgetService.this.handler.post(() -> PrintCallback.this.showPrinterBusy());
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Closes the dialog it belongs to; a null dialog is only logged.
     */
    private static class DismissDialogListener implements DialogInterface.OnClickListener {
        DismissDialogListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog == null) {
                ElneDorLog.logError("WidgetService", "DialogInterfaceClickListener onClick,dialog is null");
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * AIDL binder for UI, widget and QR clients, and the target ShareApiBinder and OneTouchBinder
     * forward to. It holds the send, discovery, print, hotspot, share-id and callback registration
     * entry points.
     */
    private class WidgetBinder extends IInstantshareWidgetService.Stub {
        /**
         * Registered with OpenWifiDialogActivity in maybeShowOpenWifiDialog. The answer runs on
         * sendExecutor, in order with the Wi-Fi preparations queued there.
         */
        private OpenWifiDialogActivity.WifiDialogListener wifiDialogCallback = new OpenWifiDialogActivity.WifiDialogListener() {
            @Override
            public void onResult(boolean result) {
                ElneDorLog.detailLog("WidgetService", "onOpenWifi : " + result);
                WidgetService.sendExecutor.execute(() -> handleOpenWifiResult(result));
            }

            // A yes turns Wi-Fi on and flushes pendingSends. A no cancels every device
            // getSendingUserList returns, not only those waiting for Wi-Fi.
            private void handleOpenWifiResult(boolean result) {
                synchronized (WidgetService.subscribeLock) {
                    if (result) {
                        Context context = WidgetService.this.getApplicationContext();
                        WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
                        try {
                            WidgetBinder.this.operateOpenWifiAndSend(context, wifiManager);
                        } catch (InterruptedException e) {
                            ElneDorLog.logError("WidgetService", "onOpenWifi InterruptedException");
                        }
                    } else {
                        for (NearByDeviceEx deviceEx : WidgetBinder.this.getSendingUserList()) {
                            WidgetBinder.this.cancel(deviceEx);
                        }
                    }
                }
            }
        };

        WidgetBinder() {
        }

        /**
         * Starts one send. The device goes into nearbyDeviceMap and startTimes and onto the
         * adapter's send list before anything else, so cancel can find it either way. The send
         * then either joins the ShareTask queue or goes to the adapter with a new SendCallback. It
         * needs mAdapter.
         */
        private void startSend(NearByDeviceEx deviceEx, SendBean sendBean) {
            NearbyDevice nearbyDevice = deviceEx.getNearbyDevice();
            WidgetService.this.nearbyDeviceMap.put(nearbyDevice.getSummary(), nearbyDevice);
            WidgetService.this.startTimes.put(nearbyDevice, System.currentTimeMillis());
            WidgetService.this.mAdapter.addSendDevice(nearbyDevice);
            // Queue behind a running share task instead of sending right away
            if (ShareTaskManager.getInstance().isShareBusy()) {
                ShareTask shareTask = new ShareTask(deviceEx, sendBean, WidgetService.this);
                ShareTaskManager.getInstance().offerShareTask(shareTask, WidgetService.this.getApplicationContext());
                return;
            }
            WidgetService.this.mAdapter.send(deviceEx, sendBean, new SendCallback(nearbyDevice, sendBean));
        }

        /**
         * Starts every waiting send in iteration order and removes each entry after startSend
         * returns. ConcurrentHashMap iterators are weakly consistent, so an entry added during the
         * loop may or may not be reached.
         */
        private void flushPendingSends() {
            Iterator<Map.Entry<NearByDeviceEx, SendBean>> iterator = WidgetService.pendingSends.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<NearByDeviceEx, SendBean> entry = iterator.next();
                startSend(entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }

        /**
         * Cancels a pending Wi-Fi close, requests the share resource, then sends at once if Wi-Fi
         * mode is non-zero. Otherwise the send waits in pendingSends while sendExecutor prepares
         * Wi-Fi.
         */
        private void sendWithWifiCheck(NearByDeviceEx deviceEx, SendBean sendBean) {
            if (WidgetService.this.isWifiCloseScheduled) {
                WidgetService.this.handler.removeCallbacks(WidgetService.this.closeWifiRunnable);
                ElneDorLog.detailLog("WidgetService", "stop close wifi delay");
                WidgetService.this.isWifiCloseScheduled = false;
            }
            boolean isWifiOn = WifiManagerEx.getWifiMode(WidgetService.this.getApplicationContext()) != 0;
            ElneDorLog.logInfo("WidgetService", "curWifiEnable:" + isWifiOn);
            HnSyncUtil.applyShareResource(1800000L);
            if (isWifiOn) {
                startSend(deviceEx, sendBean);
                return;
            }
            // The entry is stored before the task is queued, so the flush that ends the task finds
            // it. If the executor rejects the task, the entry stays in pendingSends until some
            // later flush.
            WidgetService.pendingSends.put(deviceEx, sendBean);
            try {
                WidgetService.sendExecutor.execute(() -> runPreWifiSend());
            } catch (RejectedExecutionException firstException) {
                ElneDorLog.logError("WidgetService", "execute send rejected");
            }
        }

        /**
         * An interrupted preparation is only logged, and its sends stay in pendingSends.
         */
        private void runPreWifiSend() {
            try {
                prepareWiFiAndSend();
            } catch (InterruptedException e) {
                ElneDorLog.logError("WidgetService", "send thread Interrupted");
            }
        }

        /**
         * Runs on ThreadPoolUtil from send, so the URI queries and file writes in
         * sendByFileCirculation stay off the binder thread.
         */
        private void sendByFileCirculationAsync(NearByDeviceEx deviceEx, SendBean sendBean) {
            sendByFileCirculation(deviceEx, sendBean);
        }

        /**
         * Non-tree-mode Wi-Fi path. If Wi-Fi is already on it flushes at once. If the preference
         * is false it turns Wi-Fi on and flushes. Otherwise it starts OpenWifiDialogActivity and
         * leaves the sends pending until wifiDialogCallback gets the answer. A missing WifiManager
         * leaves them pending.
         */
        private void maybeShowOpenWifiDialog(Context context) throws InterruptedException {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return;
            }
            if (wifiManager.isWifiEnabled()) {
                ElneDorLog.detailLog("WidgetService", "maybeShowOpenWifiDialog, wifi is on");
                flushPendingSends();
                return;
            }
            boolean shouldShowOpenWifi = WidgetService.this.getSharedPreferences(WidgetService.SHARE_PREF, Context.MODE_PRIVATE).getBoolean(WidgetService.KEY_SHOW_OPEN_WIFI, true);
            if (!shouldShowOpenWifi) {
                operateOpenWifiAndSend(context, wifiManager);
                return;
            }
            // Sets the window mode to 1 before the dialog starts; onCreate resets it to 0.
            Settings.Global.putInt(WidgetService.this.getContentResolver(), "share_window_mode", 1);
            OpenWifiDialogActivity.setListener(this.wifiDialogCallback);
            Intent intent = new Intent(context, OpenWifiDialogActivity.class);
            // A new task is required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WidgetService.this.startActivity(intent);
        }

        /**
         * Turns Wi-Fi on, waits up to 3 seconds for bootReceiver to release wifiLatch, then
         * flushes. On timeout it logs and flushes anyway.
         */
        private void operateOpenWifiAndSend(Context context, WifiManager wifiManager) throws InterruptedException {
            if (context == null || wifiManager == null) {
                return;
            }
            // The fresh latch must exist before the enable request, so a broadcast caused by this
            // request counts down the latch being awaited rather than an old one already at zero.
            WidgetService.wifiLatch = new CountDownLatch(1);
            wifiManager.setWifiEnabled(true);
            HiLogAuthUtils.printAuthLog("operateOpenWifiAndSend", "开启WLAN", context);
            DataReport.reportWifiStateChange("start");
            if (!WidgetService.wifiLatch.await(3L, TimeUnit.SECONDS)) {
                ElneDorLog.logError("WidgetService", "wifi start failed in 3 seconds");
            }
            ElneDorLog.detailLog("WidgetService", "wifi state is :" + wifiManager.isWifiEnabled());
            flushPendingSends();
        }

        /**
         * Runs on sendExecutor under subscribeLock. In tree mode it flushes at once if the Wi-Fi
         * mode is already non-zero. Otherwise it requests mode 1007, waits up to 3 seconds on
         * wifiLatch, then flushes whatever mode resulted. Without tree mode it defers to
         * maybeShowOpenWifiDialog.
         */
        private void prepareWiFiAndSend() throws InterruptedException {
            synchronized (WidgetService.subscribeLock) {
                Context context = WidgetService.this.getApplicationContext();
                if (ShareUtils.isSupportWifiTreeMode(context)) {
                    int wifiMode = WifiManagerEx.getWifiMode(context);
                    ElneDorLog.detailLog("WidgetService", "preWiFi,WifiMode:" + wifiMode);
                    if (wifiMode != 0) {
                        ElneDorLog.detailLog("WidgetService", "preWiFi,wifi is on");
                        flushPendingSends();
                        return;
                    }
                    WidgetService.wifiLatch = new CountDownLatch(1);
                    WifiManagerEx.setWifiMode(context, 1007);
                    HiLogAuthUtils.printAuthLog("prepareWiFiAndSend", "开启WLAN", context);
                    DataReport.reportWifiStateChange("start");
                    if (!WidgetService.wifiLatch.await(3L, TimeUnit.SECONDS)) {
                        ElneDorLog.logError("WidgetService", "wifi start failed in 3 seconds");
                    }
                    ElneDorLog.detailLog("WidgetService", "preWiFi,WifiMode after:" + WifiManagerEx.getWifiMode(context));
                    flushPendingSends();
                    return;
                }
                maybeShowOpenWifiDialog(context);
            }
        }

        /**
         * Reports the time from startSend to the cancel under a category chosen by device type.
         * Types 1 and 2 give 1; 3, 254, 9, 6 and 7 give 0; 4 gives 3, 5 gives 2 and 10 gives 10.
         * Other types only log. cancel calls it only after finding a start time for the device.
         */
        private void reportCancelTime(NearByDeviceEx deviceEx, long endTime) {
            if (deviceEx == null || deviceEx.getNearbyDevice() == null) {
                return;
            }
            if (deviceEx.getNearbyDevice().getDeviceType() == 1 || deviceEx.getNearbyDevice().getDeviceType() == 2) {
                DataReport.reportCancelSendTime(endTime - WidgetService.this.startTimes.get(deviceEx.getNearbyDevice()).longValue(), 1);
            } else if (deviceEx.getNearbyDevice().getDeviceType() != 3 && deviceEx.getNearbyDevice().getDeviceType() != 254 && deviceEx.getNearbyDevice().getDeviceType() != 9 && deviceEx.getNearbyDevice().getDeviceType() != 6 && deviceEx.getNearbyDevice().getDeviceType() != 7) {
                if (deviceEx.getNearbyDevice().getDeviceType() == 4) {
                    DataReport.reportCancelSendTime(endTime - WidgetService.this.startTimes.get(deviceEx.getNearbyDevice()).longValue(), 3);
                } else if (deviceEx.getNearbyDevice().getDeviceType() == 5) {
                    DataReport.reportCancelSendTime(endTime - WidgetService.this.startTimes.get(deviceEx.getNearbyDevice()).longValue(), 2);
                } else if (deviceEx.getNearbyDevice().getDeviceType() == 10) {
                    DataReport.reportCancelSendTime(endTime - WidgetService.this.startTimes.get(deviceEx.getNearbyDevice()).longValue(), 10);
                } else {
                    ElneDorLog.detailLog("WidgetService", "reportCancelTime : other device type");
                }
            } else {
                DataReport.reportCancelSendTime(endTime - WidgetService.this.startTimes.get(deviceEx.getNearbyDevice()).longValue(), 0);
            }
        }

        /**
         * A null callback is ignored. RemoteCallbackList also drops a registered client when its
         * process dies.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void registerWidgetCallback(IWidgetCallback callback) {
            if (callback != null) {
                WidgetService.this.widgetCallbacks.register(callback);
            }
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void unregisterWidgetCallback(IWidgetCallback callback) {
            if (callback != null) {
                DataReport.reportCustomEvent(7);
                WidgetService.this.widgetCallbacks.unregister(callback);
            }
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void registerActionCallback(ShareActionCallback callback) {
            if (callback != null) {
                WidgetService.this.actionCallbacks.register(callback);
            }
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void unregisterActionCallback(ShareActionCallback callback) {
            if (callback != null) {
                WidgetService.this.actionCallbacks.unregister(callback);
            }
        }

        /**
         * Turns sharing on by starting a service in this package with CHANGE_DISCOVERABLE_STATUS,
         * new_status 2 and skip_account_dialog. It reports event 4 and does nothing unless the
         * user is current and unlocked, and a SecurityException from startService is only logged.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void enable() {
            ElneDorLog.detailLog("WidgetService", "enable preIsEnable",
                    Boolean.valueOf(WidgetService.this.isCurrentUser),
                    Boolean.valueOf(WidgetService.this.mIsUserUnlocked));
            if (!WidgetService.this.isCurrentUser
                    || !WidgetService.this.mIsUserUnlocked) {
                DataReport.reportCustomEvent(4);
                return;
            }
            DataReport.reportCustomEvent(3);
            Intent intent = new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS");
            intent.putExtra("new_status", 2);
            intent.putExtra("skip_account_dialog", true);
            intent.setPackage(WidgetService.this.getPackageName());
            try {
                WidgetService.this.startService(intent);
            } catch (SecurityException e) {
                ElneDorLog.logError("WidgetService", "startService occur SecurityException");
            }
        }

        /**
         * Reports whether the user agreed to sharing permissions, not whether the adapter is
         * ready.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public boolean isEnabled() {
            return WidgetService.this.isShareEnabled();
        }

        /**
         * Entry point for every send. File-circulation targets go to sendByFileCirculation on
         * ThreadPoolUtil. Other targets reset the timeout alarm, pass the gallery URI check,
         * report size and capsule info, record the share id, notify action clients and then take
         * the Wi-Fi path. Null arguments are ignored.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void send(NearByDeviceEx deviceEx, SendBean sendBean) {
            if (sendBean == null || deviceEx == null) {
                ElneDorLog.detailLog("WidgetService", "sendbean is null in send !");
                return;
            }
            boolean isFileCirculation = deviceEx.getIsFileCirculation();
            if (isFileCirculation) {
                ElneDorLog.logInfo("WidgetService", "[MagicRingTag][TransTag] send: change state to ready to send, sendByFileCirculation.");
                ThreadPoolUtil.getInstance().execute(() -> sendByFileCirculationAsync(deviceEx, sendBean));
                return;
            }
            ElneDorLog.detailLog("WidgetService", "send start:", deviceEx.getBtName());
            ElneDorLog.detailLog("WidgetService", "send resetTimeoutAlarm");
            ShareLifeManager.getInstance().resetTimeoutAlarm();
            // For gallery sends, meaning a sendType other than -1, the query URI must belong to
            // the gallery provider. removeShareId later issues its delete through that same URI.
            // Share-API and plain sends use -1 and skip the check.
            if (sendBean.getSendType() != -1
                    && !ShareUiUtils.isGalleryProviderUri(sendBean.getSelectedQueryUri())) {
                ElneDorLog.logError("WidgetService", "Query uri authority is invalid.");
                return;
            }
            SendFilesSizeUtil.getInstance(WidgetService.this.getApplicationContext()).checkFilesSizeAndReportSendStart(deviceEx, sendBean);
            if (deviceEx.getNearbyDevice() == null) {
                return;
            }
            // Capsule send info is set here, except for devices IosShareUtils.isIOSDevice accepts;
            // those are set later.
            if (!IosShareUtils.isIOSDevice(deviceEx.getNearbyDevice())) {
                CapsuleManager.getInstance().setSendInfo(WidgetService.this.getApplicationContext(), deviceEx, sendBean, false);
            } else {
                ElneDorLog.logInfo("WidgetService", "[IOSTag] send: setSendInfo later.");
            }
            NearbyDevice nearbyDevice = deviceEx.getNearbyDevice();
            MemoryMonitor.getInstance().markElneDorBusy();
            recordShareId(sendBean, nearbyDevice);
            WidgetService.this.sendShareStartCallback(deviceEx, sendBean);
            sendWithWifiCheck(deviceEx, sendBean);
        }

        /**
         * Links device and share under shareIdLock; sendType -1 and an empty query id are skipped.
         * For example, sending share A to D1 and then D2 yields shareIdDevices A→{D1, D2},
         * deviceShareIds D1→A and D2→A, and one URI stored for A.
         */
        private void recordShareId(SendBean sendBean, NearbyDevice nearbyDevice) {
            synchronized (WidgetService.shareIdLock) {
                if (sendBean.getSendType() == -1) {
                    return;
                }
                String shareId = sendBean.getSelectedQueryId();
                if (TextUtils.isEmpty(shareId)) {
                    ElneDorLog.logError("WidgetService", "Selected query id is empty.");
                    return;
                }
                if (!WidgetService.this.shareIdDevices.containsKey(shareId)) {
                    WidgetService.this.shareIdDevices.put(shareId, new HashSet());
                }
                ((Set) WidgetService.this.shareIdDevices.get(shareId)).add(nearbyDevice);
                WidgetService.this.deviceShareIds.put(nearbyDevice, sendBean.getSelectedQueryId());
                WidgetService.this.shareIdUris.put(sendBean.getSelectedQueryId(), sendBean.getSelectedQueryUri());
            }
        }

        /**
         * Picks the file-circulation transfer from what the bean carries. An explicit URI list is
         * sent directly, and text is first saved to a file. Otherwise media are queried by
         * sendType: 1 means queried file URIs and 2 means albums. A target whose version is "1.00"
         * receives a tip instead of more than 500 files, so 600 URIs send nothing while exactly
         * 500 go through.
         */
        private void sendByFileCirculation(NearByDeviceEx deviceEx, SendBean sendBean) {
            if (sendBean.getUriList() != null && !sendBean.getUriList().isEmpty()) {
                if (sendBean.getUriList().size() > 500 && "1.00".equals(deviceEx.getVersion())) {
                    FileCirculationManager.getInstance().sendLowVersionTip(deviceEx);
                    ElneDorLog.logWarn("WidgetService",
                            "[MagicRingTag] sendByFileCirculation: version too old send files too more.");
                    return;
                }
                long startTime = System.currentTimeMillis();
                CapsuleManager.getInstance().setSendInfo(WidgetService.this.getApplicationContext(), deviceEx, sendBean, true);
                long endTime = System.currentTimeMillis();
                ElneDorLog.logInfo("WidgetService",
                        "[MagicRingTag][TransTag] send: send file to " + CommTransUtils.maskName(deviceEx.getDeviceName()) + " " + CommTransUtils.maskNodeId(deviceEx.getDeviceId()) + " by FileCirculation" + ", setSendInfo speedTime: " + (endTime - startTime));
                FileCirculationManager.getInstance().sendFilesFromShare(WidgetService.this.getApplicationContext(), deviceEx, (ArrayList) sendBean.getUriList(), false);
                return;
            }
            if (!TextUtils.isEmpty(sendBean.getStrText())) {
                String unionPath = CommTransUtils.saveTextToFile(WidgetService.this.getApplicationContext(), (String) sendBean.getStrText());
                if (TextUtils.isEmpty(unionPath)) {
                    return;
                }
                ElneDorLog.logInfo("WidgetService",
                        "[MagicRingTag][TransTag] send: send text to " + CommTransUtils.maskName(deviceEx.getDeviceName()) + " " + CommTransUtils.maskNodeId(deviceEx.getDeviceId()) + " by FileCirculation.");
                CapsuleManager.getInstance().setSendInfo(WidgetService.this.getApplicationContext(), deviceEx, sendBean, true);
                FileCirculationManager.getInstance().sendSingleFileFromShare(WidgetService.this.getApplicationContext(), deviceEx, unionPath);
                return;
            }
            ElneDorLog.logInfo("WidgetService",
                    "[MagicRingTag][TransTag] sendByFileCirculation: send medias to " + CommTransUtils.maskName(deviceEx.getDeviceName()) + " " + CommTransUtils.maskNodeId(deviceEx.getDeviceId()) + ", totalNum: " + sendBean.getTotalNum() + ", totalSize: " + sendBean.getTotalSize());
            List<Uri> uriList = new ArrayList<>();
            long queryStartTime = System.currentTimeMillis();
            // Type 1 stores the queried URIs back into the bean before the size check, so the
            // capsule sees the resolved list.
            if (sendBean.getSendType() == 1) {
                ArrayList<Uri> queryUris = CommTransUtils.queryMassiveFileUris(WidgetService.this.getApplicationContext(), sendBean);
                if (queryUris == null || queryUris.isEmpty()) {
                    ElneDorLog.logWarn("WidgetService", "[MagicRingTag] sendByFileCirculation: queryUriList failed.");
                    return;
                }
                sendBean.setUriList(queryUris);
                if (queryUris.size() > 500 && "1.00".equals(deviceEx.getVersion())) {
                    FileCirculationManager.getInstance().sendLowVersionTip(deviceEx);
                    ElneDorLog.logWarn("WidgetService",
                            "[MagicRingTag] sendByFileCirculation: version too old send files too more.");
                    return;
                } else {
                    CapsuleManager.getInstance().setSendInfo(WidgetService.this.getApplicationContext(), deviceEx, sendBean, true);
                    FileCirculationManager.getInstance().sendFilesFromShare(WidgetService.this.getApplicationContext(), deviceEx, queryUris, true);
                    return;
                }
            }
            // Type 2 checks the declared total count before querying, and returns when the album
            // query yields no albums.
            if (sendBean.getSendType() == 2) {
                if ((int) sendBean.getTotalNum() > 500 && "1.00".equals(deviceEx.getVersion())) {
                    FileCirculationManager.getInstance().sendLowVersionTip(deviceEx);
                    ElneDorLog.logWarn("WidgetService",
                            "[MagicRingTag] sendByFileCirculation: version too old send files too more.");
                    return;
                }
                ConcurrentHashMap<String, ArrayList<Uri>> albumUriListMap = CommTransUtils.queryAlbumsUriListMap(WidgetService.this.getApplicationContext(), sendBean);
                if (albumUriListMap.isEmpty()) {
                    ElneDorLog.logWarn("WidgetService", "[MagicRingTag] sendByFileCirculation: queryAlbumsUriListMap failed.");
                    return;
                }
                CapsuleManager.getInstance().setSendInfo(WidgetService.this.getApplicationContext(), deviceEx, sendBean, true);
                FileCirculationManager.getInstance().sendAlbumsFromShare(WidgetService.this.getApplicationContext(), deviceEx, albumUriListMap, sendBean);
                return;
            }
            ElneDorLog.logError("WidgetService",
                    "[MagicRingTag] sendByFileCirculation: unknown type: " + sendBean.getSendType());
        }

        /**
         * Turns discovery on. The flag is set even when the service is not ready, so onNearbyReady
         * and radio handlers see it later, but publishing only starts when isReady passes. BLE is
         * enabled in both cases.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void startDiscovery() {
            ElneDorLog.logInfo("WidgetService",
                    "startDiscovery mIsDiscovered = " + WidgetService.this.mIsDiscovered);
            SuperDeviceManager.getInstance().tryUploadOnlineDevices();
            BluetoothLeSwitch.enableBle(WidgetService.this.getApplicationContext());
            WidgetService.this.mIsDiscovered = true;
            MemoryMonitor.getInstance().markElneDorBusy();
            if (WidgetService.this.isReady()) {
                DataReport.reportCustomEvent(5);
                WidgetService.this.mAdapter.setPublishEnabled(true);
            } else {
                ElneDorLog.detailLog("WidgetService", "startDiscovery fail");
            }
            // The found and lost counter restarts from 0 with each discovery.
            DeviceUtils.deviceType = 0;
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void elnedorRec() {
            ShareUtils.sendRecommendEvent(WidgetService.this.getApplicationContext(), "com.hihonor.share.intent.action.ShareWithoutHonorShare");
        }

        /**
         * Replaces the count rather than adding to it. stopDiscovery refuses to act while it is
         * above 0.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void setUiClientCount(int count) {
            ElneDorLog.detailLog("WidgetService", "setUiClientCount: " + count);
            synchronized (WidgetService.this.uiCountLock) {
                WidgetService.this.uiClientCount = count;
            }
        }

        /**
         * Does nothing while a UI client count above 0 is set. Otherwise discovery stops,
         * publishing ends when the service is ready, the print service may be unbound, and
         * SuperDeviceManager is told BLE and Bluetooth are off.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void stopDiscovery() {
            ElneDorLog.logInfo("WidgetService", "stopDiscovery");
            synchronized (WidgetService.this.uiCountLock) {
                if (WidgetService.this.uiClientCount > 0) {
                    ElneDorLog.logWarn("WidgetService", "stopDiscovery uiclient is above 0: " + WidgetService.this.uiClientCount);
                    return;
                }
            }
            WidgetService.this.mIsDiscovered = false;
            if (WidgetService.this.isReady()) {
                WidgetService.this.mAdapter.setPublishEnabled(false);
                WidgetService.this.releaseAdapterIfIdle();
            }
            MemoryMonitor.getInstance().markElneDorIdle();
            ElneDorLog.detailLog("WidgetService", "stopDiscovery, setBle and bt false");
            SuperDeviceManager.getInstance().setBleOn(false);
            SuperDeviceManager.getInstance().setBtOn(false);
        }

        /**
         * Starts a print job on a printer entry. The job's PrintCallback then drives notifications
         * and mIsPrinting. A null bean or a non-printer device is ignored, and the bean's URI list
         * must be non-null. mIsPrinting is set only after the adapter call returns.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void print(NearByDeviceEx deviceEx, SendBean sendBean) {
            ElneDorLog.logInfo("WidgetService", "print start !");
            if (sendBean == null) {
                ElneDorLog.detailLog("WidgetService", "sendbean is null in print !");
                return;
            }
            if (deviceEx == null || deviceEx.getHwPrinterInfo() == null) {
                ElneDorLog.logError("WidgetService", "print ,but not a printer device ,return !");
                return;
            }
            MemoryMonitor.getInstance().markElneDorBusy();
            List<Uri> uriList = sendBean.getUriList();
            Uri[] uris = uriList.toArray(new Uri[0]);
            PrinterId id = deviceEx.getHwPrinterInfo().getId();
            HwPrintJob hwPrintJob = HwPrintJob.create(WidgetService.this.getApplication(), uris, id, 1);
            if (hwPrintJob == null) {
                ElneDorLog.logInfo("WidgetService", "hwPrintJob is null,return");
                return;
            }
            hwPrintJob.setForcePrint(false);
            // The force flag is single-use: it applies to this job and is then cleared on the
            // device.
            boolean isForcePrint = deviceEx.isForcePrint();
            ElneDorLog.detailLog("WidgetService", "isForcePrint = ", Boolean.valueOf(isForcePrint));
            if (isForcePrint) {
                hwPrintJob.setForcePrint(true);
                deviceEx.setForcePrintStatus(false);
            }
            HwPrinterInfo info = deviceEx.getHwPrinterInfo();
            PrintCallback printCallback = new PrintCallback(info, hwPrintJob);
            PrintJobStatusCallback jobCallback = new PrintJobStatusCallback(printCallback);
            ElneDorLog.logInfo("WidgetService", "mAdapter.print");
            WidgetService.this.mAdapter.print(hwPrintJob, info, jobCallback);
            WidgetService.this.mIsPrinting = true;
            ElneDorLog.logInfo("WidgetService", "mAdapter.print end");
        }

        /**
         * True only when the id equals the summary of the device LinkWithIosDeviceManager reports
         * as linked; empty ids give false.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public boolean isConnectWithIOSDevice(String deviceId) {
            if (TextUtils.isEmpty(deviceId)) {
                return false;
            }
            NearbyDevice device = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
            if (device == null) {
                return false;
            }
            return deviceId.equals(device.getSummary());
        }

        /**
         * Wraps the linked device with the adapter's key. It returns null when nothing is linked
         * or no adapter exists.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public NearByDeviceEx getConnectedIosDevice() throws RemoteException {
            NearbyDevice device = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
            if (device == null || WidgetService.this.mAdapter == null) {
                ElneDorLog.logError("WidgetService", "getConnectedIosDevice params is null,return");
                return null;
            }
            String key = WidgetService.this.mAdapter.getDeviceKey(device);
            return new NearByDeviceEx(key, device);
        }

        /**
         * Prunes stale magic-ring entries, then returns a copy of nearByDeviceExMap's values, so
         * the caller's list does not change with the map.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public List<NearByDeviceEx> getSendingUserList() {
            WidgetService.this.tryResetMagicRingDeviceStatus();
            List<NearByDeviceEx> sendingList = new ArrayList<>();
            if (WidgetService.this.nearByDeviceExMap != null) {
                sendingList.addAll(WidgetService.this.nearByDeviceExMap.values());
            }
            ElneDorLog.detailLog("WidgetService", "sendingUserList", sendingList.size());
            return sendingList;
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void setBackGround(boolean isSmall, boolean isSend, boolean icon) {
            if (WidgetService.this.actionCallbacks != null) {
                WidgetService.this.sendBackgroundCallback(isSmall, isSend, icon);
            }
        }

        /**
         * Asks SuperDeviceManager whether the local file-circulation business is idle. When it is
         * busy, it shows the abnormal toast with code 1014 before returning false.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public boolean isFileCirculationIdle() {
            boolean isIdle = SuperDeviceManager.getInstance().isLocalDeviceIdle("DccFileCirculation");
            ElneDorLog.logInfo("WidgetService", "isFileCirculationRunning:" + isIdle);
            if (!isIdle) {
                BusyBusinessManager.getInstance().showAbnormalToast(WidgetService.this.getApplicationContext(), 1014, SuperDeviceManager.getInstance().getLocalDeviceUdid(), "");
            }
            return isIdle;
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void registerHotSpotCallback(HotSpotCallback callback) throws RemoteException {
            if (callback != null) {
                ElneDorLog.logInfo("WidgetService", "registerHotSpotCallback");
                WidgetService.this.hotSpotCallbacks.register(callback);
            }
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void unregisterHotSpotCallback(HotSpotCallback callback) throws RemoteException {
            if (callback != null) {
                ElneDorLog.logInfo("WidgetService", "unregisterHotSpotCallback");
                WidgetService.this.hotSpotCallbacks.unregister(callback);
            }
        }

        /**
         * Returns the adapter's result, or -1 when no adapter exists.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public int openHotSpot() throws RemoteException {
            if (WidgetService.this.mAdapter == null) {
                ElneDorLog.logWarn("WidgetService", "openHotSpot: mAdapter is null.");
                return -1;
            }
            return WidgetService.this.mAdapter.openHotspot();
        }

        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void stopHotSpot() throws RemoteException {
            if (WidgetService.this.mAdapter == null) {
                ElneDorLog.logWarn("WidgetService", "stopHotSpot: mAdapter is null.");
            } else {
                WidgetService.this.mAdapter.closeHotspot();
            }
        }

        /**
         * A share id stays valid from recordShareId until removeShareId drops its URI after the
         * last device finishes.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public boolean isShareIdValid(String shareId) {
            if (TextUtils.isEmpty(shareId)) {
                return false;
            }
            synchronized (WidgetService.shareIdLock) {
                return WidgetService.this.shareIdUris.containsKey(shareId);
            }
        }

        /**
         * Flags a known share id so removeShareId deletes through its URI at the end. Unknown or
         * empty ids are ignored.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void setShareViewStatus(String shareId) {
            ElneDorLog.detailLog("WidgetService", "setShareViewStatus:", shareId);
            if (TextUtils.isEmpty(shareId)) {
                ElneDorLog.logError("WidgetService", "setShareViewStatus input param is empty.");
                return;
            }
            synchronized (WidgetService.shareIdLock) {
                if (WidgetService.this.shareIdUris.containsKey(shareId)) {
                    WidgetService.this.shareViewStatusIds.add(shareId);
                }
            }
        }

        /**
         * Marks the target with status 0 and value 0, which puts it in nearByDeviceExMap and keeps
         * it through tryResetMagicRingDeviceStatus. For non-file-circulation, non-one-touch
         * targets it also opens full discoverability.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void prepareSend(NearByDeviceEx deviceEx) {
            if (deviceEx == null) {
                ElneDorLog.logError("WidgetService", "prepareSend, device is null");
                return;
            }
            ElneDorLog.detailLog("WidgetService", "prepareSend start");
            MemoryMonitor.getInstance().markElneDorBusy();
            WidgetService.this.updateDeviceStatus(deviceEx, 0, 0);
            if (deviceEx.getIsFileCirculation()) {
                return;
            }
            NearbyDevice device = deviceEx.getNearbyDevice();
            if (device == null) {
                return;
            }
            // One-touch triggers, by G-sensor or NFC, skip the discoverable step.
            if (device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR
                    || device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_NFC) {
                return;
            }
            UiUtil.openDiscoverableFull(WidgetService.this.getApplicationContext(),
                    -1, true, 2, 1);
        }

        /**
         * Drops from nearByDeviceExMap every entry cancel parked on cancelFailDevices, then
         * empties the list.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void removeCancelFailDev() throws RemoteException {
            if (WidgetService.this.cancelFailDevices == null || WidgetService.this.cancelFailDevices.isEmpty()) {
                return;
            }
            for (NearByDeviceEx nearByDeviceEx : WidgetService.this.cancelFailDevices) {
                NearbyDevice device = nearByDeviceEx.getNearbyDevice();
                if (device != null && device.getSummary() != null) {
                    if (WidgetService.this.nearByDeviceExMap.containsKey(device.getSummary())) {
                        WidgetService.this.nearByDeviceExMap.remove(device.getSummary());
                        ElneDorLog.detailLog("WidgetService",
                                "removeCancelFailDev device summary: " + CommTransUtils.maskNodeId(device.getSummary()));
                    }
                }
            }
            WidgetService.this.cancelFailDevices.clear();
        }

        /**
         * Cancels one send. Printers are skipped. Otherwise the send is dropped from pendingSends
         * and action clients get onDeviceRemoved. File-circulation sends are cancelled in
         * FileCirculationManager, and adapter sends that startSend began are cancelled through the
         * adapter with the elapsed time reported.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void cancel(NearByDeviceEx deviceEx) {
            if (deviceEx == null || deviceEx.getNearbyDevice() == null) {
                return;
            }
            NearbyDevice device = deviceEx.getNearbyDevice();
            if (HwPrintUtils.isPrintDevice(deviceEx)) {
                return;
            }
            WidgetService.pendingSends.remove(deviceEx);
            WidgetService.this.sendStopCallback(deviceEx);
            if (deviceEx.getIsFileCirculation()) {
                FileCirculationManager.getInstance().onMagicRingSendCancel(deviceEx);
                return;
            }
            // A send still waiting in ShareTaskManager is removed there. Like a send that never
            // reached startSend, it is not passed to the adapter.
            boolean isSuccess = ShareTaskManager.getInstance().removeShareTaskBySummary(deviceEx.getAddress());
            // Here the map entry stays but goes onto cancelFailDevices, so removeCancelFailDev can
            // drop it later.
            if (!WidgetService.this.nearbyDeviceMap.containsKey(device.getSummary()) || isSuccess) {
                ElneDorLog.detailLog("WidgetService", "cancel device not in the mSessionList");
                if (WidgetService.this.nearByDeviceExMap.containsKey(device.getSummary())) {
                    NearByDeviceEx nearByDeviceEx = WidgetService.this.nearByDeviceExMap.get(device.getSummary());
                    if (nearByDeviceEx != null) {
                        WidgetService.this.cancelFailDevices.add(nearByDeviceEx);
                        ElneDorLog.detailLog("WidgetService", "cancel fail device: " + nearByDeviceEx.getCommonDeviceId());
                    }
                }
                return;
            }
            WidgetService.this.mAdapter.cancelSend(device);
            WidgetService.this.nearbyDeviceMap.remove(device.getSummary());
            if (WidgetService.this.startTimes.containsKey(device)) {
                if (WidgetService.this.startTimes.get(device) != null) {
                    reportCancelTime(deviceEx, System.currentTimeMillis());
                }
                WidgetService.this.startTimes.remove(device);
            }
        }

        /**
         * Forwards to action clients as type 4, onDeviceRefreshed.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void changeIconColor(NearByDeviceEx nearByDeviceEx) {
            if (WidgetService.this.actionCallbacks != null) {
                WidgetService.this.sendChangeIconColor(nearByDeviceEx);
            }
        }

        /**
         * Forwards to action clients as type 3, onDeviceFinished.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void changeIconAvatar(NearByDeviceEx nearByDeviceEx) {
            if (WidgetService.this.actionCallbacks != null) {
                WidgetService.this.sendChangeIconAvatar(nearByDeviceEx);
            }
        }

        /**
         * Forwards to action clients as type 5, onDeviceAdded.
         */
        @Override // com.hihonor.android.elnedor.ui.IInstantshareWidgetService
        public void changeSmallIconColor(NearByDeviceEx nearByDeviceEx) {
            if (WidgetService.this.actionCallbacks != null) {
                WidgetService.this.sendChangeSmallIconColor(nearByDeviceEx);
            }
        }
    }

    /**
     * One instance per adapter send, created in startSend or onTaskFinished. It forwards progress
     * and status to widget clients, the proxy, the capsule and the share-API client. On the send's
     * end (onError, onSuccess or a terminal onStatus code) it releases the device state, share ids
     * and timing entries and dispatches the next ShareTask.
     */
    class SendCallback implements FileTransferCallback {
        private SendBean sendBean;
        private NearbyDevice device;
        private int deviceType;
        /**
         * Timestamps for the reports. prepareTime is set by status 1000, readyTime by status 1004
         * after that, and transferStartTime by progress 0. Each stays 0 when its event never came.
         */
        private long prepareTime = 0;
        private long readyTime = 0;
        private long transferStartTime = 0;
        /**
         * Makes sure the linked-device capsule is removed at most once per send.
         */
        private boolean isIosCapsuleRemoved = false;

        private SendCallback(NearbyDevice nearbyDevice, SendBean bean) {
            this.device = nearbyDevice;
            this.sendBean = bean;
            this.deviceType = nearbyDevice.getDeviceType();
        }

        /**
         * Calls delete on the share's stored URI with a null selection and the share id as the
         * only selection argument; it is skipped when either is empty.
         */
        private void notifyGalleryAction(String uri, String shareId) {
            if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(shareId)) {
                ElneDorLog.detailLog("WidgetService", "Notify gallery to clear data id = ", shareId);
                WidgetService.this.getContentResolver().delete(Uri.parse(uri), null, new String[]{shareId});
            } else {
                ElneDorLog.logError("WidgetService", "Notify gallery action input params invalid.");
            }
        }

        /**
         * Cleanup after a failure or a terminal status. Wi-Fi mode 1 goes back to 0 at once,
         * whereas releaseDeviceState delays it by 1 s. The entry is removed and a deferred
         * disappear is reported. When no entries or pending sends remain, the app is marked idle
         * and mode 2 goes back to 0.
         */
        private void stateRetrieve(NearbyDevice device) {
            if (device == null) {
                return;
            }
            Context context = WidgetService.this.getApplicationContext();
            int wifiMode = WifiManagerEx.getWifiMode(context);
            ElneDorLog.detailLog("WidgetService", "StateRetrieve,wifi mode:" + wifiMode);
            if (wifiMode == 1) {
                WifiManagerEx.setWifiMode(context, 0);
                ElneDorLog.detailLog("WidgetService", "set wifi mode 0 in StateRetrieve");
                if (SendFilesSizeUtil.getInstance(WidgetService.this.getApplicationContext()).isEnabled()) {
                    SendFilesSizeUtil.getInstance(WidgetService.this.getApplicationContext()).setEnabled(false);
                    DataReport.reportDeviceStatus(1, 0);
                }
            }
            NearByDeviceEx remove = WidgetService.this.nearByDeviceExMap.remove(device.getSummary());
            if (remove != null && remove.isDisappeared()) {
                WidgetService.this.notifyDeviceExDisappear(remove);
            }
            // Only the last send to end in both maps marks the app idle and resets Wi-Fi mode 2.
            if (WidgetService.this.nearByDeviceExMap.isEmpty() && WidgetService.pendingSends.isEmpty()) {
                MemoryMonitor memoryMonitor = MemoryMonitor.getInstance();
                memoryMonitor.setInstantSharing(false);
                memoryMonitor.markElneDorIdle();
                if (WifiManagerEx.getWifiMode(context) == 2) {
                    ElneDorLog.logInfo("WidgetService", "send end,setwifimode 0");
                    WifiManagerEx.setWifiMode(context, 0);
                }
                ElneDorLog.detailLog("WidgetService", "StateRetrieve,DevInfoSet Empty");
            }
        }

        /**
         * Unlinks the device from its share under shareIdLock. When the share's device set becomes
         * empty, the share's entries are removed, and if the share was flagged, delete is called
         * through its URI. For example, with A→{D1, D2}, D1 finishing leaves {D2}, and D2
         * finishing removes A.
         */
        private void removeShareId(NearbyDevice nearbyDevice) {
            synchronized (WidgetService.shareIdLock) {
                if (WidgetService.this.deviceShareIds.containsKey(nearbyDevice)) {
                    String shareId = (String) WidgetService.this.deviceShareIds.get(nearbyDevice);
                    WidgetService.this.deviceShareIds.remove(nearbyDevice);
                    if (WidgetService.this.shareIdDevices.containsKey(shareId)) {
                        Set devices = (Set) WidgetService.this.shareIdDevices.get(shareId);
                        if (devices != null && !devices.isEmpty() && devices.contains(nearbyDevice)) {
                            devices.remove(nearbyDevice);
                        }

                        if (devices != null && !devices.isEmpty()) {
                            WidgetService.this.shareIdDevices.put(shareId, devices);
                        } else {
                            if (WidgetService.this.shareViewStatusIds.contains(shareId)) {
                                WidgetService.this.shareViewStatusIds.remove(shareId);
                                this.notifyGalleryAction((String) WidgetService.this.shareIdUris.get(shareId), shareId);
                            }

                            WidgetService.this.shareIdDevices.remove(shareId);
                            WidgetService.this.shareIdUris.remove(shareId);
                        }
                    } else {
                        WidgetService.this.shareIdUris.remove(shareId);
                        ElneDorLog.logInfo("WidgetService", "Device share id not found.");
                    }
                }
            }
        }

        /**
         * Success version of stateRetrieve. Each Wi-Fi mode reset goes through scheduleWifiClose
         * with a one-second delay, so a send starting within that second can cancel it in
         * sendWithWifiCheck.
         */
        private void releaseDeviceState(NearbyDevice device) {
            if (device == null) {
                return;
            }
            Context context = WidgetService.this.getApplicationContext();
            int wifiMode = WifiManagerEx.getWifiMode(context);
            ElneDorLog.detailLog("WidgetService", "StateRetrieve,wifi mode:" + wifiMode);
            if (wifiMode == 1) {
                WidgetService.this.wifiCloseState = 1;
                WidgetService.this.scheduleWifiClose(1000);
            }
            NearByDeviceEx remove = WidgetService.this.nearByDeviceExMap.remove(device.getSummary());
            if (remove != null && remove.isDisappeared()) {
                WidgetService.this.notifyDeviceExDisappear(remove);
            }
            if (WidgetService.this.nearByDeviceExMap.isEmpty() && WidgetService.pendingSends.isEmpty()) {
                MemoryMonitor memoryMonitor = MemoryMonitor.getInstance();
                memoryMonitor.setInstantSharing(false);
                memoryMonitor.markElneDorIdle();
                if (WifiManagerEx.getWifiMode(context) == 2) {
                    WidgetService.this.wifiCloseState = 2;
                    WidgetService.this.scheduleWifiClose(1000);
                }
                ElneDorLog.detailLog("WidgetService", "StateRetrieve,DevInfoSet Empty");
            }
        }

        /**
         * Reports the time from status 1000 to status 1004 under the same type categories as
         * reportCancelTime. For example, 1000 at 1,000 ms and 1004 at 1,800 ms report 800. Nothing
         * is reported when status 1000 never came.
         */
        private void reportSendTime(long endTime) {
            if (this.prepareTime == 0L) {
                return;
            }
            if (this.deviceType == 1 || this.deviceType == 2) {
                DataReport.reportConnectionTime(endTime - this.prepareTime, 1);
            } else if (this.deviceType != 3 && this.deviceType != 254 && this.deviceType != 6 && this.deviceType != 7 && this.deviceType != 9) {
                if (this.deviceType == 4) {
                    DataReport.reportConnectionTime(endTime - this.prepareTime, 3);
                } else if (this.deviceType == 5) {
                    DataReport.reportConnectionTime(endTime - this.prepareTime, 2);
                } else if (this.deviceType == 10) {
                    DataReport.reportConnectionTime(endTime - this.prepareTime, 10);
                } else {
                    ElneDorLog.detailLog("WidgetService", "DeviceType: ", this.device.getDeviceType());
                }
            } else {
                DataReport.reportConnectionTime(endTime - this.prepareTime, 0);
            }
        }

        /**
         * Reports type, size, count and the elapsed time since startSend. The device must still be
         * in startTimes; onSuccess checks this before calling.
         */
        private void reportSendResult(int dataType) {
            long endTime = System.currentTimeMillis();
            if (this.sendBean.getSendType() == -1) {
                DataReport.reportSendSuccess(this.sendBean.getSendType(), this.sendBean.getTotalSize(), this.sendBean.getTotalNum(), endTime - (Long) WidgetService.this.startTimes.get(this.device), dataType);
            } else {
                DataReport.reportSendSuccess(this.sendBean.getSendType(), this.sendBean.getTotalSize(), this.sendBean.getTotalNum(), endTime - (Long) WidgetService.this.startTimes.get(this.device), dataType);
            }
        }

        /**
         * Resolved files count as success: the success capsule is shown and onSuccess runs with
         * the resolved names.
         */
        @Override
        public void onFilesResolved(int sendType, String[] names, String[] paths) {
            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().showSendSuccessCapsule(WidgetService.this.getApplicationContext(), this.device, true);
            }
            ElneDorLog.detailLog("WidgetService", "on success sendType = ", sendType);
            this.onSuccess(names);
        }

        /**
         * Send failure. The capsule and widget clients get the error (status 4 with the error as
         * value), device state is released and the failure is reported by protocol and device
         * type. The service then clears the device's bookkeeping, frees the adapter's send slot
         * and starts the next queued task.
         */
        @Override
        public void onError(int status, int errcode) {
            ElneDorLog.logWarn("WidgetService", "onError: " + status + ", originErrorCode: " + errcode);
            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().updateCapsuleByError(WidgetService.this.getApplicationContext(), status, this.device, true);
            }

            ElneDorLog.detailLog("WidgetService", "sender onError");
            VibratorUtil.vibrateFail(WidgetService.this.getApplicationContext());
            WidgetService.this.sendTransStatus(this.device, 4, status);
            this.stateRetrieve(this.device);
            if (this.device != null && TextUtils.equals(this.device.getShareProtocol(), "MTA")) {
                CrossBrandBigDataReporter.reportSendFileResult(this.device, this.sendBean, status, this.prepareTime, this.readyTime, this.transferStartTime);
            } else if (this.device != null && TextUtils.equals(this.device.getShareProtocol(), "IOS")) {
                CrossBrandBigDataReporter.reportIOSSendFileResult(this.device, this.sendBean, errcode);
            } else if (this.deviceType != 6 && this.deviceType != 7) {
                if (this.deviceType != 3 && this.deviceType != 254 && this.deviceType != 9) {
                    if (this.deviceType != 2 && this.deviceType != 1) {
                        if (this.deviceType == 4) {
                            DataReport.reportSendFail(status, 3, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                        } else if (this.deviceType == 5) {
                            CrossBrandBigDataReporter.reportOneTouchSendResult(this.device, this.sendBean, status, this.prepareTime, this.readyTime, this.transferStartTime);
                            DataReport.reportSendFail(status, 2, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                        } else if (this.deviceType == 10) {
                            DataReport.reportSendFail(status, 10, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                        } else {
                            ElneDorLog.detailLog("WidgetService", "send fail DeviceType: ", this.deviceType);
                        }
                    } else {
                        CrossBrandBigDataReporter.reportOneTouchSendResult(this.device, this.sendBean, status, this.prepareTime, this.readyTime, this.transferStartTime);
                        DataReport.reportSendFail(status, 1, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                    }
                } else {
                    DataReport.reportSendFail(status, 0, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                }
            } else {
                CrossBrandBigDataReporter.reportThirdPcSendResult(this.device, this.sendBean, status, this.prepareTime, this.readyTime, this.transferStartTime);
                DataReport.reportSendFail(status, 0, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
            }

            // The DFX report reads isReadyMap before the device is removed from it below.
            DataReport.reportSendFailForDfx(this.device, this.deviceType, this.prepareTime, WidgetService.this.isReadyMap, status);
            WidgetService.this.startTimes.remove(this.device);
            WidgetService.this.isReadyMap.remove(this.device);
            this.removeShareId(this.device);
            WidgetService.isSending = false;
            WidgetService.this.tryRemoveSwitchChannelTips(this.deviceType, status);
            WidgetService.this.mAdapter.recoverPublishPrint();
            WidgetService.this.mAdapter.removeSendDevice(this.device);
            ShareTaskManager.getInstance().dispatchNextTask();
            if (WidgetService.this.shareApiActive) {
                ElneDorLog.detailLog("WidgetService", "onError, shareapi errorCode:" + status);
                if (WidgetService.this.mShareApiSendCallback != null) {
                    if (WidgetService.this.mShareApiDeviceInfo != null) {
                        try {
                            WidgetService.this.mShareApiSendCallback.onCancelled(WidgetService.this.mShareApiDeviceInfo, status, new Bundle());
                        } catch (RemoteException e) {
                            ElneDorLog.logError("WidgetService", "onError, shareapi RemoteException :" + e.getLocalizedMessage());
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService", "onError, shareapi mHnShareDeviceInfo null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService", "onError, shareapi mHnShareSendCallback null");
                }
            }
        }

        /**
         * Progress 0 stamps the transfer start. Each value goes to widget clients, the map entry
         * as status 1, the capsule and the share-API client.
         */
        @Override
        public void onProgress(int progress) {
            if (progress == 0) {
                this.transferStartTime = System.currentTimeMillis();
            }

            MemoryMonitor.getInstance().markElneDorBusy();
            WidgetService.this.sendTransStatus(this.device, 1, progress);
            WidgetService.this.setDeviceStatus(this.device, 1, progress, false);
            // On the first progress that finds a linked-device capsule id of 0 or more, that
            // capsule is removed and not looked up again for this send.
            if (!this.isIosCapsuleRemoved && this.device != null && !TextUtils.isEmpty(this.device.getShareProtocol()) && "IOS".equals(this.device.getShareProtocol())) {
                int iosId = CapsuleManager.getInstance().getIosConnectedId("wid-onProgress");
                if (iosId >= 0) {
                    ElneDorLog.logWarn("WidgetService", "[IOSTag] onProgress: remove ios link capsule.");
                    CapsuleManager.getInstance().removeCapsuleById(iosId);
                    this.isIosCapsuleRemoved = true;
                }
            }

            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().setProgressValue(progress, true);
                CapsuleManager.getInstance().showCapsuleNotification(WidgetService.this.getApplicationContext(), CapsuleManager.CapsuleStatus.SENDER_SENDING, this.device, true);
            }

            if (WidgetService.this.shareApiActive) {
                ElneDorLog.detailLog("WidgetService", "onProgress, shareapi percent:" + progress);
                if (WidgetService.this.mShareApiSendCallback != null) {
                    if (WidgetService.this.mShareApiDeviceInfo != null) {
                        try {
                            WidgetService.this.mShareApiSendCallback.onProgress(WidgetService.this.mShareApiDeviceInfo, progress, new Bundle());
                        } catch (RemoteException e) {
                            ElneDorLog.logError("WidgetService", "onProgress, shareapi RemoteException:" + e.getLocalizedMessage());
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService", "onProgress, shareapi mHnShareDeviceInfo null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService", "onProgress, shareapi mHnShareSendCallback null");
                }
            }
        }

        /**
         * Speed goes to widget clients as status 9 with bytes per second as the value.
         */
        @Override
        public void onSpeed(int bytesPerSecond) {
            MemoryMonitor.getInstance().markElneDorBusy();
            WidgetService.this.sendTransStatus(this.device, 9, bytesPerSecond);
            if (WidgetService.this.shareApiActive) {
                ElneDorLog.detailLog("WidgetService", "onSpeed, shareapi bytesPerSecond:" + bytesPerSecond);
                if (WidgetService.this.mShareApiSendCallback != null) {
                    if (WidgetService.this.mShareApiDeviceInfo != null) {
                        try {
                            WidgetService.this.mShareApiSendCallback.onCompleted(WidgetService.this.mShareApiDeviceInfo, bytesPerSecond, new Bundle());
                        } catch (RemoteException e) {
                            ElneDorLog.logError("WidgetService", "onSpeed, shareapi RemoteException:" + e.getLocalizedMessage());
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService", "onSpeed, shareapi mHnShareDeviceInfo null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService", "onSpeed, shareapi mHnShareSendCallback null");
                }
            }
        }

        /**
         * Handles status codes for this send. 1011 is filtered by the existing rule. Then the
         * status goes to clients, vibration and the share-API client; per-code work runs; the
         * capsule is updated; codes listed below are reported as failures; and 1004 marks the
         * device ready.
         */
        @Override
        public void onStatus(int status) {
            if (this.device == null) {
                return;
            }
            // 1011 is only relevant while a send to this ready device is in progress
            if (status == 1011 && (!WidgetService.isSending || !WidgetService.this.isReadyMap.containsKey(this.device))) {
                return;
            }
            ElneDorLog.detailLog("WidgetService", "onStatus", status);
            // 1000 and 1021 go only to the one-touch proxy. Every other status reaches widget
            // clients as status 3 and marks the app busy.
            if (status != 1000 && status != 1021) {
                MemoryMonitor.getInstance().markElneDorBusy();
                WidgetService.this.sendTransStatus(this.device, 3, status);
            } else {
                TalroRelInterfaceProxy.getInstance().sendDeviceStatus(this.device, 3, status);
            }
            if (status == 1009 || status == 1008) {
                VibratorUtil.vibrateFail(WidgetService.this.getApplicationContext());
            } else if (status == 1005) {
                VibratorUtil.vibrateSuccessLight(WidgetService.this.getApplicationContext());
            }
            if (WidgetService.this.shareApiActive) {
                ElneDorLog.detailLog("WidgetService", "onStatus, shareapi status:" + status);
                if (WidgetService.this.mShareApiSendCallback != null) {
                    if (WidgetService.this.mShareApiDeviceInfo != null) {
                        try {
                            WidgetService.this.mShareApiSendCallback.onFailed(WidgetService.this.mShareApiDeviceInfo, status, new Bundle());
                        } catch (RemoteException e) {
                            ElneDorLog.logError("WidgetService", "onStatus, shareapi RemoteException :" + e.getLocalizedMessage());
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService", "onStatus, shareapi mHnShareDeviceInfo null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService", "onStatus, shareapi mHnShareSendCallback null");
                }
            }

            // 1000 stamps prepareTime and starts the linked-device tracking for the IOS protocol.
            // 1021 may show switch-channel tips. 1004 and 1005 store status 3 on the map entry.
            // The long case list is terminal.
            switch (status) {
                case 1000:
                    this.prepareTime = System.currentTimeMillis();
                    if (this.device != null && !TextUtils.isEmpty(this.device.getShareProtocol()) && "IOS".equals(this.device.getShareProtocol())) {
                        IosTransBigDataReporter.getInstance().setStartSendTimestamp(this.device.getSummary(), System.currentTimeMillis());
                        IosSendTracker.markSendStart();
                        CapsuleManager.getInstance().showCapsuleInfoWhenSendToIos(this.device, WidgetService.this.getApplicationContext());
                    }
                    break;
                case 1021: {
                    boolean shouldShowTips = BrandComUtils.getShouldShowSwitchChannelDialog(WidgetService.this.getApplicationContext());
                    // The tips appear only for device types 6 and 7, and only when the brand
                    // setting asks for them.
                    if (this.deviceType != 6 && this.deviceType != 7) {
                        ElneDorLog.logInfo("WidgetService", "isNeedShowSwitchChannelTips: not need show, devType = " + this.deviceType);
                    } else if (shouldShowTips) {
                        Settings.Global.putInt(WidgetService.this.getApplicationContext().getContentResolver(),
                                "share_window_mode", 1);
                        Intent intent = new Intent(WidgetService.this.getApplicationContext(),
                                SwitchChannelTipsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("OpType", 0);
                        WidgetService.this.getApplicationContext().startActivity(intent);
                    }
                    break;
                }
                case 1004:
                case 1005:
                    WidgetService.this.setDeviceStatus(this.device, 3, status, false);
                    break;
                case 1007:
                case 1008:
                case 1009:
                case 1011:
                case 1013:
                case 1014:
                case 1015:
                case 1016:
                case 1017:
                case 1018:
                case 1019:
                case 2008:
                    // The send has ended: release the device and report the result
                    WidgetService.isSending = false;
                    WidgetService.this.tryRemoveSwitchChannelTips(this.deviceType, status);
                    WidgetService.this.mAdapter.recoverPublishPrint();
                    this.stateRetrieve(this.device);
                    WidgetService.this.startTimes.remove(this.device);
                    WidgetService.this.isReadyMap.remove(this.device);
                    this.removeShareId(this.device);
                    WidgetService.this.mAdapter.removeSendDevice(this.device);
                    if (this.device != null && TextUtils.equals(this.device.getShareProtocol(), "MTA")) {
                        CrossBrandBigDataReporter.reportSendFileResult(this.device, this.sendBean, status, this.prepareTime, this.readyTime, this.transferStartTime);
                    }
                    if (this.device != null && TextUtils.equals(this.device.getShareProtocol(), "IOS")) {
                        CrossBrandBigDataReporter.reportIOSSendFileResult(this.device, this.sendBean, status);
                    }
                    if (this.deviceType == 6 || this.deviceType == 7) {
                        CrossBrandBigDataReporter.reportThirdPcSendResult(this.device, this.sendBean, status, this.prepareTime, this.readyTime, this.transferStartTime);
                    }
                    ShareTaskManager.getInstance().dispatchNextTask();
                    break;
                default:
                    break;
            }

            // Every status that passed the 1011 filter updates the capsule.
            CapsuleManager.getInstance().updateCapsuleByStatus(WidgetService.this.getApplicationContext(), status, this.device, true);

            // Failure report for a subset of the terminal codes, with categories by protocol and
            // type. The IOS protocol gives 101. Types 3, 254, 6, 7 and 9 give 0; 1 and 2 give 1; 4
            // gives 3, 5 gives 2 and 10 gives 10.
            if (status == 1013 || status == 1014 || status == 2008 || status == 1017 || status == 1018 || status == 1019) {
                if (this.device != null && TextUtils.equals(this.device.getShareProtocol(), "IOS")) {
                    DataReport.reportSendFail(status, 101, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                } else if (this.deviceType != 3 && this.deviceType != 254 && this.deviceType != 6 && this.deviceType != 7 && this.deviceType != 9) {
                    if (this.deviceType != 2 && this.deviceType != 1) {
                        if (this.deviceType == 4) {
                            DataReport.reportSendFail(status, 3, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                        } else if (this.deviceType == 5) {
                            DataReport.reportSendFail(status, 2, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                        } else if (this.deviceType == 10) {
                            DataReport.reportSendFail(status, 10, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                        } else {
                            ElneDorLog.detailLog("WidgetService", "fail DeviceType: ", this.deviceType);
                        }
                    } else {
                        DataReport.reportSendFail(status, 1, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                    }
                } else {
                    DataReport.reportSendFail(status, 0, this.sendBean.getSendType(), this.sendBean.getTotalNum(), this.sendBean.getTotalSize());
                }
            }

            // Ready. The prepare-to-ready time is reported only when 1000 came first, and
            // isReadyMap then lets status 1011 through for this device.
            if (status == 1004) {
                if (this.prepareTime > 0L) {
                    this.readyTime = System.currentTimeMillis();
                    this.reportSendTime(this.readyTime);
                }
                WidgetService.this.isReadyMap.put(this.device, Boolean.TRUE);
            }
        }

        /**
         * Send success. The capsule and clients hear of it, device state is released with the
         * delayed Wi-Fi close, and the share resource is freed. The result is reported while a
         * start time exists, followed by the same bookkeeping and next-task dispatch as onError,
         * and the share-API client gets onFilesReady with the names.
         */
        @Override
        public void onSuccess(String[] names) {
            if (CapsuleManager.isCapsuleSupported()) {
                CapsuleManager.getInstance().showSendSuccessCapsule(WidgetService.this.getApplicationContext(), this.device, true);
            }
            WidgetService.this.sendTransStatus(this.device, 2, 0);
            ElneDorLog.detailLog("WidgetService", "sender onSuccess");
            this.releaseDeviceState(this.device);
            VibratorUtil.vibrateSuccessMedium(WidgetService.this.getApplicationContext());
            HnSyncUtil.releaseShareResource();
            if (WidgetService.this.startTimes.get(this.device) != null) {
                if (this.device != null && TextUtils.equals(this.device.getShareProtocol(), "MTA")) {
                    CrossBrandBigDataReporter.reportSendFileResult(this.device, this.sendBean, 0, this.prepareTime, this.readyTime, this.transferStartTime);
                } else if (this.device != null && TextUtils.equals(this.device.getShareProtocol(), "IOS")) {
                    CrossBrandBigDataReporter.reportIOSSendFileResult(this.device, this.sendBean, 0);
                } else if (this.deviceType != 6 && this.deviceType != 7) {
                    if (this.deviceType != 3 && this.deviceType != 254 && this.deviceType != 9) {
                        if (this.deviceType != 2 && this.deviceType != 1) {
                            if (this.deviceType == 4) {
                                this.reportSendResult(3);
                            } else if (this.deviceType == 5) {
                                this.reportSendResult(2);
                            } else if (this.deviceType == 10) {
                                this.reportSendResult(10);
                            } else {
                                ElneDorLog.detailLog("WidgetService", "DeviceType: ", this.deviceType);
                            }
                        } else {
                            this.reportSendResult(1);
                        }
                    } else {
                        this.reportSendResult(0);
                    }
                } else {
                    CrossBrandBigDataReporter.reportThirdPcSendResult(this.device, this.sendBean, 0, this.prepareTime, this.readyTime, this.transferStartTime);
                    this.reportSendResult(0);
                }
            }

            WidgetService.this.startTimes.remove(this.device);
            WidgetService.this.isReadyMap.remove(this.device);
            this.removeShareId(this.device);
            WidgetService.isSending = false;
            WidgetService.this.tryRemoveSwitchChannelTips(this.deviceType, 0);
            WidgetService.this.mAdapter.recoverPublishPrint();
            WidgetService.this.mAdapter.removeSendDevice(this.device);
            ShareTaskManager.getInstance().dispatchNextTask();
            if (WidgetService.this.shareApiActive) {
                ElneDorLog.detailLog("WidgetService", "onSuccess, shareapi");
                if (WidgetService.this.mShareApiSendCallback != null) {
                    if (WidgetService.this.mShareApiDeviceInfo != null) {
                        try {
                            WidgetService.this.mShareApiSendCallback.onFilesReady(WidgetService.this.mShareApiDeviceInfo, names, new Bundle());
                        } catch (RemoteException e) {
                            ElneDorLog.logError("WidgetService", "onSuccess, shareapi RemoteException :" + e.getLocalizedMessage());
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService", "onSuccess, shareapi mHnShareDeviceInfo null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService", "onSuccess, shareapi mHnShareSendCallback null");
                }
            }
        }

        /**
         * Fills the bean's total size only when it is still 0. Then it reports the length to the
         * capsule and clients as status 5 to 8, the status code carrying the scale.
         */
        @Override
        public void onTotalFileLength(long length) {
            if (this.sendBean.getTotalSize() == 0L) {
                this.sendBean.setTotalSize(length);
            }

            MemoryMonitor.getInstance().markElneDorBusy();
            // Scale the length down by 1024 until it fits an int; the unit code grows with each step
            int unit = 5;
            while (length > 2147483647L) {
                length /= 1024L;
                if (++unit > 8) {
                    ElneDorLog.logError("WidgetService", "file bytes exceed integer maximum");
                    return;
                }
            }

            // For example, 5,000,000,000 bytes exceeds 2,147,483,647, so one division gives
            // 4,882,812 with unit 6. A length that would need a fourth division returns without
            // reporting.
            CapsuleManager.getInstance().setSendTotalSize(this.device, length, unit);
            WidgetService.this.sendTransStatus(this.device, unit, (int) length);
        }

        @Override
        public void onImportStarted() {
        }

        @Override
        public void onImportProgress(int progress) {
        }
    }

    /**
     * Share-API binder. Discovery calls forward to WidgetBinder, and send targets only devices in
     * shareApiDeviceCache. Its callbacks are stored on the service and read by the found, lost,
     * progress and result paths.
     */
    private class ShareApiBinder extends WidgetServiceBinder.WidgetServiceBinderStub {

        /**
         * Stores the discovery callback, then starts discovery through WidgetBinder and returns 0.
         * It returns -1 for a null callback, or when mBinder is no longer a WidgetBinder, though
         * the callback is already stored in that case.
         */
        @Override
        public int registerCallback(DiscoveryCallback shareApiCallback, Bundle bundle) {
            if (shareApiCallback == null) {
                ElneDorLog.logError("WidgetService", "StartDiscovery, shareapi cb null");
                return -1;
            }
            WidgetService.this.mShareApiDiscoveryCallback = shareApiCallback;
            ElneDorLog.logInfo("WidgetService", "startDiscovery, shareapi");
            if (WidgetService.this.mBinder instanceof WidgetBinder) {
                ((WidgetBinder) WidgetService.this.mBinder).startDiscovery();
                return 0;
            }
            ElneDorLog.logWarn("WidgetService", "startDiscovery, shareapi mBinder exception");
            return -1;
        }

        /**
         * Stops discovery through WidgetBinder.stopDiscovery, which does nothing while a UI client
         * count above 0 is set. It returns 0 whenever mBinder is a WidgetBinder.
         */
        @Override
        public int queryStatus(Bundle bundle) {
            ElneDorLog.logInfo("WidgetService", "stopDiscovery, shareapi");
            if (WidgetService.this.mBinder instanceof WidgetBinder) {
                ((WidgetBinder) WidgetService.this.mBinder).stopDiscovery();
                return 0;
            }
            ElneDorLog.logWarn("WidgetService", "stopDiscovery, shareapi mBinder exception");
            return -1;
        }

        /**
         * Stores the callback and target, then sends to the cached device like a UI client, with
         * the capsule forced visible. It returns -1 only for a null callback or a non-WidgetBinder
         * mBinder, and 0 otherwise, even when the device is not cached.
         */
        @Override
        public int send(ShareDeviceInfo shareDeviceInfo, SendInfo sendInfo,
                share.api.SendCallback sendCallback, Bundle bundle) {
            if (sendCallback == null) {
                ElneDorLog.logError("WidgetService", "send, shareapi cb null");
                return -1;
            }
            synchronized (WidgetService.this.shareApiLock) {
                WidgetService.this.mShareApiSendCallback = sendCallback;
                WidgetService.this.mShareApiDeviceInfo = shareDeviceInfo;
                ElneDorLog.detailLog("WidgetService", "send, shareapi device: " + shareDeviceInfo.getDeviceId());
                if (WidgetService.this.shareApiDeviceCache.containsKey(shareDeviceInfo.getDeviceId())) {
                    NearByDeviceEx nearByDeviceEx = (NearByDeviceEx) WidgetService.this.shareApiDeviceCache.get(shareDeviceInfo.getDeviceId());
                    ElneDorLog.detailLog("WidgetService", "send, shareapi devEx: " + nearByDeviceEx);
                    if (nearByDeviceEx != null) {
                        // Builds a plain send of sendType -1, which skips the gallery URI check
                        // and share-id recording. The count is the URI count, or 1 when there is
                        // no list.
                        SendBean sendBean = new SendBean(sendInfo.getUriList(), sendInfo.getText(), -1, 0L,
                                sendInfo.getUriList() == null ? 1L : sendInfo.getUriList().size());
                        if (WidgetService.this.mBinder instanceof WidgetBinder) {
                            CapsuleManager.getInstance().setForceShowCapsule(true);
                            ((WidgetBinder) WidgetService.this.mBinder).prepareSend(nearByDeviceEx);
                            ((WidgetBinder) WidgetService.this.mBinder).send(nearByDeviceEx, sendBean);
                        } else {
                            ElneDorLog.logWarn("WidgetService", "send, shareapi mBinder exception");
                            return -1;
                        }
                    } else {
                        ElneDorLog.logWarn("WidgetService", "send, shareapi devExs null");
                    }
                } else {
                    ElneDorLog.logWarn("WidgetService", "send, shareapi device not in mHnShareDeviceCache");
                }
                return 0;
            }
        }
    }

    /**
     * The one-touch client binder. Callbacks go to TalroRelInterfaceProxy, and at most one
     * send is held back until the DTCP service is bound.
     */
    private class OneTouchBinder extends OneTouchWidgetService.OneTouchWidgetServiceStub {
        /**
         * At most one held send. A second updateWidget before the adapter's service binds replaces
         * the first.
         */
        private NearByDeviceEx mPendingDevEx;
        private SendBean mPendingSendBean;

        OneTouchBinder() {
        }

        /**
         * The proxy holds a single callback, so the latest registration wins. Unregistering clears
         * it whichever callback is passed.
         */
        @Override
        public void registerCallback(OneTouchWidgetCallback cb) throws RemoteException {
            ElneDorLog.logInfo("WidgetService", "registerWidgetCallback");
            TalroRelInterfaceProxy.getInstance().setShareService(cb);
        }

        @Override
        public void unregisterCallback(OneTouchWidgetCallback cb) throws RemoteException {
            TalroRelInterfaceProxy.getInstance().setShareService(null);
        }

        /**
         * Reports busy rather than anything about the package: true while the adapter's LAN is
         * busy or a file-circulation transfer is running. Without an adapter, only the transfer
         * check counts.
         */
        @Override
        public boolean hasWidgetForPackage(String packageName) throws RemoteException {
            boolean isBusy = false;
            if (WidgetService.this.mAdapter != null) {
                isBusy = WidgetService.this.mAdapter.isLanBusy();
            }
            if (!isBusy) {
                isBusy = FileCirculationManager.getInstance().isFileTransferring();
            }
            return isBusy;
        }

        /**
         * Builds a target from the bundle and sends it, or holds it until the adapter's service
         * binds. The display name comes from SuperDeviceManager by summary, else from the linked
         * device when summaries match. An id containing "IOS" in any case, or a certain device
         * with an empty id, gets a fixed name; otherwise the bundle's name stands.
         */
        @Override
        public void updateWidget(Bundle devBundle, List<Uri> uris, String strText, Bundle otBundle) throws RemoteException {
            if (devBundle == null) {
                ElneDorLog.logError("WidgetService", "otSend, devBundle null!");
                return;
            }
            String potentialDevId = devBundle.getString("DeviceId", "");
            String potentialSum = devBundle.getString("Summary", "");
            NearbyDevice device = SuperDeviceManager.getInstance().getNearbyDeviceBySummary(potentialSum);
            NearbyDevice connectedIosDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
            if (device != null) {
                devBundle.putString("DeviceName", device.getBtName());
            } else if (connectedIosDevice != null && potentialSum.equals(connectedIosDevice.getSummary())
                    && !TextUtils.isEmpty(connectedIosDevice.getBtName())) {
                devBundle.putString("DeviceName", connectedIosDevice.getBtName());
            } else if (potentialDevId.toUpperCase().contains("IOS")) {
                devBundle.putString("DeviceName", "iPhone");
                ElneDorLog.detailLog("WidgetService", "send, set BtName iPhone");
            } else if (!devBundle.getBoolean("IsCertain")) {
                ElneDorLog.detailLog("WidgetService", "send, set BtName "
                        + devBundle.getString("DeviceName"));
            } else if (TextUtils.isEmpty(potentialDevId)) {
                devBundle.putString("DeviceName", "Honor");
            } else {
                ElneDorLog.logInfo("WidgetService", "send, set BtName null");
            }
            NearbyDevice nearbyDevice = new NearbyDevice(devBundle);
            NearByDeviceEx entry = new NearByDeviceEx(
                    WidgetService.this.mAdapter.getDeviceKey(nearbyDevice), nearbyDevice);
            entry.setOneTouchInfo(otBundle);
            ElneDorLog.detailLog("WidgetService", "send, device: " + entry
                    + ", isDtcpReady= " + WidgetService.this.mAdapter.isDtcpServiceBound());
            SendBean sendBean = buildSendBean(uris, strText, otBundle);
            if (WidgetService.this.mAdapter.isDtcpServiceBound()) {
                send(entry, sendBean);
                return;
            }
            this.mPendingDevEx = entry;
            this.mPendingSendBean = sendBean;
            // onNearbyReady calls sendPending to release the held send.
            WidgetService.this.mAdapter.prepare();
        }

        @Override
        public void removeWidget(String packageName) throws RemoteException {
        }

        /**
         * Switches the adapter's one-touch receive mode, or forwards the bundle's sessionId to
         * PreviewSessionManager as cancelled, accepted or declined.
         */
        @Override
        public void applyConfig(Bundle config) throws RemoteException {
            String msgType = config.getString("msgType", "");
            ElneDorLog.logInfo("WidgetService", "msgType:" + msgType);
            switch (msgType) {
                case MSG_TYPE_REGISTER_RECEIVER:
                    WidgetService.this.mAdapter.setOneTouchMode(true);
                    return;
                case MSG_TYPE_UNREGISTER_RECEIVER:
                    WidgetService.this.mAdapter.setOneTouchMode(false);
                    return;
                case MSG_TYPE_CANCEL_RECEIVE:
                    String cancelId = config.getString("sessionId");
                    PreviewSessionManager.getInstance(WidgetService.this.getApplicationContext()).notifyCancelled(cancelId);
                    return;
                case MSG_TYPE_CONFIRM_RECEIVE:
                    String confirmId = config.getString("sessionId");
                    PreviewSessionManager.getInstance(WidgetService.this.getApplicationContext()).notifyAccepted(confirmId);
                    return;
                case MSG_TYPE_REJECT_RECEIVE:
                    String rejectId = config.getString("sessionId");
                    PreviewSessionManager.getInstance(WidgetService.this.getApplicationContext()).notifyDeclined(rejectId);
                    return;
                default:
                    return;
            }
        }

        /**
         * Hands the thumbnail bytes to the adapter and returns its result.
         */
        @Override
        public boolean setThumbnail(byte[] thumbnail) throws RemoteException {
            ElneDorLog.logInfo("WidgetService", "set thumbnail");
            return WidgetService.this.mAdapter.setThumbnail(thumbnail);
        }

        /**
         * Builds the send from one-touch extras. sendType comes from an explicit "sendType", else
         * 2 for an album share using the album keys, else 1 when a selected-items URI exists, else
         * -1. The count is the URI count (1 without URIs) unless KEY_SELECTED_COUNT holds an
         * Integer or Long.
         */
        private SendBean buildSendBean(List<Uri> uris, String strText, Bundle info) {
            long selectedSize = 0;
            int sendType = -1;
            String mediaSetPath = "";
            String selectUri = "";
            long totalSize = uris == null ? 1 : uris.size();
            String itemsCountUri = "";
            String itemsUri = "";
            boolean isOriginFile = false;
            if (info != null) {
                selectUri = info.getString(WidgetService.KEY_SELECTED_ITEMS_URI, "");
                mediaSetPath = info.getString(WidgetService.KEY_MEDIA_SET_PATH, "");
                if (info.containsKey("sendType")) {
                    sendType = info.getInt("sendType", -1);
                } else if (info.getBoolean(WidgetService.KEY_IS_ALBUM_SHARE, false)) {
                    sendType = 2;
                    selectUri = info.getString(WidgetService.KEY_SELECTED_ALBUMS_URI, "");
                    mediaSetPath = info.getString(WidgetService.KEY_ALBUM_SHARE_KEY, "");
                } else if (!TextUtils.isEmpty(selectUri)) {
                    sendType = 1;
                }
                itemsCountUri = info.getString(WidgetService.KEY_ALBUM_ITEMS_COUNT_URI, "");
                itemsUri = info.getString(WidgetService.KEY_ALBUM_ITEMS_URI, "");
                Object totalCount = info.get("KEY_SELECTED_COUNT");
                if (totalCount instanceof Integer) {
                    totalSize = ((Integer) totalCount).intValue();
                } else if (totalCount instanceof Long) {
                    totalSize = ((Long) totalCount).longValue();
                }
                isOriginFile = info.getBoolean("fromThirdShare", false);
                selectedSize = info.getLong("KEY_SELECTED_SIZE", 0L);
            }
            SendBean sendBean = new SendBean(uris, strText, sendType, selectedSize, totalSize);
            sendBean.setAlbumCountUri(itemsCountUri);
            sendBean.setAlbumItemsUri(itemsUri);
            sendBean.setSelectedQueryId(mediaSetPath);
            sendBean.setSelectedQueryUri(selectUri);
            sendBean.setFromThirdShare(isOriginFile);
            return sendBean;
        }

        /**
         * Sends the held target once and clears it; a half-filled pair is ignored.
         */
        private void sendPending() {
            if (this.mPendingDevEx == null || this.mPendingSendBean == null) {
                return;
            }
            send(this.mPendingDevEx, this.mPendingSendBean);
            this.mPendingDevEx = null;
            this.mPendingSendBean = null;
        }

        /**
         * Goes through WidgetBinder like a UI send. prepareSend records status 0, and send runs
         * the full checks and Wi-Fi path. After onDestroy, when mBinder is null, nothing happens.
         */
        private void send(NearByDeviceEx deviceEx, SendBean sendBean) {
            if (WidgetService.this.mBinder instanceof WidgetBinder) {
                ((WidgetBinder) WidgetService.this.mBinder).prepareSend(deviceEx);
                ((WidgetBinder) WidgetService.this.mBinder).send(deviceEx, sendBean);
            }
        }
    }

    /**
     * Posted by scheduleWifiClose. It clears the scheduled flag, then acts on wifiCloseState as it
     * reads at run time: 1 turns Wi-Fi mode to 0 and disables SendFilesSizeUtil, 2 only turns mode
     * to 0.
     */
    private class CloseWifiRunnable implements Runnable {
        @Override
        public void run() {
            WidgetService widgetService = WidgetService.this;
            widgetService.isWifiCloseScheduled = false;
            if (widgetService.wifiCloseState == 1) {
                WifiManagerEx.setWifiMode(WidgetService.this.getApplicationContext(), 0);
                ElneDorLog.detailLog("WidgetService", "set wifi mode 0 in StateRetrieve in delayRunnable");
                if (SendFilesSizeUtil.getInstance(WidgetService.this.getApplicationContext()).isEnabled()) {
                    SendFilesSizeUtil.getInstance(WidgetService.this.getApplicationContext()).setEnabled(false);
                    DataReport.reportDeviceStatus(1, 0);
                }
            }
            if (WidgetService.this.wifiCloseState == 2) {
                WifiManagerEx.setWifiMode(WidgetService.this.getApplicationContext(), 0);
                ElneDorLog.logInfo("WidgetService", "send end,setwifimode 0 in delayRunnable");
            }
        }
    }

    /**
     * Events for sendHotSpotCallback, each needing a certain args[0]. CONNECT_FAILURE,
     * HOTSPOT_START_FAIL and DISCONNECT take an Integer; CONNECT_SUCCESS takes a NearbyDevice;
     * STA_CONNECTED and BLE_CONNECTED take a String; HOTSPOT_STARTED takes any object, sent as
     * JSON; DTCP_SERVICE_STATUS takes a Boolean; HOTSPOT_STOPPED takes none.
     */
    public enum CallbackEvent {
        HOTSPOT_STARTED,
        HOTSPOT_START_FAIL,
        HOTSPOT_STOPPED,
        BLE_CONNECTED,
        STA_CONNECTED,
        CONNECT_SUCCESS,
        CONNECT_FAILURE,
        DISCONNECT,
        DTCP_SERVICE_STATUS
    }
}
