/*
 * Coordinates the lifecycle of a cross-device link with a nearby peer: BLE-connect, hotspot, STA,
 * connect success or failure, and disconnect callbacks arrive here. They update a small set of
 * shared flags (connectedWithIos, bleConnected, linkState, linkType, disconnectByLocal) and drive
 * capsule notifications through CapsuleManager. They also fill and report DFX entries through
 * TeldeLioReporter and forward status codes through TalroRelInterfaceProxy. Delayed work runs on
 * one MessageHandler bound to the IosLinkThread looper: the deferred connect-start capsule, the
 * disconnect capsule and its timed removal, note generation, and the actual disconnect. Most
 * callbacks return early once connectedWithIos is true, so a live connection is not disturbed by a
 * second peer's events.
 */
package app.link;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hihonor.android.app.StatusBarManagerEx;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.ShareAdapter;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.nearbysdk.ConnectInfo;
import com.hihonor.nearbysdk.ILinkReceiver;
import com.hihonor.nearbysdk.NearbyDevice;

import app.capsule.CapsuleManager;
import app.teldelio.ConnectDfxEntry;
import app.teldelio.TeldeLioReporter;
import app.teldelio.LinkFailDfxEntry;
import app.elnedor.utils.CrossBrandBigDataUtils;
import app.elnedor.utils.ElneDorLog;
import app.share.settings.BusyBusinessManager;
import app.share.settings.SuperDeviceManager;
import app.card.MibeLorManager;
import app.capability.LinkWithIosUtil;
import app.event.TalroRelInterfaceProxy;
import app.note.NoteManager;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Single process-wide instance; all state lives in instance fields, and the lock-guarded ones are
 * reached only through the accessors below.
 */
public class LinkWithIosManager {
    private static final String TAG = "LinkWithIosManager";

    /**
     * Message codes switched on in MessageHandler.handleMessage; hasMessages and removeMessages
     * also match on these values, so each code must stay distinct.
     */
    private static final int MESSAGE_DELAY_CONFIRM = 3;

    private static final int MESSAGE_DELAY_REMOVE_DISCONNECT_NOTIFICATION = 4;

    private static final int MESSAGE_DELAY_SHOW_DISCONNECT_NOTIFICATION = 5;

    private static final int MESSAGE_DELAY_SHOW_CONNECT_START_NOTIFICATION = 6;

    private static final int MESSAGE_GENERATE_NEW_NOTE_MESSAGE = 7;

    /**
     * 3 * 1000 = 3000 ms that the disconnect capsule stays visible before its removal message
     * fires.
     */
    private static final long TIME_DELAY_FOR_REMOVE_DISCONNECT_NOTIFICATION = 3 * 1000;


    /**
     * Delay between onDisconnect and showing the disconnect capsule; with the 3000 ms removal,
     * that capsule is visible from about 150 ms to 3150 ms after onDisconnect.
     */
    private static final long TIME_DELAY_FOR_SHOW_DISCONNECT_NOTIFICATION = 150;

    /**
     * Wait after collapsing an expanded notification panel before the connect-start capsule is
     * shown.
     */
    private static final long TIME_DELAY_FOR_SHOW_CONNECT_START_NOTIFICATION = 500;

    /**
     * Read/write lock pair obtained from IosLinkHelper; it guards bleConnected, connectedWithIos,
     * closeMobileData, receiver and linkState in their accessors, and agreeConnect/disagreeConnect
     * hold the read side while calling the receiver.
     */
    private final ReentrantReadWriteLock.ReadLock readLock = IosLinkHelper.getReadLock();

    private final ReentrantReadWriteLock.WriteLock writeLock = IosLinkHelper.getWriteLock();

    /**
     * True from an accepted onBleConnected until resetConnectState; it makes getLinkRole return
     * "sink" and selects the receive branch in the DFX reports.
     */
    private boolean bleConnected;

    /**
     * Set true by onConnectSuccess and false by onDisconnect or onDestroyClear; while true, the
     * failure and hotspot/STA callbacks return without changes.
     */
    private boolean connectedWithIos;

    /**
     * Set by disconnectDevice and cleared by resetConnectState; onDisconnect reads it to skip the
     * disconnect capsule and to pick DFX release type 1 rather than 4.
     */
    private boolean disconnectByLocal;

    /**
     * Receiver from the latest accepted onBleConnected; agreeConnect and disagreeConnect answer
     * the pending link through it.
     */
    private ILinkReceiver receiver;

    private boolean qrCodeMode;

    /**
     * Guarded by the synchronized init and deInit, so repeated calls of either are no-ops.
     */
    private boolean initialized;

    /**
     * Bound to the IosLinkThread looper; created in init or lazily by getHandler.
     */
    private Handler handler;

    /**
     * Latest LinkEvent written by the callbacks; read through getLinkState under the read lock.
     */
    private LinkEvent linkState;

