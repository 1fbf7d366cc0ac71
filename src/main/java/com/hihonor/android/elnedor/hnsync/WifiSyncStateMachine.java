/*
 * Starts and stops a sync server according to Wi-Fi and screen state, using a hierarchical state
 * machine with Ready, Opening, Open, Closing and WifiDisconnect states under a common Default
 * parent, driven by numeric message codes. Screen broadcasts go straight to the machine as code
 * 21. Wi-Fi broadcasts go first to ControllerHandler on its own HandlerThread, which snapshots the
 * network and posts a connect message, or a delayed disconnect message, back to the machine. Most
 * start and stop calls on ShareManager are posted to ControllerHandler, and replies carrying a
 * retCode then move the machine on. States that finish a request wake threads blocked on the
 * shared keep-alive lock through its applied flag and notifyAll, and delayed fallback messages
 * force progress when a reply does not arrive within 2500 ms.
 */
package com.hihonor.android.elnedor.hnsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.Display;

import com.hihonor.android.elnedor.common.ElneDorConstants;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.net.wifi.WifiManagerEx;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.capsule.NotificationHelper;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * State machine that starts and stops the sync server depending on Wi-Fi and screen state.
 */
class WifiSyncStateMachine extends StateMachine {
    /**
     * Delay in milliseconds for the fallback messages 17 and 18, which push Opening or Closing
     * onward when no reply arrives; it has the same value as the literal 2500L used for codes 19
     * and 20.
     */
    private static final int OPENNING_TRANSFER_STATUS_TIME = 2500;
    /**
     * Process-wide singleton created lazily by getOrCreateInstance; handleWifiConnection,
     * ControllerHandler and several states send messages or transitions through it directly.
     */
    private static WifiSyncStateMachine instance = null;
    /**
     * Shared with HnSyncUtil; a state that finishes a request sets applied to the outcome and
     * calls notifyAll inside a synchronized block, so threads waiting on it wake up.
     */
    private final HnSyncUtil.KeepAliveState waitLock = HnSyncUtil.keepAliveState;
    /**
     * Set true when Opening receives code 2 and false on code 11 in every state that handles it.
     */
    private static boolean hnsyncServiceReady = false;
    private Context context = null;
    private HandlerThread handlerThread;
    private ControllerHandler controllerHandler;
    private DefaultState defaultState = new DefaultState();
    private ReadyState readyState = new ReadyState();
    private OpeningState openingState = new OpeningState();
    private OpenState openState = new OpenState();
    private ClosingState closingState = new ClosingState();
    private WifiDisconnectState wifiDisconnectState = new WifiDisconnectState();
    /**
     * Snapshot of the Wi-Fi network the server was started on; null makes handleWifiConnection
     * treat the next connection as the same network. Ready clears it on entry unless
     * newOpenNetworkConnecting is set.
     */
    private WifiSnapshot currentNetwork;
    /**
     * When true, a finished close goes to WifiDisconnectState instead of ReadyState; Open sets it
     * only for a Wi-Fi disconnect (code 7) and clears it on its other close paths.
     */
    private boolean restartPending = false;

    /**
     * Set by WifiDisconnectState just before it enters Opening for a known or secured network, and
     * cleared in Opening.exit, so it is true only for that one Opening pass.
     */
    private boolean connectToOldWifi = false;

    /**
     * Last connection state seen by the Wi-Fi receiver; only a change against it is forwarded, so
     * repeated broadcasts reporting the same state are dropped.
     */
    private boolean wifiConnected = false;

    /**
     * Guards register and unregister of wifiStateReceiver; unregistering a receiver that is not
     * registered makes Context.unregisterReceiver throw IllegalArgumentException.
     */
    private boolean wifiReceiverRegistered = false;

    /**
     * Keeps currentNetwork alive across ReadyState.enter while a new open network is being joined;
     * cleared when Opening reports a successful start.
     */
    private boolean newOpenNetworkConnecting = false;

    /**
     * Set by Open on code 9; ReadyState.enter uses it to reopen the server straight after the
     * close completes.
     */
    private boolean discoveryNameChanged = false;
    private ShareManager shareManager = null;

    private LocalBroadcastManager broadcastRouter;

    /**
     * Wake lock helper: taken on Open entry and again when the device count drops to zero,
     * released once a device connects; bcm chips use the Wi-Fi filter calls instead.
     */
    private WakeLockManager serviceController;

    /**
     * One token is passed to both Wi-Fi filter calls, so the disable in Open.enter and the enable
     * in Open.exit refer to the same holder.
     */
    private IBinder binderToken = new Binder();

    /**
     * Seeded in the constructor and updated by screen broadcasts; ReadyState checks it together
     * with the message's screen status on code 21.
     */
    private boolean screenOn = false;

    private boolean serverSelfStarted = false;
    /**
     * True until the first device connection of an Open session is timed and reported; reset on
     * Open exit and when the device count drops to zero.
     */
    private boolean firstConnectionPending = true;

