/*
 * Wraps a nearby-transfer DTCP service and a separate print manager service behind one
 * process-wide instance. That instance publishes this device, registers for incoming transfers,
 * authenticates peers, sends files or text, and discovers printers. Construction binds the DTCP
 * service; the connection callback then obtains a NearbyAdapter and registers the auth and init
 * listeners. From then on, service callbacks for publishing, devices coming online, printers and
 * init readiness fan out to every registered ShareListener. State is shared by caller threads, a
 * handler thread for auth timeouts, publish retries and async discoverable changes, and a
 * one-thread executor that unregisters the receive listener.
 */
package com.hihonor.android.elnedor.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.print.PrinterId;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.hihonor.android.elnedor.service.SwitcherService;
import com.hihonor.android.elnedor.service.WidgetService;
import com.hihonor.android.elnedor.ui.SwitchChannelTipsActivity;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.nearbysdk.AuthListener;
import com.hihonor.nearbysdk.ConnectInfo;
import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.IDTCPSender;
import com.hihonor.nearbysdk.DTCP.IDTCPService;
import com.hihonor.nearbysdk.IInitReadyListener;
import com.hihonor.nearbysdk.ILinkReceiver;
import com.hihonor.nearbysdk.IPublishListener;
import com.hihonor.nearbysdk.NearbyAdapter;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.nearbysdk.NearbySendBean;
import com.hihonor.print.Common;
import com.hihonor.print.HwPrintJob;
import com.hihonor.print.HwPrintJobAdapter;
import com.hihonor.print.HwPrinterInfo;
import com.hihonor.print.IHwPrintDiscoveryCallback;
import com.hihonor.print.IHwPrintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.brand.BrandConstantUtils;
import app.capability.LinkWithIosUtil;
import app.capsule.CapsuleManager;
import jaldatix.JaldaTixGetter;
import app.link.DtcpLinkListener;
import app.link.LinkEvent;
import app.link.LinkWithIosDeviceManager;
import app.link.LinkWithIosManager;
import receiver.ReceiverCallback;
import receive.ReceiverListener;
import app.share.settings.SuperDeviceManager;
import share.task.ShareTaskManager;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.CrossBrandBigDataReporter;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.IosShareUtils;
import app.elnedor.utils.IosTransBigDataReporter;
import app.elnedor.utils.ShareUiUtils;
import app.elnedor.utils.ThreadPoolUtil;

/**
 * The adapter of share
 */
public final class ShareAdapter {
    /**
     * Read and cleared by tryToRegisterReceiver: while true, opening discovery saves the
     * discoverable state and reports the switch as on even when registerReceiver returns false.
     */
    public static boolean isHnSyncOpening;

    /**
     * Milliseconds startAuth waits before AuthTimeoutTask reports false to the latest auth
     * listener; an auth result arriving first cancels the timer through clearAuthTimer.
     */
    private static final int AUTH_TIME_OUT = 8000;

    /**
     * Delay before PublishRetryTask publishes once more, scheduled on authHandler only when
     * publish got RECEIVE_RESULT_ERROR_REG_FAILED from the DTCP service.
     */
    private static final long PUBLISH_RETRY_TIME = 5000;

    /**
     * Send timeout passed to the DTCP service for devices of type 3 in sendFile; every other file
     * send and every text send uses NORMAL_SEND_TIME_OUT instead.
     */
    private static final int SEND_TIME_OUT = 20000;

    private static final int NORMAL_SEND_TIME_OUT = 12000;

    /**
     * Action and package of the DTCP service intent; setting the package makes the intent
     * explicit, which bindService requires for service intents on current Android releases.
     */
    private static final String NEARBY_SERVICE_NAME = "com.hihonor.nearby.DTCP.DTCPService";

    private static final String NEARBY_NAME = "com.hihonor.nearby";

    /**
     * Status value in PublishListener.onStatusChanged that triggers a delayed republish.
     */
    private static final int STATUS_CHANGE_PUBLISH_ERROR = 1002;

    /**
     * Checked as republishCount <= REPUBLISH_MAX_COUNT before the increment, so counts 0, 1, 2 and
     * 3 all pass and up to four republishes can follow publish errors.
     */
    private static final int REPUBLISH_MAX_COUNT = 3;

    /**
     * Pause in milliseconds before onStatusChanged republishes; it is spent in Thread.sleep on the
     * thread delivering that callback.
     */
    private static final int AUTH_PRE_TIME = 500;

    /**
     * Pause in milliseconds before the second attempt that registerReceiver and
     * registerLinkListener make after RECEIVE_RESULT_ERROR_REG_FAILED; in registerReceiver the
     * sleep happens while the static lock is held.
     */
    private static final int AUTH_SLEEP_TIME = 200;

    /**
     * DTCP result codes: busy makes publish and registerLinkListener withdraw the earlier
     * registration and try once more, while a registration failure leads to a delayed or slept
     * retry.
     */
    private static final int RECEIVE_RESULT_ERROR_BUSY = -6;

    private static final int RECEIVE_RESULT_ERROR_REG_FAILED = -7;

    /**
     * Protocol tags: both can go as params of the ext-share commands in sendCommCommand, and the
     * IOS tag is compared with a device's share protocol to choose the iOS send path.
     */
    private static final String SHARE_CALL_MTA = "MTA";

    private static final String SHARE_CALL_IOS = "IOS";

    /**
     * Meta-data key and value read from the system server package on every setDiscoverableWithMode
     * call; only the value support suppresses the setAllowDiscoverd command.
     */
    private static final String SUPPORT_NEARBY_PULL_KEY = "support_nearby_pull";

    private static final String SUPPORT_NEARBY_PULL_VALUE = "support";

    /**
     * Method name and provider authority passed to ContentResolver.call in
     * setNearbyExtraDeviceInfo each time the NearbyAdapter arrives.
     */
    private static final String NEARBY_EXTRA_DEVICE_INFO = "hdr_nearby_extra_device_info";

    private static final String NEARBY_EXTRA_DEVICE_INFO_PROVIDER =
            "com.hihonor.mediaprocessor.hdr.HdrDeviceInformationProvider";

    /**
     * Message code handled by nearbyPullHandler, which unregisters the receive listener;
     * scheduleUnregisterReceiver and cancelPendingUnregister remove queued messages with this
     * code.
     */
    private static final int NEARBY_PULL_MSG_WHAT = 1000;

    /**
     * Read once when the class loads, defaulting to msm when the property is absent; the
     * constructor compares it with holi.
     */
    final static private String boardPlatform = SystemPropertiesEx.get("ro.board.platform", "msm");

    /**
     * Static monitor serializing binding, unbinding, discoverable changes, publish toggling, send,
     * cancelSend and printer map updates; Java monitors are reentrant, so nested methods can take
     * it again. DtcpServiceConnection declares its own field with this name, so inside that class
     * lock refers to the other object.
     */
    private static final Object lock = new Object();

    /**
     * Set by getOrCreateInstance and set back to null by unbindDtcpService, so the next
     * getOrCreateInstance after teardown builds a fresh adapter.
     */
    private static ShareAdapter instance;

    /**
     * Printers reported since the current publish round started, keyed by id. It is cleared
     * whenever publishing starts, so the first sighting of each printer can be timed. sendFile
     * reads it to announce every known printer as removed before a send to a PC.
     */
    private static ArrayMap<PrinterId, HwPrinterInfo> printerInfoMap = new ArrayMap<>();

    /**
     * lastPublishTime and isPublishing are set when publishing starts; a printer added while
     * isPublishing is true and not yet in printerInfoMap has the milliseconds elapsed since
     * lastPublishTime reported.
     */
    private static long lastPublishTime;

    private static boolean isPublishing;

    /**
     * Static, so each new instance replaces it; notifyListeners hands it a fresh snapshot of the
     * listener list whenever listeners change, and registerLinkListener registers it at the DTCP
     * service.
     */
    private static DtcpLinkListener linkListener;

    /**
     * Guards against a second bind: bindDtcpService sets it before calling bindService and resets
     * it when binding fails; the connection callbacks and unbindDtcpService also reset it.
     */
    private boolean isBoundNearby;

    private final Context context;

    private final DtcpServiceConnection dtcpConnection;

    private final ReceiverListener receiverManager;

    private final ReceiverCallback receiverListener;

    /**
     * Background thread and handler running the auth timeout, publish retry, async discoverable
     * changes and the switch-channel tips task; the thread is quit in unbindDtcpService, after
     * which posts to authHandler no longer run.
     */
    private final HandlerThread handlerThread;

    private final Handler authHandler;

    /**
     * Maps each started authentication id to its listener; onAuthResult removes the entry after
     * calling back, AuthTimeoutTask removes the latest id, and a DTCP disconnect clears it.
     */
    private final Map<Long, BoolResultListener> authMap = new HashMap<>();

    private final Runnable authTimeoutTask = new AuthTimeoutTask();

    private final Runnable publishRetryTask = new PublishRetryTask();

    private final Runnable switchChannelTipsTask = new SwitchChannelTipsTask();

    private final IPublishListener publishListener = new PublishListener();

    private final IInitReadyListener initReadyListener = new InitReadyListener();

    private final List<ShareAdapter.ShareListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Forwards every authentication result from the NearbyAdapter to onAuthResult; registered in
     * registerAuth.
     */
    private final AuthListener authListener = (authId, result, bytes, device)
            -> onAuthResult(authId, result, bytes, device);

    /**
     * While false, registerReceiver sends setExtShareProtoListener and unRegisterReceiverNow sends
     * delExtShareProtoListener; both read it through isListeningState, which locks on this
     * instance like setListening.
     */
    private boolean isListening = false;

    /**
     * Track the receive listener at the DTCP service itself: registerReceiver skips the binder
     * call when isReceiverRegistered2 is true, unRegisterReceiverNow unregisters only when
     * registered and not yet unregistered, and resetStatus clears both.
     */
    private boolean isReceiverRegistered2 = false;

    private boolean isReceiverUnregistered = false;

    private IHwPrintManager printManager;

    /**
     * Print discovery callback: op 0 adds a printer, op 1 removes it, any other op is only logged.
     * Nothing happens while no listener is registered, so printerInfoMap is then not updated
     * either.
     */
    private IHwPrintDiscoveryCallback printDiscoveryCallback = new IHwPrintDiscoveryCallback.Stub() {
        @Override
        public void onPrinterStatusChange(int op, HwPrinterInfo printerInfo) {
            if (printerInfo == null || listeners.isEmpty()) {
                return;
            }
            ElneDorLog.detailLog("ShareAdapter", "onPrinterStatusChange, status = ", op,
                    ", info = ", printerInfo.toString());
            // Map updates hold the static lock, so they do not interleave with setPublishEnabled
            // clearing the map.
            synchronized (ShareAdapter.lock) {
                if (op == 0) {
                    for (ShareListener listener : listeners) {
                        listener.onPrinterAdded(printerInfo);
                    }
                    // Timing goes out only for the first sighting of a printer in the current
                    // round; a printer already in the map, or one found while not publishing, is
                    // just stored.
                    if (!printerInfoMap.containsKey(printerInfo.getId()) && isPublishing) {
                        long elapsedTime = System.currentTimeMillis() - lastPublishTime;
                        DataReport.reportPrinterFoundTime(98, elapsedTime);
                    }
                    printerInfoMap.put(printerInfo.getId(), printerInfo);
                } else if (op == 1) {
                    for (ShareListener listener : listeners) {
                        listener.onPrinterRemoved(printerInfo);
                    }
                } else {
                    ElneDorLog.logWarn("ShareAdapter", "status unHandle");
                }
            }
        }
    };