    /**
     * Starts at 2, becomes 3 in onStaConnected and goes back to 2 in resetConnectState; copied
     * into the connect and disconnect DFX entries.
     */
    private int linkType = 2;

    private boolean closeMobileData;

    private boolean needDisappear = false;

    /**
     * Holder idiom: the JVM initializes SingletonHolder once, on the first getInstance call, which
     * creates INSTANCE lazily.
     */
    private static final class SingletonHolder {
        static final LinkWithIosManager INSTANCE = new LinkWithIosManager();
    }

    public static LinkWithIosManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runs only when the capability check passes; a failed check leaves initialized false, so a
     * later init tries again.
     */
    public synchronized void init() {
        if (initialized) {
            ElneDorLog.logInfo(TAG, "already init.");
            return;
        }
        if (!LinkWithIosUtil.checkCapability()) {
            ElneDorLog.logWarn(TAG, "checkCapability not pass, no need init.");
            return;
        }
        IosProfileManager.getInstance().init();
        handler = new MessageHandler(IosLinkThread.obtainLooper());

        initialized = true;
    }

    private LinkWithIosManager() {
        // this method is empty
    }

    /**
     * Accepts an incoming link: stores the receiver and marks BLE connected before checking the
     * sender device, so a null sender still leaves bleConnected true and state BLE_CONNECTED, but
     * shows no capsule.
     */
    public void onBleConnected(String deviceId, ILinkReceiver iLinkReceiver) throws RemoteException {
        if (iLinkReceiver == null) {
            ElneDorLog.logWarn(TAG, "onBleConnected occur error: illegal param");
            return;
        } else if (!IosLinkHelper.canAcceptLink(iLinkReceiver)) {
            return;
        }

        setReceiver(iLinkReceiver);
        setBleConnected(true);
        setLinkState(LinkEvent.BLE_CONNECTED);

        NearbyDevice nearbyDevice = iLinkReceiver.getSenderDevice();
        if (nearbyDevice == null) {
            ElneDorLog.logWarn(TAG, "onBleConnected occur error: illegal device");
            return;
        }

        LinkWithIosDeviceManager.getInstance().setNearbyDevice(nearbyDevice, deviceId);

        // With the panel expanded, the capsule is deferred: the panel is collapsed and the
        // connect-start message is re-posted 500 ms later. Removing any pending copy first means
        // repeated calls inside the window show only one capsule.
        if (StatusBarManagerEx.isNotificationsPanelExpand(getContext())){
            ElneDorLog.logWarn(TAG, "isNotificationsPanelExpand, delay show capsule.");
            LinkWithIosUtil.collapseStatusBar(getContext());
            if (getHandler().hasMessages(MESSAGE_DELAY_SHOW_CONNECT_START_NOTIFICATION)) {
                ElneDorLog.logInfo(TAG, "remove MESSAGE_DELAY_SHOW_CONNECT_START_NOTIFICATION");
                getHandler().removeMessages(MESSAGE_DELAY_SHOW_CONNECT_START_NOTIFICATION);
            }
            getHandler().sendEmptyMessageDelayed(MESSAGE_DELAY_SHOW_CONNECT_START_NOTIFICATION,
                    TIME_DELAY_FOR_SHOW_CONNECT_START_NOTIFICATION);
        } else {
            showConnectStartNotification(nearbyDevice);
        }
    }

    /**
     * Shows the connect-start capsule and records its id. In fold half mode the link is refused
     * instead through disagreeConnect(-1); no capsule id was recorded then, hence -1.
     */
    private void showConnectStartNotification(NearbyDevice nearbyDevice) {
        if (nearbyDevice == null) {
            ElneDorLog.logWarn(TAG, "showConnectStartNotification error.");
            return;
        }

        // In this mode a one-touch sender cancels the receive, and any other sender gets the
        // MibeLor view shown; both paths then reject the link.
        if (ShareUtils.isFoldScreenHalfMode()) {
            if (TalroRelInterfaceProxy.getInstance().isOneTouchDevice(nearbyDevice)) {
                TalroRelInterfaceProxy.getInstance().cancelReceive();
            } else {
                MibeLorManager.getInstance().show(getContext());
            }
            ElneDorLog.logWarn(TAG, "isVertFoldOuterScreen !");
            disagreeConnect(-1);
            return;
        }

        //show capsule notification
        CapsuleManager.getInstance().setNotificationIdByDeviceId(
                nearbyDevice.getSummary(), "showConnectStartNotification");
        // The device summary is bound to a notification id first, then the capsule is shown. A
        // return of -1 means the capsule failed, and the stored id is left unchanged then.
        int notificationId = CapsuleManager.getInstance().showCapsuleNotification(ElneDorApplication.a(),
                CapsuleManager.CapsuleStatus.IOS_CONNECT_START, nearbyDevice, true);
        ElneDorLog.logWarn(TAG, "onBleConnected notification id: " + notificationId);
        if (notificationId != -1) {
            CapsuleManager.getInstance().setIosConnectedNotificationId(notificationId, "onBleConnected");
        } else {
            ElneDorLog.logWarn(TAG, "showCapsuleNotification failed!");
        }

        // Status 1001 is sent whether or not the capsule was shown.
        TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(nearbyDevice, 1001, 0);
    }