    /**
     * Turns screen broadcasts into code 21 with arg1 set to 1 for on and -1 for off; any other
     * action is logged and dropped. screenOn is updated before the message is queued, so the
     * handler already sees the new value.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                ElneDorLog.logWarn("SyncStateMachine", "action is null, return");
                return;
            }
            int screenStatus = 0;
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                ElneDorLog.detailLog("SyncStateMachine", "ACTION_SCREEN_ON");
                screenStatus = 1;
                screenOn = true;
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                ElneDorLog.detailLog("SyncStateMachine", "ACTION_SCREEN_OFF");
                screenStatus = -1;
                screenOn = false;
            } else {
                ElneDorLog.logError("SyncStateMachine", "Wrong screen status");
                return;
            }
            // screen status message
            sendMessageWithArg(21, screenStatus);
        }
    };

    /**
     * Only forwards connection changes; the comparison with the previous network is done later on
     * the controller thread in handleWifiConnection.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Context ctx = WifiSyncStateMachine.this.context;
            Object wifiService = ctx.getSystemService(Context.WIFI_SERVICE);
            if (wifiService == null || !(wifiService instanceof WifiManager)) {
                ElneDorLog.logError("SyncStateMachine", "Cannot get wifi service");
                return;
            }
            WifiManager mWifi = (WifiManager) wifiService;
            // 3 is WifiManager.WIFI_STATE_ENABLED, so network broadcasts that arrive while Wi-Fi
            // is off or switching are ignored.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action) && mWifi.getWifiState() == 3) {
                NetworkInfo closeIntent = null;
                try {
                    closeIntent = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                } catch (BadParcelableException e) {
                    ElneDorLog.logError("SyncStateMachine", "BadParcelableException");
                }
                // A missing or unreadable NetworkInfo extra counts as no event, and wifiConnected
                // stays unchanged.
                if (closeIntent == null) {
                    return;
                }
                boolean connect = closeIntent.isConnected();
                if (connect != wifiConnected) {
                    ElneDorLog.detailLog(
                            "SyncStateMachine", "Wifi network state changed, "
                                    + "current.state = ",
                            wifiConnected, " closeIntent.state = ", connect);
                    wifiConnected = connect;
                    boolean openNetwork = false;
                    if (!connect) {
                        openNetwork = false;
                    } else {
                        WifiInfo wifiInfo = mWifi.getConnectionInfo();

                        // Resetting wifiConnected to false means the next connected broadcast is
                        // again seen as a change, so the connection is retried.
                        if (wifiInfo == null) {
                            ElneDorLog.logError("SyncStateMachine", "wifiInfo == null ," + "return!");
                            wifiConnected = false;
                            return;
                        }
                        // Quotes around the SSID are stripped. The Base64 form is used only for
                        // the debug log and stays empty if UTF-8 encoding fails.
                        String ssid = wifiInfo.getSSID().replace("\"", "");
                        int id = wifiInfo.getNetworkId();
                        String base64Name = "";
                        try {
                            base64Name = Base64.encodeToString(ssid.getBytes("UTF-8"), 0);
                        } catch (UnsupportedEncodingException e) {
                            ElneDorLog.logError("SyncStateMachine", e.getLocalizedMessage());
                        }
                        ElneDorLog.debugLog("SyncStateMachine", "name = ", base64Name, ", id = ", id);
                        // Open-network detection runs only while connected; a disconnect always
                        // reports isopen as false.
                        openNetwork = ShareUtils.isOpenWifiNetwork(WifiSyncStateMachine.this.context, wifiInfo);
                    }
                    Message message = Message.obtain();
                    // handled by the controller thread as a Wi-Fi status change
                    message.what = 4;
                    Bundle data = new Bundle();
                    data.putBoolean("connected", connect);
                    data.putBoolean("isopen", openNetwork);
                    message.setData(data);
                    controllerHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * Calls the static WifiManagerEx.disableWifiFilter through reflection. If the method is absent
     * or throws, the error is only logged and Open entry continues.
     */
    private void disableWifiFilter() {
        try {
            ElneDorLog.detailLog("SyncStateMachine", "disableWifiFilter");
            Method mDisableWifiFilter = WifiManagerEx.class.getDeclaredMethod("disableWifiFilter", IBinder.class, Context.class);
            Object result = mDisableWifiFilter.invoke(null, binderToken, context);
            ElneDorLog.detailLog("SyncStateMachine", "disableWifiFilter ret: ", result);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            ElneDorLog.logError("SyncStateMachine", "WifiManagerEx disableWifiFilter ERROR:" + e.getLocalizedMessage());
        }
    }

    /**
     * Counterpart of disableWifiFilter, called from Open.exit on bcm chips; a failure is logged
     * and not retried.
     */
    private void enableWifiFilter() {
        try {
            ElneDorLog.detailLog("SyncStateMachine", "enableWifiFilter");
            Method mEnableWifiFilter = WifiManagerEx.class.getDeclaredMethod("enableWifiFilter", IBinder.class, Context.class);
            Object result = mEnableWifiFilter.invoke(null, binderToken, context);
            ElneDorLog.detailLog("SyncStateMachine", "enableWifiFilter ret: ", result);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            ElneDorLog.logError("SyncStateMachine", "WifiManagerEx enableWifiFilter ERROR:" + e.getLocalizedMessage());
        }
    }

    /**
     * Every state is added with DefaultState as parent, so codes a child returns false for can
     * still be handled there; Ready is the initial state.
     */
    private WifiSyncStateMachine(String name, Context context) {
        super(name);
        this.addState(defaultState);
        this.addStateWithParent(readyState, defaultState);
        this.addStateWithParent(openingState, defaultState);
        this.addStateWithParent(openState, defaultState);
        this.addStateWithParent(closingState, defaultState);
        this.addStateWithParent(wifiDisconnectState, defaultState);
        this.setInitialState(readyState);
        this.context = context;
        this.shareManager = ShareManager.getInstance();
        // ShareManager start and stop calls run on this separate looper, so the state machine
        // thread is not held while the daemon or server starts or stops.
        this.handlerThread = new HandlerThread("hwsyncd_thread");
        this.handlerThread.start();
        this.controllerHandler = new ControllerHandler(handlerThread.getLooper());
        broadcastRouter = LocalBroadcastManager.getInstance(this.context);
        serviceController = new WakeLockManager(this.context);
        // The screen state is read once here because the receiver reports only later changes.
        this.screenOn = isScreenOn(this.context);
        registerScreenReceiver();
        this.serverSelfStarted = false;
    }

    /**
     * Returns null until getOrCreateInstance has run; it never creates the machine.
     */
    static WifiSyncStateMachine peekInstance() {
        return instance;
    }