    /**
     * Registration state as callers see it. unRegisterReceiverAsync clears it at once, and
     * unRegisterReceiverNow later bails out if it has become true again, so a registerReceiver
     * that runs between the two wins over the queued unregister.
     */
    private volatile boolean isReceiverRegistered = false;

    private NearbyAdapter nearbyAdapter;

    private IDTCPService dtcpService;

    /**
     * Only the most recent authentication is tracked here; AuthTimeoutTask uses these two fields,
     * so when authentications overlap the timeout reports to and removes only the latest one.
     */
    private long authId = 0;

    private BoolResultListener authCallback;

    /**
     * Time of the last successful publish, or -1 when there is none to report; unPublish reports
     * the discovery duration from it and sets it back to -1.
     */
    private long publishStartTime = -1;

    private int republishCount = 0;

    /**
     * One thread, so queued unRegisterReceiverNow calls run one after another in submission order;
     * shut down by unbindDtcpService, after which unRegisterReceiverAsync only clears the flag.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Set by setOneTouchMode; while true, turning discovery off keeps the receive listener
     * registered.
     */
    private boolean isOneTouch = false;

    /**
     * Last value read from the system server meta-data; when the lookup throws
     * NameNotFoundException the previous value stays, and the initial null counts as not
     * supported.
     */
    private String supportNearbyPull;

    private boolean isHoliPlatform = false;

    /**
     * Obtained lazily in publish; unPublish removes the device listener only once it has been
     * obtained.
     */
    private SuperDeviceManager nearbyHelper;