    public boolean isNeedDisappear() {
        return needDisappear;
    }

    public void setNeedDisappear(boolean needDisappear, String reason) {
        ElneDorLog.logWarn(TAG, reason + " setNeedDisappear : " + needDisappear);
        this.needDisappear = needDisappear;
    }

    /**
     * Ignored while another peer is connected. Otherwise it reports, clears the capsule and stored
     * id, resets the flags, cancels connecting and forwards status 1004 with the callback code.
     */
    public void onConnectFailure(NearbyDevice nearbyDevice, int callBackCode) {
        if (isConnectedWithIos()) {
            ElneDorLog.logWarn(TAG, "onConnectFailure, but current connected with other device. no need deal");
            return;
        }

        // Reporting must come before resetConnectState, because reportConnectFailure reads
        // bleConnected and linkType, which the reset overwrites.
        reportConnectFailure(nearbyDevice, callBackCode);
        setLinkState(LinkEvent.CONNECT_FAILED);
        // 2 remove current capsule notification
        int notificationId = CapsuleManager.getInstance().getIosConnectedId("onConnectFailure");
        ElneDorLog.logInfo(TAG, "onConnectFailure notification id: " + notificationId);
        CapsuleManager.getInstance().removeCapsuleById(notificationId);
        CapsuleManager.getInstance().setIosConnectedNotificationId(-1, "onConnectFailure");

        // cancelConnecting gets true only when LinkWithIosDeviceManager holds no connected device.
        resetConnectState("onConnectFailure");
        // 3 cancel connecting
        IosProfileManager.getInstance().cancelConnecting(
            LinkWithIosDeviceManager.getInstance().getConnectedDevice() == null);

        TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(nearbyDevice, 1004, callBackCode);
    }

    /**
     * Fills the current connect entry and reports it. Swap the brand and device-type fields by
     * role: bleConnected true logs "current receive" with reportSide 2, otherwise "current send"
     * with reportSide 1. A null entry skips the report entirely.
     */
    private void reportConnectFailure(NearbyDevice nearbyDevice, int callBackCode) {
        ConnectDfxEntry dfxEntry = TeldeLioReporter.getConnectEntry();
        if (dfxEntry == null) {
            ElneDorLog.logWarn(TAG, "reportConnectFailure failed: null entry");
            return;
        }
        dfxEntry.setLinkType(linkType);
        if (isBleConnected()) {
            ElneDorLog.logWarn(TAG, "reportConnectFailure, current receive.");
            dfxEntry.setRecvBrand("HONOR");
            dfxEntry.setSendBrand("APPLE");
            dfxEntry.setReportSide(2);
            // A null device falls back to type 2 for the sender.
            dfxEntry.setSendDevType(nearbyDevice != null
                    ? CrossBrandBigDataUtils.convertNearbyDeviceType(nearbyDevice.getDeviceType()) : 2);
            dfxEntry.setRecvDevType(CrossBrandBigDataUtils.getDeviceCharacteristicType());
        } else {
            ElneDorLog.logWarn(TAG, "reportConnectFailure, current send.");
            dfxEntry.setRecvBrand("APPLE");
            dfxEntry.setSendBrand("HONOR");
            dfxEntry.setReportSide(1);
            dfxEntry.setSendDevType(CrossBrandBigDataUtils.getDeviceCharacteristicType());
            dfxEntry.setRecvDevType(2);
        }
        dfxEntry.setConnectEndTime(System.currentTimeMillis());
        dfxEntry.setResultCode(callBackCode);
        TeldeLioReporter.reportConnectFailed();
    }

    /**
     * Rejects a null device or one with an empty summary, because the summary keys the capsule id.
     * Then it marks connected, opens the disconnect DFX record, switches the capsule to success
     * and publishes the connected device.
     */
    public void onConnectSuccess(NearbyDevice nearbyDevice, int notificationId) {
        if (nearbyDevice == null || TextUtils.isEmpty(nearbyDevice.getSummary())) {
            ElneDorLog.logWarn(TAG, "onConnectSuccess error: device is illegal");
            return;
        }

        setConnectedWithIos(true);
        // 1, fill connect result record
        fillConnectRecord(nearbyDevice);

        // 2 init the capsule notification id if none is set yet
        initCapsuleStateOnConnect(nearbyDevice.getSummary());

        // The id returned for the success capsule replaces the stored one, so later failure or
        // disconnect handling acts on this capsule.
        int showId  = CapsuleManager.getInstance().updateCapsuleForIosStatus(getContext(),
                CapsuleManager.CapsuleStatus.IOS_CONNECT_SUCCESS, nearbyDevice, true, "onConnectSuccess");
        ElneDorLog.logInfo(TAG, "onConnectSuccess, showId: " + showId);
        CapsuleManager.getInstance().setIosConnectedNotificationId(showId, "onConnectSuccess");

        setLinkState(LinkEvent.CONNECT_SUCCESS);
        // 4 set connected device
        LinkWithIosDeviceManager.getInstance().setConnectedDevice(nearbyDevice);
        // Published after setConnectedDevice, so the profile side sees CONNECT_SUCCESS with the
        // device already stored.
        IosProfileManager.getInstance().postLinkState(LinkEvent.CONNECT_SUCCESS);

        TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(nearbyDevice, 1006, 0);
    }