    /**
     * Creation and start happen under the class lock, so concurrent callers share one started
     * machine. The context from the first call is kept for the machine's whole life, and later
     * contexts are ignored.
     */
    static WifiSyncStateMachine getOrCreateInstance(Context context) {
        synchronized (WifiSyncStateMachine.class) {
            if (instance == null) {
                instance = new WifiSyncStateMachine("SyncStateMachine", context);
                instance.start();
            }
        }
        return instance;
    }

    /**
     * Returns true as soon as any display reports a state other than STATE_OFF, so a dozing
     * display counts as on. A missing display service or an empty display list gives false.
     */
    private boolean isScreenOn(Context context) {
        if (context == null) {
            return false;
        }
        Object service = context.getSystemService(Context.DISPLAY_SERVICE);
        if (service instanceof DisplayManager) {
            DisplayManager dm1 = (DisplayManager) service;
            Display[] displays = dm1.getDisplays();
            for (Display display : displays) {
                int displayStatus = display.getState();
                ElneDorLog.detailLog("SyncStateMachine", "current screen state is: ", displayStatus);
                if (displayStatus == Display.STATE_OFF) {
                    continue;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private void registerScreenReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(screenReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Runs on the controller thread. On connect it replaces currentNetwork with a fresh snapshot
     * and sends code 6, with oldWifi true when there was no previous snapshot or it equals the new
     * one: null then network A gives true, A then B gives false. On disconnect it sends code 7
     * after 1000 ms, and Open removes it when a code 6 arrives first, so a short drop and
     * reconnect does not close the server.
     */
    private void handleWifiConnection(boolean connected, boolean openNetwork) {
        if (connected) {
            ElneDorLog.detailLog("SyncStateMachine", "Wifi network connect");
            WifiSnapshot oldWifiSnapshot = currentNetwork;
            WifiSnapshot newWifiSnapshot = WifiSnapshot.capture(context, connected);
            currentNetwork = newWifiSnapshot;
            boolean oldWifi = false;
            if (oldWifiSnapshot != null && !oldWifiSnapshot.equals(newWifiSnapshot)) {
                ElneDorLog.detailLog("SyncStateMachine", "Connect to a new network");
                oldWifi = false;
            } else {
                ElneDorLog.detailLog("SyncStateMachine", "Connect to the same network");
                oldWifi = true;
            }
            Message message = Message.obtain();
            Bundle data = new Bundle();
            data.putBoolean("OldWifi", oldWifi);
            data.putBoolean("OpenWifi", openNetwork);
            // Wi-Fi connected
            message.what = 6;
            message.setData(data);
            instance.sendMessage(message);
        } else {
            ElneDorLog.detailLog("SyncStateMachine", "Wifi network disconnect");
            // Wi-Fi disconnected
            instance.sendMessageDelayed(7, 1000L);
        }
    }

    /**
     * Queues code 25, which DefaultState handles by calling resetState whatever the current state
     * is.
     */
    public void requestReset() {
        sendEmptyMessage(25);
    }

    /**
     * Parent of every other state. It releases waiters for codes 1 and 4 that a child did not act
     * on, records a password change on code 8, and handles stop, media rescan and reset (codes 14,
     * 24, 25) from any state.
     */
    public class DefaultState extends State {
        @Override
        public void enter() {
            ElneDorLog.detailLog("SyncStateMachine", "Default enter");
        }

        @Override
        public void exit() {
            ElneDorLog.detailLog("SyncStateMachine", "Default exit");
        }

        /**
         * Unregisters the Wi-Fi receiver and clears the notification and restart flags. Unless the
         * machine is already in Ready, it then asks the controller thread to stop the daemon and
         * moves to Ready; ReadyState.exit registers the receiver again when Ready is next left.
         */
        private void resetState() {
            if (wifiReceiverRegistered) {
                context.unregisterReceiver(wifiStateReceiver);
                wifiReceiverRegistered = false;
            }
            NotificationHelper.getInstance().removeNotification(context);
            discoveryNameChanged = false;
            serverSelfStarted = false;

            if (getCurrentState() != readyState) {
                Message message = Message.obtain();
                message.what = 3;
                controllerHandler.sendMessage(message);
                transitionTo(readyState);
            }
        }

        @Override
        public boolean processMsg(Message msg) {
            if (msg == null) {
                return false;
            }
            ElneDorLog.detailLog("SyncStateMachine", "Default processMsg:", msg.what);
            switch (msg.what) {
                // Reached when the current state did not handle code 1 or 4; waiters are still
                // released with applied true so they do not stay blocked.
                case 1:
                case 4:
                    discoveryNameChanged = false;
                    synchronized (waitLock) {
                        waitLock.setApplied(true);
                        waitLock.notifyAll();
                    }
                    break;
                case 8:
                    HnSyncUtil.setPasswdChanged(true);
                    break;
                case 11:
                    hnsyncServiceReady = false;
                    break;
                // Stop request from a state with no handling of its own: stop the daemon on the
                // controller thread and return to Ready.
                case 14:
                    Message stopRequest = Message.obtain();
                    stopRequest.what = 3;
                    controllerHandler.sendMessage(stopRequest);
                    transitionTo(readyState);
                    break;
                case 24:
                    Message scanRequest = Message.obtain();
                    scanRequest.what = 5;
                    controllerHandler.sendMessage(scanRequest);
                    break;
                case 25:
                    resetState();
                    break;
                default:
                    ElneDorLog.logError("SyncStateMachine", "Default Unhandle Msg:" + msg.what);
                    break;
            }
            // Default consumes every code, including unknown ones after logging, so no message
            // goes unhandled.
            return true;
        }
    }

    /**
     * The server is running. Device-count messages (12, 13, 26, 27) keep num, activeNum and
     * echoInactiveNum current, drive the inactivity timer (code 22) and take or release the wake
     * lock. Each close path arranges the reply or fallback that Closing waits for, then moves to
     * Closing.
     */
    class OpenState extends State {
        private int num;
        private int activeNum;
        private int echoInactiveNum;

        @Override
        public void enter() {
            ElneDorLog.detailLog("SyncStateMachine", "Open enter");
            num = 0;
            activeNum = 0;
            echoInactiveNum = 0;
            // On bcm chips the Wi-Fi filter is turned off instead of taking the wake lock; exit
            // reverses whichever one was done here.
            if (!ElneDorConstants.bcmChip) {
                serviceController.acquire();
            } else {
                disableWifiFilter();
            }
            ShareUtils.putDeviceConnectedCount(context, 0);
        }

        @Override
        public void exit() {
            ElneDorLog.detailLog("SyncStateMachine", "Open exit");
            // Pending disconnect and inactivity timers belong to this Open session only, so they
            // are removed before leaving.
            WifiSyncStateMachine.this.removeMessages(7);
            WifiSyncStateMachine.this.removeMessages(22);
            firstConnectionPending = true;
            if (!ElneDorConstants.bcmChip) {
                serviceController.release();
            } else {
                enableWifiFilter();
            }
            ShareUtils.putDeviceConnectedCount(context, 0);
        }

        @Override
        public boolean processMsg(Message msg) {
            if (msg == null) {
                return false;
            }
            ElneDorLog.detailLog("SyncStateMachine", "Open processMsg", msg.what);
            switch (msg.what) {
                // Closes without a restart: with restartPending cleared, Closing ends in Ready
                // once the close reply arrives.
                case 4:
                    restartPending = false;
                    NotificationHelper.getInstance().removeNotification(context);
                    transitionTo(WifiSyncStateMachine.this.closingState);
                    DataReport.reportHnSyncSwitchDiscoverable(0);
                    break;
                case 6:
                    // Any delayed disconnect from handleWifiConnection is dropped because a
                    // network is back; reconnecting to the same network needs nothing more.
                    WifiSyncStateMachine.this.removeMessages(7);
                    Bundle wifiConnectRequestData = msg.getData();
                    boolean oldWifi = wifiConnectRequestData.getBoolean("OldWifi");
                    if (oldWifi) {
                        break;
                    }
                    ElneDorLog.detailLog("SyncStateMachine", "WIFI_CONNECT new open network");
                    restartPending = false;
                    Intent wifiConnectRequestIntent =
                            new Intent("com.hihonor.instantshare.action.LOCAL_ACTION_CONNECT_NEW_WIFI");
                    broadcastRouter.sendBroadcast(wifiConnectRequestIntent);
                    // Kept set so ReadyState.enter does not clear currentNetwork while the new
                    // open network is joined. The code 18 queued next forces Closing into
                    // WifiDisconnect after 2500 ms if no close reply arrives.
                    newOpenNetworkConnecting = true;
                    NotificationHelper.getInstance().sendNotification(context, 3, 0);
                    Message stopOpenning = Message.obtain();
                    stopOpenning.what = 18;
                    WifiSyncStateMachine.this.sendMessageDelayedWithMsg(stopOpenning, OPENNING_TRANSFER_STATUS_TIME);
                    transitionTo(WifiSyncStateMachine.this.closingState);
                    break;
                // Wi-Fi is down: close with restartPending set, so a normal close ends in
                // WifiDisconnectState and waits there for a new connection; code 18 is the
                // fallback after 2500 ms.
                case 7: {
                    restartPending = true;
                    NotificationHelper.getInstance().removeNotification(context);
                    Message wifiDiconnectRequest = Message.obtain();
                    wifiDiconnectRequest.what = 18;
                    WifiSyncStateMachine.this.sendMessageDelayedWithMsg(wifiDiconnectRequest, OPENNING_TRANSFER_STATUS_TIME);
                    transitionTo(WifiSyncStateMachine.this.closingState);
                    break;
                }
                // Applies the new user name and password to ShareManager and reapplies the Samba
                // configuration without leaving Open.
                case 8: {
                    ElneDorLog.detailLog("SyncStateMachine", "Set User Info");
                    String name = msg.getData().getString("name");
                    String password = msg.getData().getString("password");
                    UserInfo info = new UserInfo(name, password);
                    shareManager.setUserInfo(info);
                    shareManager.applySambaConfig();
                    break;
                }
                // A discovery-name change restarts the server: close now, let code 19 force the
                // daemon stop and Ready after 2500 ms, and let ReadyState.enter reopen because
                // discoveryNameChanged is set.
                case 9:
                    ElneDorLog.detailLog("SyncStateMachine", "Set Discovery Name");
                    restartPending = false;
                    discoveryNameChanged = true;
                    NotificationHelper.getInstance().removeNotification(context);
                    WifiSyncStateMachine.this.sendMessageDelayed(19, 2500L);
                    transitionTo(WifiSyncStateMachine.this.closingState);
                    break;
                // Updates Samba authentication in place and refreshes the notification with the
                // current device count.
                case 10:
                    ElneDorLog.detailLog("SyncStateMachine", "Set Encrypted access status");
                    boolean encrypted_access = msg.getData().getBoolean("encrypted_access");
                    shareManager.setSambaAuth(encrypted_access);
                    NotificationHelper.getInstance().sendNotification(context, 2, num);
                    break;
                // Closes in the same way as a disconnect, with code 18 after 2500 ms as the
                // fallback into WifiDisconnect, and broadcasts the inactive-shutdown action
                // locally.
                case 22: {
                    // inactivity shutdown timer expired
                    NotificationHelper.getInstance().sendNotification(context, 5, 0);
                    DataReport.reportCustomEvent(0x15);
                    Message openning = Message.obtain();
                    openning.what = 18;
                    WifiSyncStateMachine.this.sendMessageDelayedWithMsg(openning, OPENNING_TRANSFER_STATUS_TIME);
                    transitionTo(WifiSyncStateMachine.this.closingState);
                    Intent intent = new Intent("com.hihonor.instantshare.action.LOCAL_ACTION_INACTIVE_SHUTDOWN");
                    broadcastRouter.sendBroadcast(intent);
                    break;
                }
                // The service has gone: Open moves directly to Ready without passing through
                // Closing, so no Samba stop is posted to the controller.
                case 11: {
                    hnsyncServiceReady = false;
                    NotificationHelper.getInstance().removeNotification(context);
                    Intent i = new Intent("com.hihonor.instantshare.action.LOCAL_ACTION_INACTIVE_SHUTDOWN");
                    broadcastRouter.sendBroadcast(i);
                    transitionTo(readyState);
                    break;
                }
                case 15:
                    ElneDorLog.detailLog("SyncStateMachine", "Update share folders");
                    shareManager.applySambaConfig();
                    break;
                case 16:
                    ElneDorLog.detailLog("SyncStateMachine", "Update soft links");
                    shareManager.updateSoftLink();
                    break;
                // A device connected. The first connection of the session (num equal to 1 while
                // firstConnectionPending) reports the elapsed time as text: 125000 ms becomes 125
                // s, which formats as "02:05".
                case 12:
                    num = msg.getData().getInt("num");
                    activeNum = msg.getData().getInt("active_num");
                    echoInactiveNum = msg.getData().getInt("echo_inactive_num");
                    ShareUtils.putLastDeviceConnectedType(context.getApplicationContext(), "pc");
                    if (firstConnectionPending && num == 1) {
                        SyncTimeoutManager timeoutManager = SyncTimeoutManager.getInstance();
                        String formattedTime = DateUtils.formatElapsedTime(
                                timeoutManager.getElapsedTime() / DateUtils.SECOND_IN_MILLIS);
                        DataReport.reportFirstConnectionTime(formattedTime);
                        firstConnectionPending = false;
                    }
                    ElneDorLog.detailLog("SyncStateMachine", "A new device connected, current device"
                            + " num = ", num, ", active num = ", activeNum,
                            " echo_inactive_num=", echoInactiveNum);
                    NotificationHelper.getInstance().sendNotification(context, 2, num);
                    DataReport.reportDeviceConnectionResult(1, num);
                    SyncTimeoutManager.getInstance().cancelDiscoverableAlarm(context);
                    // Any active device cancels a pending inactivity shutdown.
                    if (activeNum > 0) {
                        ElneDorLog.detailLog("SyncStateMachine", "cancel shutdown timer");
                        WifiSyncStateMachine.this.removeMessages(22);
                    }
                    ShareUtils.putDeviceConnectedCount(context, num);
                    // With a device connected, the wake lock taken on entry or at zero devices is
                    // released; bcm chips never took it.
                    if (!ElneDorConstants.bcmChip) {
                        serviceController.release();
                    }
                    break;
                // A device left. When none remain, the wake lock is taken again and the
                // discoverable alarm restarted; otherwise, if no device is active, the inactivity
                // shutdown is armed.
                case 13:
                    num = msg.getData().getInt("num");
                    activeNum = msg.getData().getInt("active_num");
                    echoInactiveNum = msg.getData().getInt("echo_inactive_num");
                    ElneDorLog.detailLog("SyncStateMachine", "device disconnected, current device"
                            + " num = ", num, " activeCount=", activeNum, " echo_inactive_num=",
                            echoInactiveNum);
                    if (num == 0) {
                        if (!ElneDorConstants.bcmChip) {
                            serviceController.acquire();
                        }
                        firstConnectionPending = true;
                        SyncTimeoutManager.getInstance().ensureDiscoverableAlarm(context);
                    } else if (activeNum == 0 && !WifiSyncStateMachine.this.hasMessages(22)) {
                        // 117 minutes is 117 × 60000 = 7,020,000 ms; the hasMessages check keeps a
                        // timer that is already running from being restarted.
                        WifiSyncStateMachine.this.sendMessageDelayed(22, 117 * DateUtils.MINUTE_IN_MILLIS);
                    }
                    NotificationHelper.getInstance().sendNotification(context, 2, num);
                    DataReport.reportDeviceConnectionResult(0, num);
                    ShareUtils.putDeviceConnectedCount(context, num);
                    break;
                // A device went inactive: the shutdown timer is armed only when no device is
                // active and none is pending, so the countdown starts from the first moment all
                // devices are idle.
                case 27:
                    num = msg.getData().getInt("num");
                    activeNum = msg.getData().getInt("active_num");
                    echoInactiveNum = msg.getData().getInt("echo_inactive_num");
                    ElneDorLog.detailLog("SyncStateMachine", "device inactive, current device num ="
                            + " ", num, " activeCount=", activeNum, " echo_inactive_num=",
                            echoInactiveNum);
                    if (activeNum == 0 && !WifiSyncStateMachine.this.hasMessages(22)) {
                        WifiSyncStateMachine.this.sendMessageDelayed(22, 117 * DateUtils.MINUTE_IN_MILLIS);
                    }
                    break;
                // A device became active again, so the inactivity shutdown is cancelled whatever
                // the counts are.
                case 26:
                    num = msg.getData().getInt("num");
                    activeNum = msg.getData().getInt("active_num");
                    echoInactiveNum = msg.getData().getInt("echo_inactive_num");
                    ElneDorLog.detailLog("SyncStateMachine", "device active, current device num ="
                            + " ", num, " activeCount=", activeNum, " echo_inactive_num=",
                            echoInactiveNum);
                    WifiSyncStateMachine.this.removeMessages(22);
                    break;
                default:
                    ElneDorLog.logError("SyncStateMachine", "OpenState Unhandle Msg:" + msg.what);
                    // Returning false leaves codes such as 14, 24 and 25 to DefaultState.
                    return false;
            }
            return true;
        }
    }

    /**
     * Waits for the server stop to finish. Entry asks the controller thread to stop the Samba
     * server; then reply code 5, or a fallback timer (18 or 19), decides between Ready and
     * WifiDisconnect.
     */
    class ClosingState extends State {
        @Override
        public void enter() {
            ElneDorLog.detailLog("SyncStateMachine", "Closing enter");
            Message msg = Message.obtain();
            msg.what = 2;
            controllerHandler.sendMessage(msg);
        }

        @Override
        public void exit() {
            ElneDorLog.detailLog("SyncStateMachine", "Closing exit");
            // Fallback timers are removed on every exit, so a late one cannot act during a later
            // Closing pass.
            WifiSyncStateMachine.this.removeMessages(18);
            WifiSyncStateMachine.this.removeMessages(19);
        }

        @Override
        public boolean processMsg(Message msg) {
            if (msg == null) {
                return false;
            }
            ElneDorLog.detailLog("SyncStateMachine", "Closing processMsg", msg.what);
            switch (msg.what) {
                // Codes 4 and 6 that arrive during a close are deferred so the next state handles
                // them; an obtained copy of the message is what gets deferred.
                case 4:
                    Message appliedPendingMessage = Message.obtain();
                    appliedPendingMessage.copyFrom(msg);
                    WifiSyncStateMachine.this.deferMessage(appliedPendingMessage);
                    break;
                // Normal close reply: the fallback timer is removed and the daemon stopped on the
                // controller thread. Without restartPending, waiters get applied = (retCode == 1)
                // and the machine goes to Ready; with it, the machine waits in WifiDisconnect and
                // waiters are not notified here.
                case 5:
                    WifiSyncStateMachine.this.removeMessages(18);
                    Message closeMsg = Message.obtain();
                    closeMsg.what = 3;
                    controllerHandler.sendMessage(closeMsg);
                    if (!restartPending) {
                        Bundle data = msg.getData();
                        int retCode = data.getInt("retCode");
                        synchronized (waitLock) {
                            waitLock.setApplied(retCode == 1);
                            waitLock.notifyAll();
                        }
                        transitionTo(readyState);
                    } else {
                        transitionTo(wifiDisconnectState);
                    }
                    break;
                case 6:
                    Message daemonFinish = Message.obtain();
                    daemonFinish.copyFrom(msg);
                    WifiSyncStateMachine.this.deferMessage(daemonFinish);
                    break;
                // The service went away mid-close; the same restartPending choice as for code 5
                // applies, but no daemon stop is posted.
                case 11:
                    WifiSyncStateMachine.this.removeMessages(18);
                    hnsyncServiceReady = false;
                    if (!restartPending) {
                        transitionTo(readyState);
                    } else {
                        transitionTo(wifiDisconnectState);
                    }
                    break;
                case 14:
                    Message start = Message.obtain();
                    start.what = 3;
                    controllerHandler.sendMessage(start);
                    transitionTo(WifiSyncStateMachine.this.readyState);
                    break;
                // Fallback after a disconnect, new-network or inactivity close: stop the daemon on
                // this thread and wait in WifiDisconnect.
                case 18:
                    shareManager.stopHnSyncd();
                    instance.transitionTo(wifiDisconnectState);
                    break;
                // Fallback after a discovery-name change: stop the daemon and go to Ready, where
                // discoveryNameChanged triggers the reopen.
                case 19:
                    shareManager.stopHnSyncd();
                    instance.transitionTo(readyState);
                    break;
                // Screen changes are deferred until the close ends, so Ready can restart the
                // server on screen-on.
                case 21:
                    ElneDorLog.detailLog("SyncStateMachine", "waiting for the last shutdown finished, and do "
                        + "restart util ReadyState. mScreenOn = ", screenOn);
                    WifiSyncStateMachine.this.deferMessage(msg);
                    break;
                default:
                    ElneDorLog.logError("SyncStateMachine", "Closing Unhandle Msg:" + msg.what);
                    return false;
            }
            return true;
        }
    }

    /**
     * Starts the server. Entry posts a daemon start to the controller thread, each code 2 then
     * posts a Samba start, and code 3 ends the attempt with its retCode; codes 4 and 7 are
     * deferred until the attempt ends.
     */
    class OpeningState extends State {
        /**
         * Counts code 2 replies in this Opening pass; reset on entry.
         */
        int retryCount;

        @Override
        public void enter() {
            ElneDorLog.detailLog("SyncStateMachine", "Opening enter");
            discoveryNameChanged = false;
            // A queued service-gone message (11) from before this start is dropped so it cannot
            // cut the new attempt short.
            WifiSyncStateMachine.this.removeMessages(11);

            NotificationHelper.getInstance().removeNotification(context);
            Message msg = Message.obtain();
            msg.what = 0;
            controllerHandler.sendMessage(msg);
            retryCount = 0;
        }

        @Override
        public boolean processMsg(Message msg) {
            if (msg == null) {
                return false;
            }
            ElneDorLog.detailLog("SyncStateMachine", "Opening processMsg", msg.what);
            switch (msg.what) {
                // Trace: counts 1 to 9 post a Samba start (code 1), count 10 posts a daemon
                // restart (code 0), counts 11 to 19 post Samba starts again, count 20 restarts,
                // and so on.
                case 2:
                    hnsyncServiceReady = true;
                    Message sambaDaemonStartMsg = Message.obtain();
                    retryCount++;
                    // every tenth attempt restarts the daemon instead of polling it again
                    if (retryCount % 10 != 0) {
                        ElneDorLog.detailLog("SyncStateMachine", "get hnsync service count "
                                + "is " + retryCount);
                        sambaDaemonStartMsg.what = 1;
                    } else {
                        ElneDorLog.detailLog("SyncStateMachine", "can't get hnsync service,"
                                + " retry ctl.start");
                        sambaDaemonStartMsg.what = 0;
                    }
                    controllerHandler.sendMessage(sambaDaemonStartMsg);
                    break;
                // Waiters get applied = (retCode == 1). Success cancels the 17 fallback, starts
                // the discoverable alarm and moves to Open; any other code returns to Ready.
                case 3:
                    int retCode = msg.getData().getInt("retCode");
                    synchronized (waitLock) {
                        waitLock.setApplied(retCode == 1);
                        waitLock.notifyAll();
                    }
                    if (retCode == 1) {
                        WifiSyncStateMachine.this.removeMessages(17);
                        SyncTimeoutManager.getInstance().ensureDiscoverableAlarm(context);

                        NotificationHelper.getInstance().sendNotification(context, 2, 0);
                        if (newOpenNetworkConnecting) {
                            newOpenNetworkConnecting = false;
                        }
                        transitionTo(openState);
                    } else {
                        // For a reconnect coming from WifiDisconnect, a failed start also
                        // broadcasts the connect-new-wifi action before returning to Ready.
                        if (connectToOldWifi) {
                            Intent intent = new Intent("com.hihonor.instantshare.action" +
                                    ".LOCAL_ACTION_CONNECT_NEW_WIFI");
                            broadcastRouter.sendBroadcast(intent);
                            transitionTo(readyState);
                            break;
                        }
                        transitionTo(readyState);
                    }
                    break;
                // A fresh message holding only the code is deferred, so the Bundle of the original
                // is not carried over.
                case 4:
                    Message wifiChangedMessage = Message.obtain();
                    wifiChangedMessage.what = 4;
                    WifiSyncStateMachine.this.deferMessage(wifiChangedMessage);
                    break;
                case 7:
                    Message wifiDisconnectMessage = Message.obtain();
                    wifiDisconnectMessage.what = 7;
                    WifiSyncStateMachine.this.deferMessage(wifiDisconnectMessage);
                    break;
                case 14:
                    Message stopHnsyncMessage = Message.obtain();
                    stopHnsyncMessage.what = 3;
                    controllerHandler.sendMessage(stopHnsyncMessage);
                    transitionTo(readyState);
                    break;
                // Fallback set by WifiDisconnectState: if no start result arrives within 2500 ms,
                // broadcast connect-new-wifi and return to Ready. A successful code 3 and
                // Opening.exit both remove it.
                case 17: {
                    Intent intent = new Intent("com.hihonor.instantshare.action" +
                            ".LOCAL_ACTION_CONNECT_NEW_WIFI");
                    broadcastRouter.sendBroadcast(intent);
                    instance.transitionTo(readyState);
                    break;
                }
                // Fallback set by ReadyState.enter for a discovery-name restart, with the same
                // action as code 17.
                case 20: {
                    Intent startActWifiIntent = new
                            Intent("com.hihonor.instantshare.action.LOCAL_ACTION_CONNECT_NEW_WIFI");
                    broadcastRouter.sendBroadcast(startActWifiIntent);
                    instance.transitionTo(readyState);
                    break;
                }
                default:
                    ElneDorLog.logError("SyncStateMachine", "Opening Unhandle Msg:" + msg.what);
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            ElneDorLog.detailLog("SyncStateMachine", "Opening exit");
            // Both fallbacks are removed so they cannot fire after Opening has already ended.
            WifiSyncStateMachine.this.removeMessages(17);
            WifiSyncStateMachine.this.removeMessages(20);
            connectToOldWifi = false;
        }
    }

    /**
     * Idle state. Entry clears device info and may restart at once after a discovery-name change.
     * Leaving it registers the Wi-Fi receiver, and a Wi-Fi code 6 or 7 received while Ready
     * unregisters it again.
     */
    class ReadyState extends State {
        @Override
        public void enter() {
            ElneDorLog.detailLog("SyncStateMachine", "Ready enter");
            if (!newOpenNetworkConnecting) {
                currentNetwork = null;
            }
            shareManager.clearDeviceInfo();
            // Restart after a name change: with Wi-Fi up, go to Opening with a new snapshot and
            // arm code 20 after 2500 ms; otherwise wait in WifiDisconnect.
            if (discoveryNameChanged) {
                ElneDorLog.logInfo("SyncStateMachine", "doing Restart!");
                discoveryNameChanged = false;
                wifiConnected = ShareUtils.isWifiNetworkConnected(context);
                if (wifiConnected) {
                    transitionTo(openingState);
                    currentNetwork = WifiSnapshot.capture(context, wifiConnected);
                    WifiSyncStateMachine.this.sendMessageDelayed(20, 2500L);
                } else {
                    transitionTo(wifiDisconnectState);
                }
            }
        }

        @Override
        public boolean processMsg(Message msg) {
            if (msg == null) {
                return false;
            }
            ElneDorLog.detailLog("SyncStateMachine", "Ready processMsg", msg.what);
            // arg1 matters only for code 21, where the screen receiver sets it to 1 or -1.
            int screenStatus = msg.arg1;
            switch (msg.what) {
                // Open request: reads the current connection and snapshots it, then goes to
                // Opening if connected. Without Wi-Fi, waiters are released with applied true and
                // the machine waits in WifiDisconnect.
                case 1:
                    serverSelfStarted = false;
                    wifiConnected = ShareUtils.isWifiNetworkConnected(context);
                    currentNetwork = WifiSnapshot.capture(context, wifiConnected);
                    if (wifiConnected) {
                        transitionTo(openingState);
                    } else {
                        synchronized (waitLock) {
                            waitLock.setApplied(true);
                            waitLock.notifyAll();
                        }
                        transitionTo(wifiDisconnectState);
                    }
                    DataReport.reportHnSyncSwitchDiscoverable(1);
                    break;
                case 11:
                    hnsyncServiceReady = false;
                    break;
                case 14:
                    Message stopHnsyncMessage = Message.obtain();
                    stopHnsyncMessage.what = 3;
                    controllerHandler.sendMessage(stopHnsyncMessage);
                    break;
                // Reopens only when screenOn is true, this message says on, and serverSelfStarted
                // is set; pending code 23 is then cancelled and code 1 queued.
                case 21:
                    ElneDorLog.detailLog("SyncStateMachine", "ScreenOn", screenOn, "screen"
                            + "Status", screenStatus, "ServerSelfStart", serverSelfStarted);
                    if (screenOn && screenStatus == 1 && serverSelfStarted) {
                        WifiSyncStateMachine.this.removeMessages(23);
                        serverSelfStarted = false;
                        ElneDorLog.detailLog("SyncStateMachine", "cancel the  SCREEN_OFF_DEAD_TIMER, and screen on :OPEN_SAMBA_SERVER");
                        WifiSyncStateMachine.this.sendEmptyMessage(1);
                    }
                    break;
                // A Wi-Fi change while idle removes the notification only in notification states 3
                // or 4, then stops watching Wi-Fi until Ready is left again.
                case 6:
                case 7:
                    int currentNotificationStatus = NotificationHelper.getInstance().getState();
                    if (currentNotificationStatus == 3 || currentNotificationStatus == 4) {
                        NotificationHelper.getInstance().removeNotification(context);
                    }
                    if (wifiReceiverRegistered) {
                        context.unregisterReceiver(wifiStateReceiver);
                        wifiReceiverRegistered = false;
                    }
                    break;
                default:
                    ElneDorLog.logError("SyncStateMachine", "Ready Unhandle Msg:" + msg.what);
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            ElneDorLog.detailLog("SyncStateMachine", "Ready exit");
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Guarded because Ready can be left while the receiver is still registered from an
            // earlier exit.
            if (!wifiReceiverRegistered) {
                context.registerReceiver(wifiStateReceiver, filter, Context.RECEIVER_EXPORTED);
                wifiReceiverRegistered = true;
            }
        }
    }

    /**
     * The server is stopped and waits for Wi-Fi to return; entry shows this state's notification.
     */
    class WifiDisconnectState extends State {
        @Override
        public void enter() {
            ElneDorLog.detailLog("SyncStateMachine", "WifiDisconnect enter");
            NotificationHelper.getInstance().sendNotification(context, 1, 0);
        }

        @Override
        public boolean processMsg(Message msg) {
            if (msg == null) {
                return false;
            }
            switch (msg.what) {
                // Code 4 here releases waiters with applied true, clears the notification and
                // returns to Ready, reporting the discoverable switch as off.
                case 4:
                    synchronized (waitLock) {
                        waitLock.setApplied(true);
                        waitLock.notifyAll();
                    }
                    NotificationHelper.getInstance().removeNotification(context);
                    transitionTo(readyState);
                    DataReport.reportHnSyncSwitchDiscoverable(0);
                    break;
                // Reconnection: a known network (equal snapshot) or a secured one reopens through
                // Opening, with the code 17 fallback after 2500 ms. A new open network is not
                // served: the connect-new-wifi action is broadcast and the machine goes to Ready.
                // OldWifi false with OpenWifi true takes that second branch.
                case 6:
                    boolean oldWifi = msg.getData().getBoolean("OldWifi", false);
                    boolean openWifi = msg.getData().getBoolean("OpenWifi", false);
                    if (oldWifi || !openWifi) {
                        ElneDorLog.detailLog("SyncStateMachine", "Connect to old/none open "
                                + "wifi network");
                        Message connectOldWifi1Message = Message.obtain();
                        connectOldWifi1Message.what = 17;
                        WifiSyncStateMachine.this.sendMessageDelayedWithMsg(connectOldWifi1Message,
                                OPENNING_TRANSFER_STATUS_TIME);
                        connectToOldWifi = true;
                        transitionTo(WifiSyncStateMachine.this.openingState);
                        break;
                    } else {
                        Intent intent = new Intent("com.hihonor.instantshare.action.LOCAL_ACTION_CONNECT_NEW_WIFI");
                        broadcastRouter.sendBroadcast(intent);
                        newOpenNetworkConnecting = true;
                        ElneDorLog.detailLog("SyncStateMachine", "Connect to new open wifi network");
                        NotificationHelper.getInstance().sendNotification(context, 3, 0);
                        transitionTo(readyState);
                        break;
                    }
                case 11:
                    hnsyncServiceReady = false;
                    break;
                default:
                    ElneDorLog.logError("SyncStateMachine", "WifiDisconnect Unhandle Msg:" + msg.what);
                    return false;
            }
            return true;
        }

        @Override
        public void exit() {
            ElneDorLog.detailLog("SyncStateMachine", "WifiDisconnectState.exit");
        }
    }

    /**
     * Runs ShareManager operations on handlerThread in the order posted: 0 starts the daemon, 1
     * starts Samba, 2 stops Samba, 3 stops the daemon, 5 rescans media, and 4 handles a Wi-Fi
     * change; other codes are ignored. These codes are separate from the state machine's codes.
     */
    class ControllerHandler extends Handler {
        public ControllerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            super.handleMessage(msg);
            ElneDorLog.detailLog("SyncStateMachine", "ControllerHandler.handleMessage what = ",
                    msg.what);
            switch (msg.what) {
                case 0:
                    WifiSyncStateMachine.this.shareManager.startHnSyncd();
                    break;
                case 1:
                    WifiSyncStateMachine.this.shareManager.startSambaServer();
                    break;
                case 2:
                    WifiSyncStateMachine.this.shareManager.stopSambaServer();
                    break;
                case 3:
                    WifiSyncStateMachine.this.shareManager.stopHnSyncd();
                    break;
                case 5:
                    WifiSyncStateMachine.this.shareManager.refreshMediaScan();
                    break;
                case 4:
                    boolean connected = msg.getData().getBoolean("connected", false);
                    boolean isopen = msg.getData().getBoolean("isopen", false);
                    // Called through the static instance, so the snapshot capture and comparison
                    // in handleWifiConnection run here on the controller thread, not on the state
                    // machine thread.
                    WifiSyncStateMachine.instance.handleWifiConnection(connected, isopen);
                    break;
                default:
                    break;
            }
        }
    }
}