    /**
     * On connect, stores the print manager and starts discovery only while isPrintDiscovering is
     * true, so a bind started by publishPrint resumes discovery when it completes; on disconnect
     * the manager is dropped and publishPrint binds again next time.
     */
    private ServiceConnection printServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            printManager = IHwPrintManager.Stub.asInterface(service);
            ElneDorLog.debugLog("ShareAdapter", "onPrintServiceConnected");
            if (printManager == null) {
                ElneDorLog.logError("ShareAdapter", "onServiceConnected, mPrintBinder is null");
                return;
            }
            if (isPrintDiscovering.get()) {
                try {
                    printManager.startDiscovery(printDiscoveryCallback);
                } catch (RemoteException e) {
                    ElneDorLog.logError("ShareAdapter", "startDiscovery print" + e.getLocalizedMessage());
                } catch (Exception e) {
                    ElneDorLog.logError("ShareAdapter", "startDiscovery print Exception");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name == null) {
                ElneDorLog.logError("ShareAdapter", "onServiceDisconnected , name is null");
            } else {
                ElneDorLog.debugLog("ShareAdapter", "onPrintServiceDisconnected ", name.getPackageName(),
                        name.getClassName());
            }
            printManager = null;
        }
    };

    /**
     * Active senders keyed by device summary, used by cancelSend; a second send to the same device
     * replaces the earlier sender. ConcurrentHashMap rejects null keys, so a device whose summary
     * is null makes put, get and remove throw NullPointerException.
     */
    private final ConcurrentHashMap<String, IDTCPSender> dtcpSenders = new ConcurrentHashMap<>();

    /**
     * Devices in an ongoing send or receive, keyed by summary and kept by the add and remove
     * methods below; checkAndDisconnectIos spares a connected iOS device found in either map, and
     * hasDevices reports whether either is non-empty.
     */
    private final ConcurrentHashMap<String, NearbyDevice> sendDevices = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<String, NearbyDevice> receiveDevices = new ConcurrentHashMap<>();

    /**
     * Forwards devices going online or offline from SuperDeviceManager to every listener, logging
     * masked name and id per listener; added in publish and removed in unPublish.
     */
    private SuperDeviceManager.DeviceListener deviceListener =
            new SuperDeviceManager.DeviceListener() {
                @Override
                public void onDeviceRemoved(NearByDeviceEx device) {
                    if (device == null) {
                        ElneDorLog.logWarn("ShareAdapter",
                                "[MagicRingTag] Publish onDeviceOffline: device is null.");
                        return;
                    }
                    for (ShareListener listener : listeners) {
                        ElneDorLog.logInfo("ShareAdapter", "[MagicRingTag] Publish onDeviceOffline: "
                                + CommTransUtils.maskName(device.getDeviceName()) + ", DeviceId: "
                                + CommTransUtils.maskNodeId(device.getDeviceId()));
                        listener.onDeviceOffline(device);
                    }
                }

                @Override
                public void onDeviceAdded(NearByDeviceEx device) {
                    if (device == null) {
                        ElneDorLog.logWarn("ShareAdapter",
                                "[MagicRingTag] Publish onDeviceOnline: device is null.");
                        return;
                    }
                    for (ShareListener listener : listeners) {
                        ElneDorLog.logInfo("ShareAdapter", "[MagicRingTag] Publish onDeviceOnline: "
                                + CommTransUtils.maskName(device.getDeviceName()) + ", DeviceId: "
                                + CommTransUtils.maskNodeId(device.getDeviceId()));
                        listener.onDeviceOnline(device);
                    }
                }
            };

    /**
     * Whether print discovery is wanted: set true when a publish round starts and false when
     * publishing is disabled, then read by the print service connection and recoverPublishPrint to
     * restart discovery.
     */
    private AtomicBoolean isPrintDiscovering = new AtomicBoolean(false);

    /**
     * Runs on the main looper; a message with NEARBY_PULL_MSG_WHAT unregisters the receive
     * listener and drops any further queued messages with that code, so duplicates cause one
     * unregister.
     */
    private final Handler nearbyPullHandler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == ShareAdapter.NEARBY_PULL_MSG_WHAT) {
                        unRegisterReceiverForService();
                        if (nearbyPullHandler != null) {
                            if (nearbyPullHandler.hasMessages(ShareAdapter.NEARBY_PULL_MSG_WHAT)) {
                                nearbyPullHandler.removeMessages(ShareAdapter.NEARBY_PULL_MSG_WHAT);
                            }
                        } else {
                            ElneDorLog.logError("ShareAdapter", "handleMessage: mNearbyPullHandler is null");
                        }
                    }
                }
            };

    public boolean isOneTouch() {
        return isOneTouch;
    }

    /**
     * Returns null before getOrCreateInstance has run and after unbindDtcpService.
     */
    public synchronized static ShareAdapter getInstance() {
        return instance;
    }

    /**
     * Returns the shared instance, creating it on first use.
     *
     * @param context context
     * @return the instance
     */
    public synchronized static ShareAdapter getOrCreateInstance(Context context) {
        // Only the first caller's context is kept; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            ElneDorLog.logWarn("ShareAdapter", "first create new ElneDorAdapter");
            instance = new ShareAdapter(context);
        }
        return instance;
    }

    private ShareAdapter(Context context) {
        this.context = context;
        isHoliPlatform = "holi".equals(boardPlatform);
        dtcpConnection = new ShareAdapter.DtcpServiceConnection();
        // The screen receivers are registered before the receive callback is built around the
        // receiver manager.
        receiverManager = new ReceiverListener(this, this.context);
        receiverManager.registerScreenReceivers();
        receiverListener = new ReceiverCallback(receiverManager);
        // Replaces the static link listener that any earlier instance used.
        linkListener = new DtcpLinkListener();
        // The handler thread must be started before getLooper, which returns null for a thread
        // that has not started; bindDtcpService runs last, after every field its callbacks touch
        // is set.
        handlerThread = new HandlerThread("timeout auth progress thread");
        handlerThread.start();
        authHandler = new Handler(handlerThread.getLooper());
        bindDtcpService();
        ShareLifeManager.getInstance().setCallback(this);
    }

    private void bindDtcpService() {
        // isBoundNearby is set before bindService, so prepare, publish or registerReceiver calls
        // during a pending bind return early. When bindService returns false or throws, listeners
        // get onDtcpDisconnected and the flag is cleared so a later call can retry. During
        // construction the listener list is still empty, so a failure there notifies no one.
        synchronized (lock) {
            if (isBoundNearby) {
                ElneDorLog.logWarn("ShareAdapter", "startBindHwNearby IsOnBind");
                return;
            }
            isBoundNearby = true;
            ElneDorLog.detailLog("ShareAdapter", "startBindHwNearby");
            Intent intent = new Intent();
            intent.setAction(NEARBY_SERVICE_NAME);
            intent.setPackage(NEARBY_NAME);
            boolean bindResult = false;
            try {
                bindResult = context.bindService(intent, dtcpConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException securityException) {
                ElneDorLog.logError("ShareAdapter", " bound DTCPService is fail,have exception !"
                        + securityException.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", " bound DTCPService is fail,have exception !");
            }
            if (!bindResult) {
                ElneDorLog.detailLog("ShareAdapter", " bound DTCPService is fail !");
                for (ShareListener listener : listeners) {
                    listener.onDtcpDisconnected();
                }
                isBoundNearby = false;
            }
        }
    }

    /**
     * Unbind the service for HwNearby.
     */
    public void unbindDtcpService() {
        // Teardown order: the receive listener is queued for unregistering before the executor is
        // shut down, and shutdown still runs tasks already queued. unbindService does not call
        // onServiceDisconnected, so the fields cleared there stay set on this instance, whose
        // executor and handler thread are stopped afterwards. An exception from any step skips the
        // steps after it.
        synchronized (lock) {
            if (!isBoundNearby) {
                ElneDorLog.logWarn("ShareAdapter", "unBindHwNearby has unbound");
                return;
            }
            if (context == null) {
                ElneDorLog.logError("ShareAdapter", "unBindHwNearby mContext is null");
                return;
            }
            try {
                unRegisterReceiverForService();
                context.unbindService(dtcpConnection);
                isBoundNearby = false;
                isReceiverRegistered = false;
                listeners.clear();
                instance = null;
                receiverManager.unregisterScreenReceivers();
                setListening(false);
                executor.shutdown();
                handlerThread.quitSafely();
                ElneDorLog.detailLog("ShareAdapter", "unBindHwNearby unbindService");
            } catch (SecurityException securityException) {
                ElneDorLog.logError("ShareAdapter", " unbind DTCPService is fail,have exception !"
                        + securityException.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", " unbind DTCPService is fail,have exception !");
            }
        }
    }

    /**
     * prepare
     */
    public void prepare() {
        // Binds only while no DTCP service is connected; bindDtcpService itself ignores the call
        // while a bind is still pending.
        if (dtcpService == null) {
            bindDtcpService();
        } else {
            ElneDorLog.logWarn("ShareAdapter", "prepare, mDtcpService is not null");
        }
    }

    public void handleDestroy() {
        synchronized (lock) {
            ElneDorLog.detailLog("ShareAdapter", "handleDestroy");
        }
    }

    private int unPublish() {
        // Returns -101 without a service, -102 when the binder call throws, otherwise the DTCP
        // result; the discovery duration is reported only when that result is 0 and a successful
        // publish had set publishStartTime.
        if (dtcpService == null) {
            ElneDorLog.logError("ShareAdapter", "unPublish idtcpService is null");
            return -101;
        }
        // A pending publish retry is removed first, so it cannot republish after this unpublish.
        if (authHandler.hasCallbacks(publishRetryTask)) {
            authHandler.removeCallbacks(publishRetryTask);
        }
        if (nearbyHelper != null) {
            nearbyHelper.removeListener(deviceListener);
        }
        sendCommCommand("delExtShareProtoPublish");
        int unPublishResult;
        try {
            unPublishResult = dtcpService.unPublish(publishListener);
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "unPublish " + e.getLocalizedMessage());
            return -102;
        } catch (Exception e) {
            ElneDorLog.logError("ShareAdapter", "unPublish Exception");
            return -102;
        }
        ElneDorLog.logInfo("ShareAdapter", "unPublish unPublishResult = " + unPublishResult);
        if (unPublishResult != 0) {
            return unPublishResult;
        }
        if (publishStartTime != -1) {
            long time = System.currentTimeMillis() - publishStartTime;
            DataReport.reportDiscoveryDuration(time);
            publishStartTime = -1L;
        }
        return unPublishResult;
    }

    private void unPublishPrint() {
        // Stops printer discovery if the print manager is bound; isPrintDiscovering stays
        // unchanged, so callers that want discovery to stay off set that flag themselves.
        if (printManager == null) {
            ElneDorLog.logError("ShareAdapter", "unPublishPrint: mPrintBinder is null");
            return;
        }
        ElneDorLog.logInfo("ShareAdapter", "unPublishPrint");
        try {
            printManager.stopDiscovery(printDiscoveryCallback);
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "unPublishPrint " + e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError("ShareAdapter", "unPublishPrint Exception");
        }
    }

    private int publish() {
        // Returns -101 and starts binding when no service is connected, -102 when a binder call
        // throws, otherwise the DTCP publish result, which is 0 on success.
        if (dtcpService == null) {
            ElneDorLog.logError("ShareAdapter", "publish idtcpService is null");
            bindDtcpService();
            return -101;
        }
        if (nearbyHelper == null) {
            nearbyHelper = SuperDeviceManager.getInstance();
        }
        nearbyHelper.addListener(deviceListener);
        // When the profile observer is already registered, the currently online devices are
        // uploaded again on a pool thread; otherwise the observer is registered.
        if (!nearbyHelper.isObserverRegistered()) {
            nearbyHelper.registerProfileObserver();
        } else {
            ThreadPoolUtil.getInstance().execute(this::onNearbyReady);
        }
        // Printer discovery is skipped while a file send is marked in progress; sendFile sets that
        // flag and stops discovery.
        if (!WidgetService.isSending) {
            publishPrint();
            ElneDorLog.logInfo("ShareAdapter", "elnedor is not sending.");
        }
        sendCommCommand("setExtShareProtoPublish");
        int publishResult;
        try {
            publishResult = dtcpService.publish(publishListener);
            ElneDorLog.logInfo("ShareAdapter", "publishRes=" + publishResult);
            // On busy the earlier publish is withdrawn and one more publish is made, whose result
            // replaces the first. Example: publish returns -6, unPublish runs, the second publish
            // returns 0, and the method records publishStartTime.
            if (publishResult == RECEIVE_RESULT_ERROR_BUSY) {
                //retry unpublish
                int unpublishRes = dtcpService.unPublish(publishListener);
                ElneDorLog.logInfo("ShareAdapter", "publish busy,res=" + unpublishRes);
                publishResult = dtcpService.publish(publishListener);
            }
        } catch (IllegalArgumentException illegalArg) {
            ElneDorLog.logError("ShareAdapter", "publish exception : IllegalArgument");
            return -102;
        } catch (Exception e) {
            ElneDorLog.logError("ShareAdapter", "publish occur unknow exception");
            return -102;
        }
        // Registration failure schedules PublishRetryTask five seconds later on authHandler, while
        // the -7 is still returned to the caller now.
        if (publishResult == RECEIVE_RESULT_ERROR_REG_FAILED) {
            authHandler.postDelayed(publishRetryTask, PUBLISH_RETRY_TIME);
        }
        if (publishResult != 0) {
            return publishResult;
        }
        publishStartTime = System.currentTimeMillis();
        return publishResult;
    }

    private void publishPrint() {
        // Three gates before discovery: the new print flow makes this a no-op, a global
        // instantshare_ui_state of -1 or absent (the default passed is -1) counts as share off,
        // and an unbound print manager is bound first, with discovery starting in its connection
        // callback.
        if (ElneDorConstants.newHonorPrintEnabled) {
            ElneDorLog.detailLog("ShareAdapter", "support new print, share no need publishPrint");
            return;
        }
        if (Settings.Global.getInt(context.getContentResolver(), "instantshare_ui_state", -1)
                == -1) {
            ElneDorLog.detailLog("ShareAdapter", "share off, not discovery print");
            return;
        }
        if (printManager == null) {
            ElneDorLog.logInfo("ShareAdapter", "printService is null, start bind");
            bindPrintService();
        } else {
            try {
                ElneDorLog.detailLog("ShareAdapter", "printService init,startDiscovery");
                printManager.startDiscovery(printDiscoveryCallback);
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "publish print" + e.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "publish print Exception");
            }
        }
    }

    /**
     * After the bind service, register the Auth listener.
     */
    private void registerAuth() {
        // Called from onAdapterGet only when both the DTCP service and the NearbyAdapter are
        // present; a failure is only logged, and authListener then gets no results.
        if (nearbyAdapter != null) {
            ElneDorLog.detailLog("ShareAdapter", "registerAuth");
            try {
                nearbyAdapter.registerAuthentification(1, authListener);
            } catch (IllegalArgumentException e) {
                ElneDorLog.logError("ShareAdapter", "registerAuth is fail!");
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "registerAuth is fail Exception!");
            }
        } else {
            ElneDorLog.logError("ShareAdapter", "registerAuth NearbyAdapter is null");
        }
    }

    /**
     * Handles the authentication result and notifies the waiting listener.
     */
    private void onAuthResult(long id, boolean result, byte[] bytes, NearbyDevice nearByDevice) {
        // Any result cancels the single pending timeout, even one for an older id. The listener
        // for this id is called before its entry is removed; an unknown or already timed-out id is
        // ignored.
        ElneDorLog.detailLog("ShareAdapter", "auth onAuthentificationResult is call ! result = ",
                result);
        clearAuthTimer();
        BoolResultListener callback = authMap.get(id);
        if (callback != null) {
            callback.onResult(result);
            ElneDorLog.detailLog("ShareAdapter", "remove Authentification = ", result);
            authMap.remove(id);
        }
    }

    /**
     * Starts the authentication with the given device.
     *
     * @param device device
     * @param listener result listener
     * @return whether the authentication was started
     */
    public boolean startAuth(NearbyDevice device, BoolResultListener listener) {
        // The timeout is posted before starting, so it also covers a slow start; a start result of
        // -1 cancels it and returns false. On success the id and listener become the latest
        // tracked authentication. True only means the authentication began: the outcome reaches
        // the listener through onAuthResult, or as false from AuthTimeoutTask after AUTH_TIME_OUT.
        if (nearbyAdapter != null) {
            startAuthTimer(AUTH_TIME_OUT);
            long startResult = nearbyAdapter.startAuthentification(device, 1);
            ElneDorLog.detailLog("ShareAdapter", "authStart");
            if (startResult == -1L) {
                clearAuthTimer();
                return false;
            }
            if (authMap != null) {
                authId = startResult;
                authCallback = listener;
                authMap.put(startResult, listener);
            } else {
                clearAuthTimer();
                ElneDorLog.detailLog("ShareAdapter", "authStart mAuthMap is null");
            }
            return true;
        }
        ElneDorLog.detailLog("ShareAdapter", "authStart mNearbyAdapter is null");
        return false;
    }

    private void sendCommCommand(String action) {
        // Sends the command with the supported protocol tags as params. Example: with both MTA and
        // iOS support the params are MTA then IOS, with only iOS just IOS, and with neither
        // nothing is sent. Precondition: dtcpService is non-null; only RemoteException is caught
        // here.
        if (BrandConstantUtils.supportShareWithMTA || BrandConstantUtils.supportShareWithIOS) {
            try {
                Bundle bundle = new Bundle();
                List<String> list = new ArrayList<>();
                if (BrandConstantUtils.supportShareWithMTA) {
                    list.add(SHARE_CALL_MTA);
                }
                if (BrandConstantUtils.supportShareWithIOS) {
                    list.add(SHARE_CALL_IOS);
                }
                String[] params = list.toArray(new String[0]);
                ElneDorLog.detailLog("ShareAdapter",
                        "commCommand, cmd: " + action + ", params: " + Arrays.toString(params));
                bundle.putString("cmd", action);
                bundle.putStringArray("params", params);
                dtcpService.commCommand(bundle);
            } catch (RemoteException remoteException) {
                ElneDorLog.logError("ShareAdapter",
                        "commCommand call method:" + remoteException.getLocalizedMessage());
            }
        } else {
            ElneDorLog.logError("ShareAdapter", "commCommand, not support.");
        }
    }

    private void setNearbyExtraDeviceInfo() {
        // Failures are only logged and do not stop the adapter setup that follows in onAdapterGet.
        ElneDorLog.logInfo("ShareAdapter", "setNearbyExtraDeviceInfo");
        try {
            context.getContentResolver().call(NEARBY_EXTRA_DEVICE_INFO_PROVIDER,
                NEARBY_EXTRA_DEVICE_INFO, "", null);
        } catch (SecurityException e) {
            ElneDorLog.logError("ShareAdapter", "setNearbyExtraDeviceInfo call method error because of security.");
        } catch (Exception e) {
            ElneDorLog.logError("ShareAdapter", "setNearbyExtraDeviceInfo call method error.");
        }
    }

    private void registerLinkListener() {
        // Same retry pattern as registerReceiver: busy unregisters the listener and registers once
        // more, and a registration failure, from the first call or the busy retry, sleeps
        // AUTH_SLEEP_TIME and tries once more. Results are only logged.
        try {
            int registerRes = dtcpService.registerLinkListener(linkListener);
            ElneDorLog.logInfo("ShareAdapter", "registerLinkListener result = " + registerRes);
            if (registerRes == RECEIVE_RESULT_ERROR_BUSY) {
                // retry unregister
                int unregRes = dtcpService.unRegisterLinkListener(linkListener);
                ElneDorLog.logInfo("ShareAdapter", "registerLinkListener busy,unRegisterReceive = " + unregRes);
                registerRes = dtcpService.registerLinkListener(linkListener);
            }
            if (registerRes == RECEIVE_RESULT_ERROR_REG_FAILED) {
                //sleep 200ms and try register
                try {
                    Thread.sleep(AUTH_SLEEP_TIME);
                } catch (InterruptedException e) {
                    ElneDorLog.logError("ShareAdapter", "InterruptedException" + e.getLocalizedMessage());
                }
                try {
                    registerRes = dtcpService.registerLinkListener(linkListener);
                    ElneDorLog.logInfo("ShareAdapter", "retry registerLinkListener = " + registerRes);
                } catch (Exception e) {
                    ElneDorLog.logError("ShareAdapter", "registerLinkListener Exception");
                }
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "registerLinkListener" + e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError("ShareAdapter", "registerLinkListener Exception");
        }
    }

    /**
     * Start the Auth timer.
     * Enable timing, perform custom processing after a period of time.
     *
     * @param time delay in milliseconds
     */
    private void startAuthTimer(int time) {
        // Each call posts authTimeoutTask again; an earlier posting that was not cleared stays
        // queued too, and clearAuthTimer removes all of them.
        ElneDorLog.detailLog("ShareAdapter", "start auth trustCircle in authTimer  ");
        authHandler.postDelayed(authTimeoutTask, time);
    }

    /**
     * Auth timeout task
     */
    private class AuthTimeoutTask implements Runnable {
        /**
         * Runs on the handler thread: reports false to the latest listener and drops the latest id
         * from authMap; an earlier overlapping id keeps its entry until its own result arrives.
         */
        @Override
        public void run() {
            if (authCallback != null) {
                ElneDorLog.detailLog("ShareAdapter", "mAuthTrustCircleRunnable ");
                authCallback.onResult(false);
            }
            ElneDorLog.detailLog("ShareAdapter", "mAuthTrustCircleRunnable mAuthMap=  ",
                    authMap.size());
            authMap.remove(authId);
        }
    }

    /**
     * Clear the Auth timer.
     */
    private void clearAuthTimer() {
        ElneDorLog.detailLog("ShareAdapter", "clear trustCircle in clearAuthTimer ");
        if (authHandler != null) {
            authHandler.removeCallbacks(authTimeoutTask);
        }
    }

    private void onNearbyReady() {
        // Runs on a pool thread, queued by publish once the profile observer is already
        // registered.
        nearbyHelper.tryUploadOnlineDevices();
    }

    /**
     * To set up the discoverable switch, set whether discoverable to the other party.
     *
     * @param discovery discovery
     * @return boolean openState
     */
    public boolean setDiscoverableState(boolean discovery) {
        synchronized (lock) {
            // Uses mode 0 and returns the result of setDiscoverableWithMode unchanged.
            return setDiscoverableWithMode(discovery, 0);
        }
    }

    private void setDiscoverable(boolean discovery) {
        // Helpers posted by the async variants; they run setDiscoverableWithMode on the handler
        // thread and drop its result.
        setDiscoverableWithMode(discovery, 0);
    }

    private void setDiscoverableMode(boolean discovery, int mode) {
        setDiscoverableWithMode(discovery, mode);
    }

    /**
     * Sets the discoverable state on the auth handler thread.
     *
     * @param discovery discovery
     */
    public void setDiscoverableAsync(boolean discovery) {
        if (authHandler != null) {
            // Posting moves the binder calls and any 200 ms retry sleep in registerReceiver onto
            // the handler thread instead of the caller's; the result is dropped.
            authHandler.post(() -> setDiscoverable(discovery));
        } else {
            setDiscoverableWithMode(discovery, 0);
        }
    }

    /**
     * Sets the discoverable state with a mode on the auth handler thread.
     *
     * @param discovery discovery
     * @param mode mode
     */
    public void setDiscoverableModeAsync(boolean discovery, int mode) {
        if (authHandler != null) {
            authHandler.post(() -> setDiscoverableMode(discovery, mode));
        } else {
            setDiscoverableWithMode(discovery, mode);
        }
    }

    public void setDiscoverOnlyClose() {
        // Withdraws the receive listener and clears the receiver manager but, unlike
        // closeReceiver, leaves the stored discoverable state and the switch reports untouched.
        ElneDorLog.logInfo("ShareAdapter", "setDiscoverOnlyCloseState");
        unRegisterReceiverAsync();
        receiverManager.onDestroyClear();
        CrossBrandBigDataReporter.reportStopDiscover(2, 2, 0);
    }

    /**
     * To set up the discoverable switch, set whether discoverable to the others.
     *
     * @param discovery discovery
     * @param mode      mode
     * @return boolean openState
     */
    public boolean setDiscoverableWithMode(boolean discovery, int mode) {
        synchronized (lock) {
            // Returns false only when there is no context or when opening could not register the
            // receive listener; every closing path returns true. Example: discovery true,
            // registerReceiver returns true, tryToRegisterReceiver passes on false from
            // openReceiver, and the negation gives true.
            ElneDorLog.logInfo("ShareAdapter", "Discoverable:" + discovery + "|" + "ReceiverStatus:"
                    + isReceiverRegistered + "," + "Mode:" + mode);
            if (context == null) {
                ElneDorLog.logError("ShareAdapter", "setDiscoverableState mContext is null");
                return false;
            }
            try {
                // Read on every call; a missing package is logged and the previous value is kept.
                supportNearbyPull = context.getPackageManager()
                        .getApplicationInfo("com.hihonor.systemserver",
                                PackageManager.GET_META_DATA).metaData.getString(
                        SUPPORT_NEARBY_PULL_KEY, "no_support");
            } catch (PackageManager.NameNotFoundException e) {
                ElneDorLog.logError("ShareAdapter",
                        "get is support nearby pull Exception:" + e.getLocalizedMessage());
            }
            // Unless the system server reports nearby pull support, the DTCP service is told
            // directly whether others may discover this device; this is skipped without a log when
            // no service is connected.
            if (!SUPPORT_NEARBY_PULL_VALUE.equals(supportNearbyPull)) {
                Bundle bundle = new Bundle();
                bundle.putString("cmd", "setAllowDiscoverd");
                bundle.putBoolean("params", discovery);
                try {
                    if (dtcpService != null) {
                        ElneDorLog.logInfo("ShareAdapter", "try set commCommand");
                        dtcpService.commCommand(bundle);
                    }
                } catch (RemoteException e) {
                    ElneDorLog.logError("ShareAdapter", "setDiscoverableState  " + e.getLocalizedMessage());
                }
            }

            // Opening enables Bluetooth LE before registering, then inverts tryToRegisterReceiver,
            // which returns false once the state has been saved as open.
            if (discovery) {
                BluetoothLeSwitch.enableBle(context);
                return !tryToRegisterReceiver(mode);
            }

            // When the share feature is enabled, closing follows the tri-state path with the
            // currently stored state instead of the plain close below.
            if (ElneDorConstants.honorShareEnabled) {
                int state = ShareUtils.getElneDorState(context);
                ElneDorLog.logInfo("ShareAdapter", "isTRISTATE = " + state);
                return setTriStateSwitch(state);
            }

            LinkEvent linkState = LinkWithIosManager.getInstance().getLinkState();
            // && binds tighter than ||, so this reads as (link active) or one-touch. Example: link
            // state CONNECT_FAILED with one-touch on gives true, so the listener stays and only
            // the stored state becomes -1; a null link state with one-touch off gives false and
            // closes the receiver.
            boolean noNeedUnregister = linkState != null &&
                    (linkState != LinkEvent.DISCONNECT && linkState != LinkEvent.CONNECT_FAILED)
                    || isOneTouch();
            if (noNeedUnregister) {
                ElneDorLog.logInfo("ShareAdapter", "no need unregister listener,linking state:"
                        + linkState);
                saveDiscoverable(false);
                return true;
            }
            closeReceiver();
            return true;
        }
    }

    private boolean tryToRegisterReceiver(int mode) {
        // Registration success, or the isHnSyncOpening override, saves the state as open and
        // yields false from openReceiver; a failed registration without the override yields true,
        // which setDiscoverableWithMode turns into false. The override is cleared by the first
        // call that uses it.
        ElneDorLog.detailLog("ShareAdapter",
                "tryToRegisterReceiver: SettingsFragment.HNSYNC_IS_OPENING: " + isHnSyncOpening);
        if (registerReceiver() || isHnSyncOpening) {
            isHnSyncOpening = false;
            return openReceiver(mode);
        }
        return true;
    }

    public boolean setTriStateSwitch(int state) {
        // A state of 0 is stored as 0 and every other value as -1. While an iOS link is active or
        // one-touch is on, only that state is stored; otherwise the receiver is closed with it.
        // Always returns true.
        synchronized (lock) {
            ElneDorLog.logInfo("ShareAdapter", "TriStateSwitch,setStatus = " + state);
            LinkEvent linkState = LinkWithIosManager.getInstance().getLinkState();
            boolean noNeedUnregister = linkState != null
                    && (linkState != LinkEvent.DISCONNECT && linkState != LinkEvent.CONNECT_FAILED)
                    || isOneTouch();
            if (noNeedUnregister) {
                ElneDorLog.logInfo("ShareAdapter", "no need unregister listener,linking state:"
                        + linkState);
                if (state == 0) {
                    ShareUtils.putElneDorState(context, 0);
                } else {
                    ShareUtils.putElneDorState(context, -1);
                }
                return true;
            }
            closeReceiverWithMode(state);
            return true;
        }
    }

    private void closeReceiver() {
        // Order: queue the unregister, clear the receiver manager, store -1 as the discoverable
        // state, then report the switch as off.
        unRegisterReceiverAsync();
        receiverManager.onDestroyClear();
        saveDiscoverable(false);
        updateSwitchState(0);
    }

    private void closeReceiverWithMode(int state) {
        // Same as closeReceiver except that a state of 0 is stored as 0 rather than -1.
        unRegisterReceiverAsync();
        receiverManager.onDestroyClear();
        if (state == 0) {
            ShareUtils.putElneDorState(context, 0);
        } else {
            ShareUtils.putElneDorState(context, -1);
        }
        updateSwitchState(0);
    }

    private boolean openReceiver(int mode) {
        // Stores the open state and reports the switch as on; the false return is what
        // tryToRegisterReceiver passes on for an opened receiver.
        saveDiscoverable(true);
        updateSwitchState(1);
        return false;
    }

    private void updateSwitchState(int switchState) {
        // With the switch flag set, the switch report and a cross-brand start or stop report are
        // sent, the stop carrying 2 when ShareLifeManager has timed out and 1 otherwise; without
        // it only the Wi-Fi switch report goes out. The flag is reset on every call, so it covers
        // one update.
        if (ShareUtils.getSwitchFlag()) {
            //update Switch BigData
            DataReport.reportSwitch(switchState);
            if (switchState == 0) {
                CrossBrandBigDataReporter.reportStopDiscover(2,
                        ShareLifeManager.getInstance().isTimedOut() ? 2 : 1, 0);
            } else {
                CrossBrandBigDataReporter.reportStartDiscover(2, 0);
            }
        } else {
            DataReport.reportSwitchWithWifi(switchState);
        }
        ShareUtils.resetSwitchFlag();
    }

    private void saveDiscoverable(boolean discoverable) {
        // Stores 1 for discoverable and -1 otherwise; opening also refreshes the JaldaTixGetter
        // data when it reports that an update is needed.
        ElneDorLog.detailLog("ShareAdapter", "saveDiscoverable", discoverable);
        if (discoverable) {
            ShareUtils.putElneDorState(context, 1);
            JaldaTixGetter idInfo = JaldaTixGetter.getInstance(context);
            if (idInfo.isUpdateNeeded()) {
                idInfo.updateJaldaTix();
            }
        } else {
            ShareUtils.putElneDorState(context, -1);
        }
    }

    /**
     * Unregisters the receive listener on the executor thread.
     */
    private void unRegisterReceiverAsync() {
        // The flag is cleared under the lock before anything else, even when no service is
        // connected or the executor is shut down, in which cases no unregister is queued.
        synchronized (lock) {
            isReceiverRegistered = false;
            if (dtcpService == null) {
                ElneDorLog.logError("ShareAdapter", "unRegRec dtcpServ is null");
                return;
            }
            if (executor != null && !executor.isShutdown()) {
                executor.execute(() -> unRegisterReceiverNow());
            }
        }
    }

    /**
     * Unregisters the receiver and clears the receiver manager.
     */
    private void unRegisterReceiverForService() {
        ElneDorLog.logInfo("ShareAdapter", "unRegisterReceiverForReceiveService");
        // Used by nearbyPullHandler and unbindDtcpService: queues the unregister and clears the
        // receiver manager.
        unRegisterReceiverAsync();
        receiverManager.onDestroyClear();
    }

    private void unRegisterReceiverNow() {
        // Runs on the executor and bails out when registerReceiver has set the flag again since
        // the unregister was queued. The DTCP unregister call is made only for a listener
        // registered and not yet unregistered; otherwise the result counts as 0. A zero result
        // marks the listener as no longer registered; a non-zero one is only logged.
        if (isReceiverRegistered) {
            ElneDorLog.logError("ShareAdapter", "already register again, no need unRegister");
            return;
        }
        if (!isListeningState()) {
            sendCommCommand("delExtShareProtoListener");
        }
        int unregisterResult = 0;
        try {
            if (isReceiverRegistered2 && !isReceiverUnregistered) {
                unregisterResult = dtcpService.unRegisterReceivelistener(receiverListener);
                ElneDorLog.logInfo("ShareAdapter", "unRegisterReceiver unRegRes=" + unregisterResult);
                if (unregisterResult == 0) {
                    ElneDorLog.detailLog("ShareAdapter", "unRegisterReceiver SUCCESS");
                    isReceiverUnregistered = true;
                    isReceiverRegistered2 = false;
                }
            } else {
                ElneDorLog.logInfo("ShareAdapter", "unRegisterReceiver has unregistered or is not registered");
                unregisterResult = 0;
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "unRegisterReceiver RemoteException" + e.getLocalizedMessage());
        } catch (Exception e) {
            ElneDorLog.logError("ShareAdapter", "unRegisterReceiver Exception" + e.getLocalizedMessage());
        }
        if (unregisterResult == 0) {
            isReceiverRegistered = false;
        } else {
            ElneDorLog.detailLog("ShareAdapter", "unRegRec is fail");
        }
    }

    private Uri[] toUriArray(List<Uri> uriList) {
        // Returns null for a null or empty list, and that null goes straight to
        // dtcpService.sendFile as the URI array.
        if (uriList == null || uriList.size() == 0) {
            return null;
        }
        Uri[] array = uriList.toArray(new Uri[uriList.size()]);
        return array;
    }

    /**
     * Disconnects a connected iOS device that is neither sending nor receiving
     * when another device is targeted.
     */
    private void checkAndDisconnectIos(NearbyDevice device) {
        // Disconnects the connected iOS device only when both summaries are non-empty and differ
        // and that device is in neither sendDevices nor receiveDevices. Example: iOS phone A is
        // connected and idle, the target is B, so A is disconnected; if A is mid-receive, or the
        // target is A itself, nothing happens. Any exception is logged.
        NearbyDevice connectedDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        if (connectedDevice != null) {
            try {
                if (!TextUtils.isEmpty(connectedDevice.getSummary()) && !TextUtils.isEmpty(device.getSummary())
                        && !connectedDevice.getSummary().equals(device.getSummary())
                        && sendDevices.get(connectedDevice.getSummary()) == null
                        && receiveDevices.get(connectedDevice.getSummary()) == null) {
                    ElneDorLog.logInfo("ShareAdapter",
                            "[IOSTag] checkAndDisconnectIOS: ios device connected but not sending, disconnect: "
                            + connectedDevice.getSummary());
                    dtcpService.disconnectDevice(connectedDevice);
                }
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "[IOSTag] checkAndDisconnectIOS,catch Exception: "
                        + e.getMessage());
            }
        }
    }

    private void setIosPopupTime(boolean isIosDevice) {
        // Only for iOS targets: sends setPopupTime with 30000 as its param.
        if (isIosDevice) {
            ElneDorLog.logWarn("ShareAdapter", "current is ios, setPopupTime");
            Bundle bundle = new Bundle();
            bundle.putString("cmd", "setPopupTime");
            bundle.putInt("params", 30000);
            try {
                dtcpService.commCommand(bundle);
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "setPopupTime error!");
            }
        }
    }

    /**
     * Sends URIs or an album to one device. The iOS check and the keep-connect command come before
     * the send, a PC target's type is switched to 2 for the send and restored after it, and the
     * sender is stored by summary only when one was returned. A RemoteException is logged and the
     * restore and bookkeeping still run. Without a service or a device the method returns at once
     * and the callback is not called.
     */
    private void sendFile(NearByDeviceEx nearByDeviceEx, final SendBean sendBean,
                          final FileTransferCallback transmitCallback) {
        if (dtcpService == null) {
            ElneDorLog.logError("ShareAdapter", "idtcpService is null in sendFile");
            return;
        }
        if (nearByDeviceEx == null || nearByDeviceEx.getNearbyDevice() == null) {
            ElneDorLog.logError("ShareAdapter", "sendFile: deviceEx is null.");
            return;
        }
        NearbyDevice device = nearByDeviceEx.getNearbyDevice();
        checkAndDisconnectIos(device);
        boolean isPcDevice = false;

        IDTCPSender dtcpSender = null;
        int timeOut;
        String tmp = "";
        String shareProtocol;
        boolean isIosDevice;
        try {
            // Type 3 gets the longer timeout and every known printer is announced as removed; the
            // type is set to 2 for the binder calls and set back to 3 at the end of the method.
            if (device.getDeviceType() == 3) {
                isPcDevice = true;
                ElneDorLog.detailLog("ShareAdapter", "NearbyDevice type is PC");
                timeOut = SEND_TIME_OUT;
                for (HwPrinterInfo item : printerInfoMap.values()) {
                    for (ShareListener i : listeners) {
                        i.onPrinterRemoved(item);
                    }
                }
                device.setDeviceType(2);
            } else {
                timeOut = NORMAL_SEND_TIME_OUT;
            }
            // Marks a send in progress so publish skips printer discovery, and stops discovery
            // now.
            WidgetService.isSending = true;
            ElneDorLog.detailLog("ShareAdapter", "Sending file,unPublishPrint");
            unPublishPrint();
            shareProtocol = device.getShareProtocol();
            isIosDevice = !TextUtils.isEmpty(shareProtocol) && ShareAdapter.SHARE_CALL_IOS.equals(shareProtocol);
            tmp = TextUtils.isEmpty(device.getSummary()) ? "" : device.getSummary();
            if (TextUtils.isEmpty(tmp)) {
                ElneDorLog.logWarn("ShareAdapter", "[IOSTag] sendFile: deviceSummary is empty.");
            }
            if (isIosDevice) {
                IosTransBigDataReporter.getInstance().resetTargetReportDataForRec(tmp);
                IosTransBigDataReporter.getInstance().setStartTimestamp(tmp, System.currentTimeMillis());
            }
            Bundle bundle = new Bundle();
            List<String> list = new ArrayList<>();
            list.add(tmp);
            // iOS targets get setKeepConnect and others delKeepConnect, with the summary, possibly
            // empty, as the only param.
            bundle.putString("cmd", isIosDevice ? "setKeepConnect" : "delKeepConnect");
            bundle.putStringArray("params", list.toArray(new String[0]));
            ElneDorLog.logInfo("ShareAdapter", "[IOSTag] sendFile: isIOSDevice: " + isIosDevice + " commCommand.");
            dtcpService.commCommand(bundle);
            setIosPopupTime(isIosDevice);
            int sendType = sendBean.getSendType();
            boolean isInDistributedGallery = sendBean.isInDistributedGallery();
            // Records whether the album branch below already sent the converted URI list, in which
            // case the massive-file send is skipped; a send type other than -1 means an album or
            // massive transfer.
            boolean albumSended = false;
            // album transfers use the massive-file flow
            if (sendType != -1) {
                // For iOS or type-7 targets with fewer than 500 items the URIs are queried (type 1
                // massive files, type 2 albums) and live photos converted; livePhotoNum is the
                // count of URIs the conversion added.
                if ((isIosDevice || device.getDeviceType() == 7)
                        && sendBean.getTotalNum() < 500) {
                    List<Uri> uriList = new ArrayList();
                    if (sendBean.getSendType() == 1) {
                        uriList = CommTransUtils.queryMassiveFileUris(context, sendBean);
                    } else if (sendBean.getSendType() == 2) {
                        uriList = CommTransUtils.queryAlbumsUriList(context, sendBean);
                    }
                    long startTime = System.currentTimeMillis();
                    List<Uri> convertedList = IosShareUtils.convertLivePhotoUris(context, uriList);
                    long endTime = System.currentTimeMillis();
                    int livePhotoNum = convertedList.size() - uriList.size();
                    ElneDorLog.logInfo("ShareAdapter", "[IOSTag] sendFile: send albums, sendBean totalNum: "
                            + sendBean.getTotalNum() + ", uriList size: " + uriList.size() + ", convertedList size: "
                            + convertedList.size() + ", livePhotoNum: " + livePhotoNum + ", speedTime: "
                            + (endTime - startTime));
                    IosTransBigDataReporter.getInstance()
                            .setLivePhotoConvertTime(tmp, (int) (endTime - startTime));
                    IosTransBigDataReporter.getInstance().setLivePhotoNum(tmp, livePhotoNum);
                    // The converted list is sent as plain URIs only when it is non-empty, under
                    // 500, has live photos added, and is larger than totalNum. Example: totalNum
                    // 120, 120 URIs, 135 after conversion, so all 135 URIs are sent. With no live
                    // photos the list stays at 120, and the massive-file path below is used.
                    if (!convertedList.isEmpty()
                            && (convertedList.size() < 500 && livePhotoNum > 0
                            && convertedList.size() > sendBean.getTotalNum())) {
                        IosTransBigDataReporter.getInstance().setTotalFileNum(tmp, convertedList.size());
                        IosTransBigDataReporter.getInstance().setStartSendTimestamp(tmp, System.currentTimeMillis());
                        dtcpSender = dtcpService.sendFile(device, timeOut, toUriArray(convertedList),
                                new SendTransmitCallback(transmitCallback, device, isInDistributedGallery, isLanBusy()));
                        albumSended = true;
                    }
                }
                // Massive send: the DTCP service gets the query URI and ids, the album URIs, the
                // size and the count instead of individual file URIs.
                if (!albumSended) {
                    ElneDorLog.logInfo("ShareAdapter", "sendFile: send albums, sendBean totalNum: "
                            + sendBean.getTotalNum() + ", totalSize: " + sendBean.getTotalSize());
                    NearbySendBean bean = new NearbySendBean(sendType, sendBean.getTotalSize(), sendBean.getTotalNum(),
                            sendBean.getSelectedQueryUri(), sendBean.getSelectedQueryId());
                    bean.setAlbumCountUri(sendBean.getAlbumCountUri());
                    bean.setAlbumItemsUri(sendBean.getAlbumItemsUri());
                    IosTransBigDataReporter.getInstance().setTotalFileSize(tmp, sendBean.getTotalSize());
                    IosTransBigDataReporter.getInstance().setTotalFileNum(tmp, (int) sendBean.getTotalNum());
                    IosTransBigDataReporter.getInstance().setStartSendTimestamp(tmp, System.currentTimeMillis());
                    dtcpSender = dtcpService.sendMassiveFile(device, timeOut, bean,
                            new SendTransmitCallback(transmitCallback, device, isInDistributedGallery, isLanBusy()));
                }
            } else {
                // Plain URI list: sent as is to non-iOS, non-type-7 devices. Otherwise live photos
                // are converted, and the converted list is used only when it added URIs and stays
                // under 500. Example: 10 URIs with 3 live photos become 13 and all 13 go; 600
                // converted URIs fall back to the original list.
                if (!isIosDevice && device.getDeviceType() != 7) {
                    dtcpSender = dtcpService.sendFile(device, timeOut, toUriArray(sendBean.getUriList()),
                            new SendTransmitCallback(transmitCallback, device, isInDistributedGallery, isLanBusy()));
                } else {
                    long startTime = System.currentTimeMillis();
                    List<Uri> convertedList = IosShareUtils.convertLivePhotoUris(context, sendBean.getUriList());
                    long endTime = System.currentTimeMillis();
                    int livePhotoNum = convertedList.size() - sendBean.getUriList().size();
                    ElneDorLog.logInfo("ShareAdapter", "[IOSTag] sendFile: sendBean files num: "
                            + sendBean.getUriList().size() + ",converted num: " + convertedList.size()
                            + ", livePhotoNum: " + livePhotoNum + ", speedTime: " + (endTime - startTime));
                    IosTransBigDataReporter.getInstance().setLivePhotoConvertTime(tmp, (int) (endTime - startTime));
                    IosTransBigDataReporter.getInstance().setLivePhotoNum(tmp, livePhotoNum);
                    IosTransBigDataReporter.getInstance().setTotalFileNum(tmp,
                            (livePhotoNum > 0 && convertedList.size() < 500)
                                    ? convertedList.size() : sendBean.getUriList().size());
                    IosTransBigDataReporter.getInstance().setStartSendTimestamp(tmp, System.currentTimeMillis());
                    dtcpSender = dtcpService.sendFile(device, timeOut, toUriArray((livePhotoNum > 0
                                    && convertedList.size() < 500)
                                    ? convertedList : sendBean.getUriList()),
                            new SendTransmitCallback(transmitCallback, device, isInDistributedGallery, isLanBusy()));
                }
            }
            // Capsule send info is set only for iOS targets whose send actually started.
            if (isIosDevice && dtcpSender != null) {
                ElneDorLog.logInfo("ShareAdapter", "[IOSTag] sendFile: setSendInfo.");
                CapsuleManager.getInstance().setSendInfo(context, nearByDeviceEx, sendBean, false);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "sendFile Exception " + e.getLocalizedMessage());
        }
        // Keyed by summary for cancelSend; a later send to the same device replaces this sender.
        if (dtcpSender != null) {
            dtcpSenders.put(device.getSummary(), dtcpSender);
        } else {
            ElneDorLog.logError("ShareAdapter", "dtcpSender is null in sendFile");
        }

        if (isPcDevice) {
            device.setDeviceType(3);
        }
    }

    /**
     * Text counterpart of sendFile: the same service, device and iOS keep-connect steps, always
     * NORMAL_SEND_TIME_OUT, and no live-photo or printer handling. Empty text returns before any
     * command is sent. A PC target's type is switched to 2 only after the keep-connect command and
     * restored at the end.
     */
    private void sendText(NearByDeviceEx nearByDeviceEx, final SendBean sendBean,
                          final FileTransferCallback transmitCallback) {
        if (dtcpService == null) {
            ElneDorLog.logError("ShareAdapter", "idtcpService is null in sendText");
            return;
        }
        if (nearByDeviceEx == null || nearByDeviceEx.getNearbyDevice() == null || sendBean == null
                || TextUtils.isEmpty(sendBean.getStrText().toString())) {
            ElneDorLog.logError("ShareAdapter", "sendText: param is null.");
            return;
        }
        NearbyDevice device = nearByDeviceEx.getNearbyDevice();
        checkAndDisconnectIos(device);
        boolean isPcDevice = false;

        IDTCPSender dtcpSender = null;
        try {
            String shareProtocol = device.getShareProtocol();
            boolean isIosDevice = !TextUtils.isEmpty(shareProtocol) && ShareAdapter.SHARE_CALL_IOS.equals(shareProtocol);
            String tmp = TextUtils.isEmpty(device.getSummary()) ? "" : device.getSummary();
            if (TextUtils.isEmpty(tmp)) {
                ElneDorLog.logWarn("ShareAdapter", "[IOSTag] sendText: deviceSummary is empty.");
            }
            if (isIosDevice) {
                IosTransBigDataReporter.getInstance().resetTargetReportDataForRec(tmp);
                IosTransBigDataReporter.getInstance().setStartTimestamp(tmp, System.currentTimeMillis());
            }
            Bundle bundle = new Bundle();
            List<String> list = new ArrayList<>();
            list.add(tmp);
            bundle.putString("cmd", isIosDevice ? "setKeepConnect" : "delKeepConnect");
            bundle.putStringArray("params", list.toArray(new String[0]));
            ElneDorLog.logInfo("ShareAdapter", "[IOSTag] sendText: isIOSDevice: " + isIosDevice + " commCommand.");
            dtcpService.commCommand(bundle);
            if (device.getDeviceType() == 3) {
                isPcDevice = true;
                ElneDorLog.detailLog("ShareAdapter", "NearbyDevice type is PC");
                device.setDeviceType(2);
            }
            dtcpSender = dtcpService.sendText(device, NORMAL_SEND_TIME_OUT, sendBean.getStrText()
                    .toString(), new SendTransmitCallback(transmitCallback, device,
                    false, isLanBusy()));
            // Here the iOS check goes through IosShareUtils.isIOSDevice, not the share-protocol
            // comparison used above.
            if (IosShareUtils.isIOSDevice(device) && dtcpSender != null) {
                ElneDorLog.logInfo("ShareAdapter", "[IOSTag] sendText: setSendInfo.");
                CapsuleManager.getInstance().setSendInfo(context, nearByDeviceEx, sendBean, false);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "sendText Exception " + e.getLocalizedMessage());
        }
        if (dtcpSender != null) {
            dtcpSenders.put(device.getSummary(), dtcpSender);
        } else {
            ElneDorLog.logWarn("ShareAdapter", "dtcpSender is null in sendText");
        }

        if (isPcDevice) {
            device.setDeviceType(3);
        }
    }

    /**
     * Acts only for device types 6 and 7. It first cancels a pending show task, then, if the tips
     * are showing, starts SwitchChannelTipsActivity with OpType 1 from the given context;
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an
     * activity.
     */
    public void tryRemoveSwitchChannelTips(Context mtaContext,int devType, int convertState) {
        ElneDorLog.logInfo("ShareAdapter", "[SwitchChannelTipsTag] tryRemoveSwitchChannelTips: devType: "
                + devType + ", resultCode: " + convertState);
        if (devType != 6) {
            if (devType != 7) {
                return;
            }
        }
        if (authHandler != null && authHandler.hasCallbacks(switchChannelTipsTask)) {
            authHandler.removeCallbacks(switchChannelTipsTask);
        }
        if (mtaContext == null) {
            ElneDorLog.logWarn("ShareAdapter", "tryRemoveSwitchChannelTips: context is null.");
            return;
        }
        if (!ShareTaskManager.getInstance().getSwitchChannelTips()) {
            ElneDorLog.logInfo("ShareAdapter", "[SwitchChannelTipsTag] tryRemoveSwitchChannelTips: is not showing.");
            return;
        }
        Intent intent = new Intent(mtaContext, SwitchChannelTipsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("OpType", 1);
        mtaContext.startActivity(intent);
    }

    /**
     * Connection to the DTCP service; also receives the NearbyAdapter once it is available.
     */
    private class DtcpServiceConnection implements ServiceConnection,
            NearbyAdapter.NAdapterGetCallback {
        /**
         * This lock shadows ShareAdapter.lock inside the connection. These callbacks therefore
         * exclude only each other, not bindDtcpService, registerReceiver or other code holding the
         * outer lock.
         */
        private final Object lock = new Object();

        /**
         * The extra device info is set before locking. With both the DTCP service and the adapter
         * present, both are handed to JaldaTixGetter, the auth listener is registered and
         * listeners get onNearbyReady; otherwise they get onDtcpDisconnected. Either way the
         * binding counts as bound afterwards.
         */
        @Override
        public void onAdapterGet(NearbyAdapter adapter) {
            ElneDorLog.logInfo("ShareAdapter", "Connect to NearbyService success!");
            setNearbyExtraDeviceInfo();
            synchronized (lock) {
                nearbyAdapter = adapter;
                if (dtcpService != null && nearbyAdapter != null) {
                    JaldaTixGetter.getInstance(context).setDtcpService(dtcpService);
                    JaldaTixGetter.getInstance(context).setNearbyAdapter(adapter);
                    registerAuth();
                    for (ShareAdapter.ShareListener item : listeners) {
                        item.onNearbyReady();
                    }
                } else {
                    for (ShareAdapter.ShareListener item : listeners) {
                        item.onDtcpDisconnected();
                    }
                }
                isBoundNearby = true;
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface returns null only for a null binder. On success the adapter is requested
            // with this object as callback, which leads to onAdapterGet; the init listener
            // registered next leads to InitReadyListener.onInitReady; then listeners get
            // onDtcpConnected with the raw binder.
            ElneDorLog.detailLog("ShareAdapter", "DTCP Service connected");
            synchronized (lock) {
                dtcpService = IDTCPService.Stub.asInterface(service);
                if (dtcpService != null) {
                    NearbyAdapter
                            .getNearbyAdapter(ShareAdapter.this.context, dtcpConnection);
                    try {
                        int regRes = dtcpService.registerInitListener(initReadyListener);
                        ElneDorLog.logInfo("ShareAdapter", "regInitLis:" + regRes);
                    } catch (android.os.RemoteException e) {
                        ElneDorLog.logError("ShareAdapter", "regInitLis RemoteException");
                    }
                    for (ShareListener item : listeners) {
                        item.onDtcpConnected(service);
                    }
                } else {
                    dtcpService = null;
                    for (ShareListener item : listeners) {
                        item.onDtcpDisconnected();
                    }
                    isBoundNearby = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            synchronized (lock) {
                ElneDorLog.logError("ShareAdapter", "DtcpServiceConnection onServiceDisconnected");
                JaldaTixGetter.getInstance(context).setDtcpService(null);
                JaldaTixGetter.getInstance(context).setNearbyAdapter(null);
                NearbyAdapter.unbindAidlService(context);
                dtcpService = null;
                nearbyAdapter = null;
                receiverManager.onDestroyClear();
                dtcpSenders.clear();
                authMap.clear();
                authHandler.removeCallbacks(authTimeoutTask);
                if (authHandler.hasCallbacks(publishRetryTask)) {
                    authHandler.removeCallbacks(publishRetryTask);
                }
                isReceiverRegistered = false;
                authCallback = null;
                authId = 0;
                resetStatus();
                setListening(false);
                for (ShareListener item : listeners) {
                    item.onDtcpDisconnected();
                }
                isBoundNearby = false;
                if (LinkWithIosUtil.checkCapability()) {
                    LinkWithIosManager.getInstance().onDestroyClear();
                }
            }
        }
    }

    /**
     * True as soon as the DTCP service is connected, even before the NearbyAdapter has arrived.
     */
    public boolean isDtcpServiceBound() {
        return dtcpService != null;
    }

    /**
     * Publish listener; restarts the publish on timeout or publish error.
     */
    private class PublishListener extends IPublishListener.Stub {
        /**
         * Each found or lost device is passed to every listener in turn.
         */
        @Override
        public void onDeviceFound(NearbyDevice nearByDevice) {
            for (ShareListener item : listeners) {
                ElneDorLog.detailLog("ShareAdapter", "Publish DeviceFound");
                item.onDeviceFound(nearByDevice);
            }
        }

        @Override
        public void onDeviceLost(NearbyDevice nearByDevice) {
            for (ShareListener item : listeners) {
                ElneDorLog.detailLog("ShareAdapter", "IPublishListener onDeviceLost ");
                item.onDeviceLost(nearByDevice);
            }
        }

        @Override
        public void onLocalDeviceChange(int status) {
            // Status 5002 while ShareLifeManager has not timed out restarts printer discovery and
            // publishing in the same order as setPublishEnabled(true), but without the static lock
            // or the start report.
            ElneDorLog.detailLog("ShareAdapter", "Publish local device status change to ", status);
            if (status == 5002
                    && !ShareLifeManager.getInstance().isTimedOut()) {
                //restart publish
                unPublishPrint();
                lastPublishTime = System.currentTimeMillis();
                isPublishing = true;
                printerInfoMap.clear();
                isPrintDiscovering.set(true);
                int publishResult = publish();
                ElneDorLog.detailLog("ShareAdapter",
                        "Publish timeout,restart publish result " + publishResult);
            }
        }

        @Override
        public void onStatusChanged(int status) {
            // A publish error while the lifecycle has not timed out sleeps AUTH_PRE_TIME on the
            // callback thread, then restarts printer discovery and publishing, each time counting
            // toward REPUBLISH_MAX_COUNT.
            ElneDorLog.detailLog("ShareAdapter", "Publish StatusChange:", status);
            if (status == STATUS_CHANGE_PUBLISH_ERROR && republishCount <= REPUBLISH_MAX_COUNT &&
                    !ShareLifeManager.getInstance().isTimedOut()) {
                try {
                    Thread.sleep(AUTH_PRE_TIME);
                } catch (InterruptedException e) {
                    ElneDorLog.logError("ShareAdapter",
                            "InterruptedException " + e.getLocalizedMessage());
                }
                unPublishPrint();
                lastPublishTime = System.currentTimeMillis();
                isPublishing = true;
                printerInfoMap.clear();
                isPrintDiscovering.set(true);
                int publishResult = publish();
                republishCount++;
                ElneDorLog.detailLog("ShareAdapter",
                        "Publish error when screen off,restart publish result " + publishResult
                                + "republishLableCount:" + republishCount);
            }
        }
    }

    private class InitReadyListener extends IInitReadyListener.Stub {
        @Override
        public void onInitReady() {
            ElneDorLog.logInfo("ShareAdapter", "onInitReady,regist status:" + isReceiverRegistered);
            if (!isReceiverRegistered) {
                for (ShareListener item : listeners) {
                    item.onInitReady();
                }
            }
            if (LinkWithIosUtil.checkCapability()) {
                ElneDorLog.logWarn("ShareAdapter", "checkCapability pass, registerLinkListener when init ready");
                registerLinkListener();
            } else {
                ElneDorLog.logWarn("ShareAdapter", "checkCapability not pass. no need registerLinkListener");
            }
        }
    }

    /**
     * Resets the receive listener registration flags.
     */
    public synchronized void resetStatus() {
        // Synchronized on the instance, not the static lock; clearing both flags makes the next
        // registerReceiver call the DTCP service again.
        ElneDorLog.detailLog("ShareAdapter", "resetStatus");
        isReceiverRegistered2 = false;
        isReceiverUnregistered = false;
    }

    public void recoverPublishPrint() {
        // Restarts printer discovery only while a publish round has marked it as wanted.
        synchronized (lock) {
            if (isPrintDiscovering.get()) {
                publishPrint();
                ElneDorLog.logInfo("ShareAdapter", "recover publish print.");
            }
        }
    }

    public synchronized void setListening(boolean listening) {
        isListening = listening;
    }

    public void addListener(ShareListener listener) {
        // Null and duplicate listeners are ignored; each change pushes a copy of the list to the
        // static link listener, so later changes need another push.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            notifyListeners();
        }
    }

    public void removeListener(ShareListener listener) {
        // Removing a listener that is not present still pushes a fresh snapshot.
        listeners.remove(listener);
        notifyListeners();
    }

    private void notifyListeners() {
        linkListener.setListeners(new ArrayList<>(listeners));
    }

    public boolean hasDevices() {
        // True while any send or receive device is recorded.
        return !receiveDevices.isEmpty() || !sendDevices.isEmpty();
    }

    /**
     * Registers the receive listener at the DTCP service, retrying once on a registration failure.
     *
     * @return whether the listener is registered
     */
    public boolean registerReceiver() {
        // Returns true when the DTCP service accepted the listener now, already had it, or
        // accepted it on the retry after a 200 ms sleep; isReceiverRegistered mirrors that result.
        // Example: first call -7, sleep, retry 0, so true. With no service it starts binding and
        // returns false, as it does on any exception. Busy is only logged.
        synchronized (lock) {
            int registerResult = -1;
            if (dtcpService == null) {
                ElneDorLog.logError("ShareAdapter", "registerReceiver idtcpService is null");
                bindDtcpService();
                return false;
            }
            if (!isListeningState()) {
                sendCommCommand("setExtShareProtoListener");
            }
            try {
                if (!isReceiverRegistered2) {
                    registerResult = dtcpService.registerReceivelistener(receiverListener);
                    ElneDorLog.logInfo("ShareAdapter", "registerResult = " + registerResult);
                    if (registerResult == 0) {
                        ElneDorLog.logInfo("ShareAdapter", "registerResult SUCCESS");
                        isReceiverRegistered2 = true;
                        isReceiverUnregistered = false;
                    }
                    if (registerResult == RECEIVE_RESULT_ERROR_BUSY) {
                        ElneDorLog.logInfo("ShareAdapter", "registerResult ERROR_BUSY");
                    }
                } else {
                    ElneDorLog.logInfo("ShareAdapter", "registerReceiver has registered ");
                    registerResult = 0;
                }
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "registerReceiver" + e.getLocalizedMessage());
                return false;
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter",
                        "registerReceiver Exception" + e.getLocalizedMessage());
                return false;
            }
            if (registerResult == RECEIVE_RESULT_ERROR_REG_FAILED) {
                //sleep 200ms and try register
                try {
                    Thread.sleep(AUTH_SLEEP_TIME);
                } catch (InterruptedException e) {
                    ElneDorLog.logError("ShareAdapter",
                            "InterruptedException" + e.getLocalizedMessage());
                }
                try {
                    registerResult = dtcpService.registerReceivelistener(receiverListener);
                    ElneDorLog.logInfo("ShareAdapter", "retry registerResult = " + registerResult);
                } catch (Exception e) {
                    ElneDorLog.logError("ShareAdapter", "registerReceiver Exception" + e.getLocalizedMessage());
                    return false;
                }
            }
            isReceiverRegistered = (registerResult == 0);
            return registerResult == 0;
        }
    }

    /**
     * Confirms the receive with the save directory.
     */
    public void receiveFile(FileTransferCallback transmitCallback,
                            IDTCPReceiver receiver) {
        ElneDorLog.detailLog("ShareAdapter", "  receive saveDir ");
        // Accepts the transfer into the saved-files directory; progress goes to transmitCallback
        // through a ReceiveTransCallback, and a null receiver is only logged.
        if (receiver != null) {
            try {
                receiver.confirm(ShareUtils.getFileSavedDir(),
                        new ReceiveTransCallback(transmitCallback));
                ElneDorLog.detailLog("ShareAdapter", "receiver start");
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "receive " + e.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "receive Exception");
            }
        } else {
            ElneDorLog.logError("ShareAdapter", "  receive dtcpRecv null ");
        }
    }

    /**
     * Rejects the incoming transfer.
     *
     * @param receiver receiver
     */
    public void rejectReceive(IDTCPReceiver receiver) {
        // A null receiver is ignored without a log; binder errors are logged.
        if (receiver != null) {
            try {
                receiver.reject();
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "reject " + e.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "reject Exception");
            }
        }
    }

    /**
     * Cancel the specified transmission operation, you need to provide a transmission object.
     *
     * @param idtcpReceiver idtcpReceiver
     */
    public void cancelReceive(IDTCPReceiver idtcpReceiver) {
        if (idtcpReceiver != null) {
            try {
                idtcpReceiver.cancelReceive();
                ElneDorLog.detailLog("ShareAdapter", "receiver cancelReceive");
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "cancelReceiving " + e.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "cancelReceiving Exception");
            }
        } else {
            ElneDorLog.logError("ShareAdapter", "cancelReceiving idtcpReceiver is null !");
        }
    }

    /**
     * close the hotspot opened;
     *
     * @return closeHotspotRes
     */
    public int closeHotspot() {
        // Returns -1 when no service is connected, after starting a bind, or when the binder call
        // fails; otherwise the DTCP result.
        if (dtcpService == null) {
            ElneDorLog.logError("ShareAdapter", "closeHotspot idtcpService is null");
            bindDtcpService();
            return -1;
        }
        try {
            return dtcpService.closeHotspot();
        } catch (RemoteException e) {
            ElneDorLog
                    .logError("ShareAdapter", "closeHotspot method:" + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * Registers the receiver and opens the hotspot.
     *
     * @return openHotspotRes
     */
    public int openHotspot() {
        // Registers the receive listener first, ignoring its result, then returns the DTCP result,
        // or -1 in the same cases as closeHotspot.
        if (dtcpService == null) {
            ElneDorLog.logError("ShareAdapter", "openHotspot idtcpService is null");
            bindDtcpService();
            return -1;
        }
        registerReceiver();
        try {
            return dtcpService.openHotspot();
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "openHotspot method:" + e.getLocalizedMessage());
            return -1;
        }
    }

    /**
     * To set the thumbnail, use the idtcpservice to set the thumbnail;
     *
     * @param thumbnail byte[] thumbnail
     * @return result
     */
    public boolean setThumbnail(byte[] thumbnail) {
        ElneDorLog.logInfo("ShareAdapter", "set thumbnail");
        // False for a null thumbnail, a missing service or any exception; the first two share one
        // log message.
        if (null != thumbnail && dtcpService != null) {
            try {
                boolean result = dtcpService.setThumbnail(thumbnail);
                ElneDorLog.logInfo("ShareAdapter", "set thumbnail  result = " + result);
                return result;
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "setThumbnail Exception: " + e.getMessage());
                return false;
            }
        }
        ElneDorLog.logError("ShareAdapter", "setThumbnail thumbnail is null !");
        return false;
    }

    public void disconnectDevice(NearbyDevice device) {
        // A null device or missing service is logged and ignored; the disconnect result is only
        // logged.
        if (device == null) {
            ElneDorLog.logWarn("ShareAdapter", "disconnectDevice failed: illegal params");
            return;
        }
        if (dtcpService == null) {
            ElneDorLog.logWarn("ShareAdapter", "disconnectDevice failed: mDtcpService is null");
            return;
        }
        try {
            boolean result = dtcpService.disconnectDevice(device);
            ElneDorLog.logWarn("ShareAdapter", "disconnectDevice result: " + result);
        } catch (RemoteException e) {
            ElneDorLog.logError("ShareAdapter", "disconnectDevice error: " + e.getMessage());
        }
    }

    /**
     * Get the avatar key of the device.
     */
    public String getDeviceKey(NearbyDevice nearByDevice) {
        return ShareUiUtils.getAvatarPath(nearByDevice);
    }

    /**
     * Only removes queued NEARBY_PULL_MSG_WHAT messages; it posts none, so this call schedules no
     * unregister.
     */
    public void scheduleUnregisterReceiver() {
        if (nearbyPullHandler != null) {
            if (nearbyPullHandler.hasMessages(NEARBY_PULL_MSG_WHAT)) {
                nearbyPullHandler.removeMessages(NEARBY_PULL_MSG_WHAT);
            }
            ElneDorLog.detailLog("ShareAdapter", "scheduleUnregisterReceiver: no need send message");
        } else {
            ElneDorLog.logError("ShareAdapter", "scheduleUnregisterReceiver: mNearbyPullHandler is null");
        }
    }

    /**
     * Drops any queued unregister message.
     */
    public void cancelPendingUnregister() {
        ElneDorLog.detailLog("ShareAdapter", "cancelPendingUnregister");
        if (nearbyPullHandler != null) {
            nearbyPullHandler.removeMessages(NEARBY_PULL_MSG_WHAT);
            ElneDorLog.detailLog("ShareAdapter", "cancelPendingUnregister: message removed");
        }
    }

    public boolean setPublishEnabled(boolean enable) {
        // Enabling resets the printer timing baseline and map, marks discovery wanted and
        // publishes; disabling stops printer discovery before unpublishing. True only for a DTCP
        // result of 0, and start or stop is reported with that result.
        synchronized (lock) {
            int publishResult;
            if (enable) {
                lastPublishTime = System.currentTimeMillis();
                isPublishing = true;
                printerInfoMap.clear();
                isPrintDiscovering.set(true);
                publishResult = publish();
                CrossBrandBigDataReporter.reportStartDiscover(1, publishResult);
            } else {
                isPublishing = false;
                unPublishPrint();
                isPrintDiscovering.set(false);
                publishResult = unPublish();
                CrossBrandBigDataReporter.reportStopDiscover(1, 1, publishResult);
            }
            return publishResult == 0;
        }
    }

    public void send(NearByDeviceEx nearByDeviceEx, final SendBean sendBean,
                     final FileTransferCallback transmitCallback) {
        // Arguments are checked before the lock, each failure only logged. Routing: a send type
        // other than -1 goes to sendFile, text with no URIs to sendText, URIs with or without text
        // to sendFile, and neither to onError(-1, -1). Example: URIs plus text sends only the
        // files.
        if (nearByDeviceEx == null || nearByDeviceEx.getNearbyDevice() == null) {
            ElneDorLog.logError("ShareAdapter", "send, device is null");
            return;
        }
        if (sendBean == null) {
            ElneDorLog.logError("ShareAdapter", "send, sendbean is null");
            return;
        }
        if (transmitCallback == null) {
            ElneDorLog.logError("ShareAdapter", "send, transmitCallback is null");
            return;
        }
        synchronized (lock) {
            ShareUtils.sendRecommendFileEvent(context.getApplicationContext(), "mobile");
            // Record Instant Sharing
            MemoryMonitor.getInstance().setInstantSharing(true);
            if (sendBean.getSendType() != -1) {
                ElneDorLog.detailLog("ShareAdapter", "Send massive file.");
                sendFile(nearByDeviceEx, sendBean, transmitCallback);
            } else if (sendBean.getStrText() == null && sendBean.getUriList() != null) {
                ElneDorLog.detailLog("ShareAdapter", "start send file");
                sendFile(nearByDeviceEx, sendBean, transmitCallback);
            } else if (sendBean.getUriList() == null && sendBean.getStrText() != null) {
                ElneDorLog.detailLog("ShareAdapter", "start send text");
                sendText(nearByDeviceEx, sendBean, transmitCallback);
            } else if (sendBean.getUriList() != null && sendBean.getStrText() != null) {
                ElneDorLog.detailLog("ShareAdapter", "start send default mode");
                sendFile(nearByDeviceEx, sendBean, transmitCallback);
            } else {
                ElneDorLog.detailLog("ShareAdapter", "send : nothing to do");
                transmitCallback.onError(-1, -1);
                ElneDorLog.logError("ShareAdapter", "file and uri both null !");
            }
        }
    }

    /**
     * Select the device and cancel the file transfer operation.
     */
    public void cancelSend(NearbyDevice nearbyDevice) {
        synchronized (lock) {
            // The sender is looked up by summary, cancelled, and removed even when the cancel
            // throws; a device without a stored sender is only logged.
            if (nearbyDevice == null) {
                return;
            }
            IDTCPSender dtcpSender = dtcpSenders.get(nearbyDevice.getSummary());
            if (dtcpSender == null) {
                ElneDorLog.logError("ShareAdapter", "dtcpSender is null in cancel!");
                return;
            }
            try {
                dtcpSender.cancelSend();
                ElneDorLog.detailLog("ShareAdapter", "sender cancelSend");
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "cancel " + e.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "cancel Exception");
            }
            dtcpSenders.remove(nearbyDevice.getSummary());
            ElneDorLog.detailLog("ShareAdapter",
                    Common.toFrontHalfString(nearbyDevice.getSummary()), "cancel");
        }
    }

    /**
     * Cancels the given print job through the print manager.
     */
    public void cancelPrint(HwPrintJob hwPrintJob) {
        // Nothing happens while the print manager is unbound or the job is null.
        if (printManager == null) {
            ElneDorLog.logError("ShareAdapter", "cancelPrint: mPrintBinder is null");
            return;
        }
        if (hwPrintJob != null) {
            ElneDorLog.detailLog("ShareAdapter", "cancel print device,hwPrintJob =  ", hwPrintJob);
            try {
                printManager.cancelPrint(hwPrintJob);
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "cancel print " + e.getLocalizedMessage());
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "cancel print Exception");
            }
        }
    }

    /**
     * Wraps the job in a HwPrintJobAdapter and prints directly through the manager; with no
     * manager bound nothing happens and the callback is not called here.
     */
    public void print(HwPrintJob hwPrintJob, HwPrinterInfo printerInfo,
                      PrintJobStatusCallback callback) {
        // use binder by direct invocation
        if (printManager != null) {
            try {
                ElneDorLog.detailLog("ShareAdapter", "binder print start");
                HwPrintJobAdapter printJobAdapter =
                        new HwPrintJobAdapter(context, hwPrintJob);
                printManager.print(hwPrintJob, printerInfo, printJobAdapter,
                        callback);
            } catch (RemoteException e) {
                ElneDorLog.logError("ShareAdapter", "print fail : remote binder err");
            } catch (Exception e) {
                ElneDorLog.logError("ShareAdapter", "print occur unknow err");
            }
        }
    }

    public void setOneTouchMode(boolean isEnable) {
        // Enabling cancels a queued unregister and registers the receive listener if the user has
        // not made the device discoverable and it is not registered. Disabling calls
        // scheduleUnregisterReceiver only when not discoverable, not linked to an iOS device and
        // still registered.
        isOneTouch = isEnable;
        boolean discoverable = SwitcherService.isDiscoverableByUser(context);
        LinkEvent linkEvent = LinkWithIosManager.getInstance().getLinkState();
        boolean isLinking = linkEvent != null &&
                (linkEvent != LinkEvent.DISCONNECT && linkEvent != LinkEvent.CONNECT_FAILED);
        ElneDorLog.logInfo("ShareAdapter", "setReceiverListenerByOneTouch: "
                + isEnable + " " + discoverable + " " + isLinking + " " + isReceiverRegistered);
        if (isEnable) {
            cancelPendingUnregister();
            if (!discoverable && !isReceiverRegistered) {
                registerReceiver();
            }
        } else {
            if (!discoverable && !isLinking && isReceiverRegistered) {
                scheduleUnregisterReceiver();
            }
        }
    }

    public boolean isLanBusy() {
        // Reports the adapter's AP business state, or false before the NearbyAdapter arrives; each
        // send passes it into SendTransmitCallback.
        if (nearbyAdapter != null) {
            boolean apBiz = nearbyAdapter.getApBusiness();
            ElneDorLog.detailLog("ShareAdapter", "isLanBusy:" + apBiz);
            return apBiz;
        }
        ElneDorLog.logWarn("ShareAdapter", "isLanBusy NearbyAdapter is null");
        return false;
    }

    public void unbindPrintService() {
        // Unbinds only when a manager is held and drops it here, since unbindService does not call
        // onServiceDisconnected.
        ElneDorLog.detailLog("ShareAdapter", "unBindPrintService");
        if (printManager != null) {
            try {
                context.unbindService(printServiceConnection);
                printManager = null;
            } catch (IllegalArgumentException exception) {
                ElneDorLog.logError("ShareAdapter", "unBindPrintService err");
            }
        }
    }

    private void bindPrintService() {
        // Explicit component intent; the bind result is ignored and printManager is set only in
        // the connection callback.
        Intent printIntent = new Intent("com.hihonor.print.PRINT_MANAGER_SERVICE");
        printIntent.setClassName("com.hihonor.printservice", "com.hihonor.print.manager.HwPrintManagerService");
        try {
            context.bindService(printIntent, printServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            ElneDorLog.logError("ShareAdapter", "bindService failed");
        }
    }

    public boolean isListeningState() {
        // Locks on this instance, matching setListening.
        synchronized (this) {
            return isListening;
        }
    }

    public void addSendDevice(NearbyDevice nearbyDevice) {
        // A null device is only logged; keys are summaries, so a second device with the same
        // summary replaces the first.
        if (nearbyDevice == null) {
            ElneDorLog.logError("ShareAdapter", "add send device is null");
            return;
        }
        sendDevices.put(nearbyDevice.getSummary(), nearbyDevice);
    }

    public void removeSendDevice(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            ElneDorLog.logError("ShareAdapter", "remove send device is null");
            return;
        }
        sendDevices.remove(nearbyDevice.getSummary());
    }

    public void addReceiveDevice(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            ElneDorLog.logError("ShareAdapter", "add receive device is null");
            return;
        }
        receiveDevices.put(nearbyDevice.getSummary(), nearbyDevice);
    }

    public void removeReceiveDevice(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            ElneDorLog.logError("ShareAdapter", "remove receive device is null");
            return;
        }
        receiveDevices.remove(nearbyDevice.getSummary());
    }

    /**
     * Implemented by clients registered through addListener; this class calls the device, printer,
     * init and connection callbacks, and the full list is also handed to the link listener.
     */
    public interface ShareListener {
        void onInitReady();

        void onDeviceFound(NearbyDevice dev);

        void onDeviceLost(NearbyDevice dev);

        void onNearbyReady();

        void onPrinterAdded(HwPrinterInfo printer);

        void onPrinterRemoved(HwPrinterInfo printer);

        void onConnectSuccess(NearbyDevice devices);

        void onDtcpDisconnected();

        void onDtcpConnected(IBinder service);

        void onDeviceOnline(NearByDeviceEx nearByDeviceEx);

        void onDeviceOffline(NearByDeviceEx nearByDeviceEx);

        void onStaConnected(String udid);

        void onBleConnected(String condition, ILinkReceiver linkReceiver);

        void onDisconnect(NearbyDevice nearbyDevice, int result);

        void onHotspotStarted(ConnectInfo connectInfo);

        void onHotspotStopped();

        void onHotspotStartFail(int result);

        void onConnectFailure(NearbyDevice nearbyDevice, int result);
    }

    /**
     * Makes one more publish attempt; the result is only logged, and publishStartTime is not set
     * by this path.
     */
    private class PublishRetryTask implements Runnable {
        @Override
        public void run() {
            ElneDorLog.logInfo("ShareAdapter", "publishResult error, try publish again");
            if (dtcpService != null) {
                try {
                    int result = dtcpService.publish(publishListener);
                    ElneDorLog.logInfo("ShareAdapter", "retry publish = " + result);
                } catch (RemoteException e) {
                    ElneDorLog.logError("ShareAdapter", "publish " + e.getLocalizedMessage());
                } catch (Exception e) {
                    ElneDorLog.logError("ShareAdapter", "publish Exception");
                }
            }
        }
    }

    /**
     * Sets the global share_window_mode to 1 and starts SwitchChannelTipsActivity with OpType 0;
     * tryRemoveSwitchChannelTips cancels this task and starts the same activity with OpType 1.
     */
    private class SwitchChannelTipsTask implements Runnable {
        @Override
        public void run() {
            ElneDorLog.logInfo("ShareAdapter", "[SwitchChannelTipsTag] try ShowSwitchChannelTips");
            if (context == null) {
                ElneDorLog.logWarn("ShareAdapter","try ShowSwitchChannelTips:  mContext is null");
                return;
            }
            Settings.Global.putInt(context.getContentResolver(),
                    "share_window_mode",
                    1);
            Intent intent = new Intent(context, SwitchChannelTipsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("OpType", 0);
            context.startActivity(intent);
        }
    }
}