    /**
     * Binds the summary to a notification id only when no capsule id is stored (-1), for example
     * after showCapsuleNotification failed or after a disconnect cleared it.
     */
    private void initCapsuleStateOnConnect(String deviceId) {
        if (CapsuleManager.getInstance().getIosConnectedId("init success") == -1) {
            ElneDorLog.logWarn(TAG, "initCapsuleStateWhenConnectSuccessIfNeeded");
            CapsuleManager.getInstance().setNotificationIdByDeviceId(deviceId, "connect success");
        }
    }

    /**
     * Creates a fresh disconnect entry at connect time, so its start time is the connect moment;
     * reportDisconnectIfNeeded later adds the end time and code.
     */
    private void fillConnectRecord(NearbyDevice nearbyDevice) {
        TeldeLioReporter.createDisconnectEntry();
        LinkFailDfxEntry dfxEntry = TeldeLioReporter.getDisconnectEntry();
        dfxEntry.setStartTime(System.currentTimeMillis());
        dfxEntry.setLinkType(linkType);
        dfxEntry.setReportSide(bleConnected ? 2 : 1);
        dfxEntry.setLocalDevType(CrossBrandBigDataUtils.getDeviceCharacteristicType());
        dfxEntry.setRemoteDevType(CrossBrandBigDataUtils.convertNearbyDeviceType(nearbyDevice.getDeviceType()));
    }

    /**
     * Ignored when nothing is connected, so only the first of repeated disconnect callbacks takes
     * effect.
     */
    public void onDisconnect(NearbyDevice nearbyDevice, int disConnectErrCode) {
        if (!connectedWithIos) {
            ElneDorLog.logWarn(TAG, "onDisconnect, but there is no device connected.");
            return;
        }

        setConnectedWithIos(false);
        // 1, remove current capsule notification
        if (CapsuleManager.isCapsuleSupported()) {
            ElneDorLog.logInfo(TAG, "onDisconnect, removeCurrentCapsuleNotification.");
            CapsuleManager.getInstance().removeCurrentCapsule();
        }
        // 2, report disconnect connect result record
        reportDisconnectIfNeeded(nearbyDevice, disConnectErrCode);

        // The report above has to run before removeConnectedDevice and resetConnectState: it
        // compares against the stored connected device and reads disconnectByLocal.
        setLinkState(LinkEvent.DISCONNECT);
        // 3, show disconnect notification later unless disconnected by local
        if (!disconnectByLocal) {
            // The disconnect capsule is only shown for remote or unrequested disconnects; a local
            // disconnect relies on the capsule removal above.
            ElneDorLog.logInfo(TAG, "no disconnect by local. show disconnect notification later");
            delayShowDisconnectNotification(nearbyDevice);
        } else {
            ElneDorLog.logWarn(TAG, "disconnect by local.");
        }

        // 4, remove connected device
        LinkWithIosDeviceManager.getInstance().removeConnectedDevice();

        resetConnectState("onDisconnect");
        // 5 cancel connecting
        IosProfileManager.getInstance().cancelConnecting(true);

        // Status 1005 carries the raw disconnect error code.
        TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(nearbyDevice, 1005, disConnectErrCode);
    }

    /**
     * Reports only when the callback's device matches the stored connected device. For example, a
     * local disconnect with code 0 reports release type 1 and end time now; a remote one reports
     * release type 4.
     */
    private void reportDisconnectIfNeeded(NearbyDevice nearbyDevice, int disConnectErrCode) {
        if (!IosLinkHelper.isSameDevice(LinkWithIosDeviceManager.getInstance().getConnectedDevice(),
                nearbyDevice)) {
            ElneDorLog.logWarn(TAG, "reportDisconnectIfNeeded: not same device, no need deal.");
            return;
        }
        ElneDorLog.logInfo(TAG, "report disconnect start: " + disConnectErrCode);
        LinkFailDfxEntry dfxEntry = TeldeLioReporter.getDisconnectEntry();
        dfxEntry.setEndTime(System.currentTimeMillis());
        dfxEntry.setLinkFailCode(disConnectErrCode);
        dfxEntry.setReleaseType(disconnectByLocal ? 1 : 4);
        TeldeLioReporter.reportDisconnect();
    }

    /**
     * Returns the role and link-type flags to their defaults after a failure, disconnect or
     * destroy; the next connect starts from bleConnected false and linkType 2.
     */
    private void resetConnectState(String occurStage) {
        ElneDorLog.logWarn(TAG, "resetConnectState: " + occurStage);
        setBleConnected(false);
        setLinkType(2);
        disconnectByLocal = false;
    }

    /**
     * Declines the pending link on the receiver. A RemoteException is only logged, since the
     * handler thread has no caller to rethrow to.
     */
    private void handleDelayConfirm(ILinkReceiver iLink) {
        if (iLink == null) {
            ElneDorLog.logWarn(TAG, "handleDelayConfirm receiver is null");
            return;
        }
        try {
            iLink.confirmLinkResult(false);
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "confirmLinkResult false error: " + e.getMessage());
        }
    }

    /**
     * Records HOTSPOT_EXIST and answers policy 0 on the receiver; skipped while connected or when
     * the receiver is null.
     */
    public void onHotspotExist(ILinkReceiver iLinkReceiver) throws RemoteException {
        if (isConnectedWithIos()) {
            ElneDorLog.logWarn(TAG, "onHotspotExist, but current connected with other device. no need deal");
            return;
        }
        if (iLinkReceiver == null) {
            ElneDorLog.logWarn(TAG, "onHotspotExist iLinkReceiver is null.");
            return;
        }

        setLinkState(LinkEvent.HOTSPOT_EXIST);
        iLinkReceiver.confirmPolicy(0);
    }

    /**
     * Only records and posts HOTSPOT_STARTED; connectInfo is not read here.
     */
    public void onHotspotStarted(ConnectInfo connectInfo) {
        if (isConnectedWithIos()) {
            ElneDorLog.logWarn(TAG, "onHotspotStarted, but current connected with other device. no need deal");
            return;
        }

        // 1, set link state
        setLinkState(LinkEvent.HOTSPOT_STARTED);

        // 2, post link state to ios
        IosProfileManager.getInstance().postLinkState(LinkEvent.HOTSPOT_STARTED);
    }

    /**
     * Every failure sets HOTSPOT_START_FAILED, but only result code -2 also shows abnormal toast
     * 1014.
     */
    public void onHotspotStartFail(int resultCode) {
        if (isConnectedWithIos()) {
            ElneDorLog.logWarn(TAG, "onHotspotStartFail: "+ resultCode + ", but current connected with other device. no need deal");
            return;
        }

        // 1, set link state
        setLinkState(LinkEvent.HOTSPOT_START_FAILED);

        if (resultCode == -2){
            ElneDorLog.logWarn(TAG, "dealWhenP2PExist show toast, ble connected: " + isBleConnected());
            BusyBusinessManager.getInstance().showAbnormalToast(getContext(), 1014, "", "");
        }
    }

    /**
     * Leaves QR-code mode and resets the share profile before recording HOTSPOT_STOPPED; skipped
     * while connected.
     */
    public void onHotspotStopped() {
        if (isConnectedWithIos()) {
            ElneDorLog.logWarn(TAG, "onHotspotStopped, but current connected with other device. no need deal");
            return;
        }
        ElneDorLog.logWarn(TAG, "onHotspotStopped, no device connected. reset profile");
        setQrCodeMode(false);
        SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();

        setLinkState(LinkEvent.HOTSPOT_STOPPED);
    }

    /**
     * The capsule info is refreshed even when no connect entry can be obtained; the session id is
     * stored on the existing or new connect entry.
     */
    public void onSessionIdCreated(NearbyDevice device, String linkSessionId) {
        ElneDorLog.logInfo(TAG, "onSessionIdCreated: " + linkSessionId);
        CapsuleManager.getInstance().updateCapsuleInfoIfNeeded(device);
        ConnectDfxEntry dfxEntry = createConnectEntryIfNeeded();
        if (dfxEntry == null) {
            ElneDorLog.logWarn(TAG, "this should never happen.");
            return;
        }
        dfxEntry.setSessionId(linkSessionId);
    }

    /**
     * Reuses the current connect entry so a repeated session id overwrites the same entry rather
     * than starting a new one.
     */
    private ConnectDfxEntry createConnectEntryIfNeeded() {
        ElneDorLog.logInfo(TAG, "createConnectEntryIfNeeded");
        if (TeldeLioReporter.getConnectEntry() != null) {
            ElneDorLog.logInfo(TAG, "already create connect entry.");
            return TeldeLioReporter.getConnectEntry();
        }
        return TeldeLioReporter.createConnectEntry();
    }

    /**
     * Link type 3 is set before the state is posted, so any DFX entry filled after this sees 3
     * until resetConnectState.
     */
    public void onStaConnected(String connectIp) {
        if (isConnectedWithIos()) {
            ElneDorLog.logWarn(TAG, "onStaConnected, but current connected with other device. no need deal");
            return;
        }

        // 1, set link state
        setLinkState(LinkEvent.STA_CONNECTED);

        // 2, set link type
        setLinkType(3);

        // 3, post link state
        IosProfileManager.getInstance().postLinkState(LinkEvent.STA_CONNECTED);
    }

    /**
     * Unlike onDisconnect it runs unconditionally, sends no report or status code and shows no
     * disconnect capsule; it only removes the stored capsule and clears the device and flags.
     */
    public void onDestroyClear() {
        ElneDorLog.logWarn(TAG, "onDestroyClear");
        int notificationId = CapsuleManager.getInstance().getIosConnectedId("onDestroyClear");
        ElneDorLog.logInfo(TAG, "onDestroyClear notification id: " + notificationId);
        CapsuleManager.getInstance().removeCapsuleById(notificationId);
        LinkWithIosDeviceManager.getInstance().removeConnectedDevice();
        SuperDeviceManager.getInstance().resetProfileStatusForShareToOthers();
        setConnectedWithIos(false);

        resetConnectState("onDestroyClear");

        setLinkState(LinkEvent.DISCONNECT);
    }

    /**
     * disconnectDevice only posts the disconnect, so the capsule is removed and the stored id
     * cleared before the disconnect runs. disconnectByLocal is already true when onDisconnect
     * arrives, so no disconnect capsule follows.
     */
    public void disconnectFromDynamicIsland(int notificationId) {
        ElneDorLog.logWarn(TAG, "disconnectFromDynamicIsland: " + notificationId);
        disconnectDevice(true);
        CapsuleManager.getInstance().removeCapsuleById(notificationId);
        CapsuleManager.getInstance().setIosConnectedNotificationId(-1, "disconnectFromDynamicIsland");
    }

    /**
     * The read lock keeps setReceiver, which takes the write lock, from swapping the receiver
     * mid-call. A RemoteException skips status 1002, but the capsule still moves to the connecting
     * state.
     */
    public void agreeConnect(int notificationId) {
        readLock.lock();
        try {
            ElneDorLog.logInfo(TAG, "agreeConnect: " + notificationId);
            if (receiver != null) {
                receiver.confirmLinkResult(true);
                TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(receiver.getSenderDevice(), 1002, 0);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "agreeConnect: " + notificationId + ", failed! ");
        } finally {
            readLock.unlock();
        }
        //将通知切换为连接中状态
        NearbyDevice nearbyDevice = LinkWithIosDeviceManager.getInstance().getNearbyDevice();
        if (nearbyDevice != null && !TextUtils.isEmpty(nearbyDevice.getSummary())) {
            int showId = CapsuleManager.getInstance().updateCapsuleForIosStatus(ElneDorApplication.a(),
                CapsuleManager.CapsuleStatus.IOS_CONNECTING, nearbyDevice, true, "agreeConnect");
            ElneDorLog.logInfo(TAG, "agreeConnect, showId " + showId);
            CapsuleManager.getInstance().setIosConnectedNotificationId(showId, "agreeConnect");
        }

    }

    /**
     * Declines through the receiver and sends 1003, then removes the capsule by the given id even
     * if the remote call failed.
     */
    public void disagreeConnect(int notificationId) {
        readLock.lock();
        try {
            ElneDorLog.logInfo(TAG, "disagreeConnect: " + notificationId);
            if (receiver != null) {
                receiver.confirmLinkResult(false);
                TalroRelInterfaceProxy.getInstance().sendIosConnectStatus(receiver.getSenderDevice(), 1003, 0);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "disagreeConnect: " + notificationId + ", failed! ");
        } finally {
            readLock.unlock();
        }
        ElneDorLog.logWarn(TAG, "disagreeConnect. start remove capsule notification: " + notificationId);
        CapsuleManager.getInstance().removeCapsuleById(notificationId);
    }

    /**
     * The flag is stored before the device check, so it stays set even when no device is
     * connected, until the next resetConnectState. The disconnect itself is posted to the handler
     * thread, so this returns before it runs.
     */
    public void disconnectDevice(boolean disconnectByLocal) {
        ElneDorLog.logWarn(TAG, "disconnectDevice start, is user active: " + disconnectByLocal);
        this.disconnectByLocal = disconnectByLocal;

        NearbyDevice nearbyDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        if (nearbyDevice == null) {
            ElneDorLog.logWarn(TAG, "disconnectDevice error. illegal device");
            return;
        }

        // run disconnect device on the handler thread
        getHandler().post(() -> runDisconnect(nearbyDevice));
    }

    /**
     * Runs on the handler thread and delegates to realDisconnectDevice.
     */
    private void runDisconnect(NearbyDevice nearbyDevice) {
        realDisconnectDevice(nearbyDevice);
    }

    /**
     * Asks ShareAdapter to drop the device; the result arrives later through onDisconnect.
     */
    private void realDisconnectDevice(NearbyDevice nearbyDevice) {
        ElneDorLog.logWarn(TAG, "realDisconnectDevice");
        if (nearbyDevice == null) {
            return;
        }
        ShareAdapter adapter = ShareAdapter.getInstance();
        if (adapter == null) {
            ElneDorLog.logWarn(TAG, "try disconnect by ElneDorAdapter failed: adapter is null");
            return;
        }
        adapter.disconnectDevice(nearbyDevice);
    }

    /**
     * disconnectDevice(false) posts its work, so the actual disconnect can run after
     * IosProfileManager.deInit and after initialized is cleared. Since it counts as not local,
     * onDisconnect will show the disconnect capsule.
     */
    public synchronized void deInit() {
        if (!initialized) {
            ElneDorLog.logInfo(TAG, "already deInit.");
            return;
        }
        if (!LinkWithIosUtil.checkCapability()) {
            ElneDorLog.logWarn(TAG, "checkCapability not pass, no need deInit.");
            return;
        }
        disconnectDevice(false);
        closeMobileData = false;
        IosProfileManager.getInstance().deInit();
        initialized = false;
    }

    /**
     * Not lock-guarded; onHotspotStopped resets it to false.
     */
    public boolean isQrCodeMode() {
        return qrCodeMode;
    }

    public void setQrCodeMode(boolean isQrCode) {
        ElneDorLog.logWarn(TAG, "set isQrCode:" + isQrCode);
        qrCodeMode = isQrCode;
    }

    /**
     * Each read logs the value, so frequent polling produces one log line per call.
     */
    public boolean isConnectedWithIos() {
        readLock.lock();
        try {
            ElneDorLog.logWarn(TAG, "getConnectWithIOS: " + connectedWithIos);
            return connectedWithIos;
        } finally {
            readLock.unlock();
        }
    }

    public void setConnectedWithIos(boolean isConnectedWithIos) {
        writeLock.lock();
        try {
            ElneDorLog.logWarn(TAG, "setConnectWithIOS: " + isConnectedWithIos);
            connectedWithIos = isConnectedWithIos;
        } finally {
            writeLock.unlock();
        }
    }

    public boolean isBleConnected() {
        readLock.lock();
        try {
            ElneDorLog.logWarn(TAG, "getBleConnected: " + bleConnected);
            return bleConnected;
        } finally {
            readLock.unlock();
        }
    }

    public void setBleConnected(boolean isBleConnected) {
        writeLock.lock();
        try {
            ElneDorLog.logWarn(TAG, "setBleConnected:" + isBleConnected);
            bleConnected = isBleConnected;
        } finally {
            writeLock.unlock();
        }
    }

    public void setCloseMobileData(boolean closeMobileData) {
        writeLock.lock();
        try {
            ElneDorLog.logWarn(TAG, "setCloseMobileData: " + closeMobileData);
            this.closeMobileData = closeMobileData;
        } finally {
            writeLock.unlock();
        }
    }

    public void setReceiver(ILinkReceiver receiver) {
        writeLock.lock();
        try {
            this.receiver = receiver;
        } finally {
            writeLock.unlock();
        }
    }

    public void setLinkType(int linkType) {
        ElneDorLog.logWarn(TAG, "setLinkType: " + linkType);
        this.linkType = linkType;
    }

    /**
     * Lazily creates the handler when init has not run, so posting paths work even before init.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new MessageHandler(IosLinkThread.obtainLooper());
        }
        return handler;
    }

    /**
     * get link state
     *
     * @return the current link state
     */
    public LinkEvent getLinkState() {
        readLock.lock();
        try {
            return linkState;
        } finally {
            readLock.unlock();
        }
    }

    public int getLinkType() {
        return linkType;
    }

    /**
     * The BLE-connected side, which received the link, reports "sink"; otherwise "source".
     */
    public String getLinkRole() {
        return isBleConnected() ? "sink" : "source";
    }

    public Context getContext() {
        return ElneDorApplication.a();
    }

    public void setLinkState(LinkEvent linkState) {
        writeLock.lock();
        try {
            ElneDorLog.logWarn(TAG, "setLinkState: " + linkState);
            this.linkState = linkState;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Empty or null input is dropped before queuing; note generation runs on the handler thread.
     */
    public void generateNewNote(String[] paths) {
        if (paths == null || paths.length == 0) {
            return;
        }
        Message message = getHandler().obtainMessage(MESSAGE_GENERATE_NEW_NOTE_MESSAGE, paths);
        getHandler().sendMessage(message);
    }

    /**
     * Re-checks the array on the handler thread, because the message object is only known by type
     * here.
     */
    private void handleGenerateNewNote(String[] paths) {
        ElneDorLog.logWarn(TAG, "handleGenerateNewNote start");
        if (paths == null || paths.length == 0) {
            ElneDorLog.logWarn(TAG, "handleGenerateNewNote end. empty path");
            return;
        }
        NoteManager.generateNote(paths);
    }

    /**
     * post disconnect notification with 150ms delay
     */
    private void delayShowDisconnectNotification(NearbyDevice nearbyDevice) {
        ElneDorLog.logInfo(TAG, "delayShowDisconnectNotification.");

        Message message = getHandler().obtainMessage(MESSAGE_DELAY_SHOW_DISCONNECT_NOTIFICATION, nearbyDevice);
        getHandler().sendMessageDelayed(message, TIME_DELAY_FOR_SHOW_DISCONNECT_NOTIFICATION);
    }

    /**
     * The stored id is read only for the log. The capsule switches to disconnect status, its
     * returned id is queued for removal, and the stored id is set to -1 so the next connect starts
     * without one.
     */
    private void showDisconnectNotification(NearbyDevice nearbyDevice) {
        ElneDorLog.logInfo(TAG, "handleShowDisconnectNotification");
        int notificationId = CapsuleManager.getInstance().getIosConnectedId("show disconnect");
        int showId = CapsuleManager.getInstance().updateCapsuleForIosStatus(getContext(),
                CapsuleManager.CapsuleStatus.IOS_DISCONNECT, nearbyDevice, true, "handleShowDisconnectNotification");

        delayRemoveDisconnectNotification(showId);
        ElneDorLog.logInfo(TAG, "onDisconnect notification id: " + notificationId + ", showId: " + showId);
        CapsuleManager.getInstance().setIosConnectedNotificationId(-1, "disconnect");

    }

    /**
     * The id travels as a boxed Integer in msg.obj; handleMessage checks that type before removal.
     */
    private void delayRemoveDisconnectNotification(int showId) {
        ElneDorLog.logInfo(TAG, "delayRemoveDisconnectNotification start : " + showId);
        Message message = getHandler().obtainMessage(MESSAGE_DELAY_REMOVE_DISCONNECT_NOTIFICATION, showId);
        getHandler().sendMessageDelayed(message, TIME_DELAY_FOR_REMOVE_DISCONNECT_NOTIFICATION);
    }

    /**
     * Removes the capsule by the id captured when it was shown, not the current stored id; both
     * are logged to spot a mismatch.
     */
    private void handleRemoveDisconnectNotification(int showId){
        ElneDorLog.logWarn(TAG, "handleRemoveDisconnectNotification, showId: " + showId +
                ", currentId: " + CapsuleManager.getInstance().getIosConnectedId("remove disconnect"));
        CapsuleManager.getInstance().removeCapsuleById(showId);
    }

    /**
     * Reads the device when the message fires, not when it was queued, so a device set in between
     * is the one shown.
     */
    private void handleShowConnectStartNotification(){
        ElneDorLog.logInfo(TAG, "handleShowConnectStartNotification");
        NearbyDevice nearbyDevice = LinkWithIosDeviceManager.getInstance().getNearbyDevice();
        if (nearbyDevice == null){
            ElneDorLog.logWarn(TAG, "handleShowConnectStartNotification failed: empty device");
            return;
        }
        showConnectStartNotification(nearbyDevice);
    }

    /**
     * Handler for the IosLinkThread looper; the null callback means every message goes to
     * handleMessage.
     */
    private class MessageHandler extends Handler {
        MessageHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks msg.obj's type before casting; a wrong or missing object is logged
            // and dropped rather than throwing on the handler thread.
            switch (msg.what) {
                case MESSAGE_DELAY_CONFIRM:
                    if (msg.obj instanceof ILinkReceiver) {
                        ILinkReceiver receiver = (ILinkReceiver) msg.obj;
                        handleDelayConfirm(receiver);
                    } else {
                        ElneDorLog.logWarn(TAG, "illegal params");
                    }
                    break;
                case MESSAGE_DELAY_REMOVE_DISCONNECT_NOTIFICATION:
                    if (msg.obj instanceof Integer){
                        int showId = (int)msg.obj;
                        handleRemoveDisconnectNotification(showId);
                    }else{
                        ElneDorLog.logWarn(TAG, "MESSAGE_DELAY_REMOVE_DISCONNECT_NOTIFICATION illegal params");
                    }
                    break;
                case MESSAGE_DELAY_SHOW_DISCONNECT_NOTIFICATION:
                    if (msg.obj instanceof NearbyDevice){
                        NearbyDevice nearbyDevice = (NearbyDevice)msg.obj;
                        showDisconnectNotification(nearbyDevice);
                    }else{
                        ElneDorLog.logWarn(TAG, "MESSAGE_DELAY_SHOW_DISCONNECT_NOTIFICATION illegal params");
                    }
                    break;
                case MESSAGE_DELAY_SHOW_CONNECT_START_NOTIFICATION:
                    handleShowConnectStartNotification();
                    break;
                case MESSAGE_GENERATE_NEW_NOTE_MESSAGE:
                    if (msg.obj instanceof String[]) {
                        String[] paths = (String[]) msg.obj;
                        handleGenerateNewNote(paths);
                    } else {
                        ElneDorLog.logWarn(TAG, "MESSAGE_GENERATE_NEW_NOTE_MESSAGE error: illegal params");
                    }
                    break;
                default:
                    ElneDorLog.logWarn(TAG, "illegal msg: " + msg.what);
                    break;
            }
        }
    }
}
