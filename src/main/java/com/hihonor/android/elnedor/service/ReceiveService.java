/*
 * Bound service that attaches to the shared ShareAdapter as a ShareListener and turns listening on
 * when a client binds with the START_HONORSHARE_SERVICE action. Receiver registration goes through
 * checkSubscribe, which waits until the process runs as the current foreground user, that user is
 * unlocked and an adapter exists; it is tried again when the adapter reports onInitReady. Adapter
 * callbacks drive the rest: a disconnect schedules unregistering, a BLE connection cancels it, and
 * the DTCP binder is watched for death. Unbind resets the adapter status, and destroy detaches the
 * listener and tears the adapter down.
 */
package com.hihonor.android.elnedor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserManager;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.ShareAdapter;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.ui.ReceiverNotificationManager;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.nearbysdk.ConnectInfo;
import com.hihonor.nearbysdk.ILinkReceiver;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.print.HwPrinterInfo;

import share.task.ShareTaskManager;

import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import app.elnedor.utils.ElneDorLog;

public class ReceiveService extends Service implements ShareAdapter.ShareListener {
    private static final String TAG = "ReceiveService";
    /**
     * Static lock shared by all instances and held only in checkSubscribe, so readiness checks
     * from onBind and onInitReady register one at a time.
     */
    private static final Object LOCK = new Object();
    private final IBinder binder = new LocalBinder();
    /**
     * When the binder stored by onDtcpConnected dies, listening stops and the adapter is reset.
     * The recipient then unlinks itself from that binder.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            ElneDorLog.logWarn(TAG, "binderDied");
            // Marks the service destroyed in ShareLifeManager even though this Service object has
            // not received onDestroy.
            ShareLifeManager.getInstance().setReceiveServiceDestroyed();
            if (adapter != null) {
                adapter.setListening(false);
                adapter.resetStatus();
            } else {
                ElneDorLog.logWarn(TAG, "binderDied mAdapter null");
            }

            if (serviceBinder != null) {
                ElneDorLog.detailLog(TAG, "binderDied unlinkToDeath");
                // serviceBinder is left set here, so the later unlinkToDeath in onDestroy finds no
                // link and throws NoSuchElementException, which it catches.
                serviceBinder.unlinkToDeath(this, 0);
            }
        }
    };
    private ShareAdapter adapter;
    private WeakReference<ReceiveService> serviceRef;
    /**
     * userUnlocked and currentUser are set only in onCreate and default to false, so a service
     * created while the user is locked never becomes ready.
     */
    private boolean userUnlocked;
    private boolean currentUser;
    private IBinder serviceBinder;
    private ActivityManagerEx activityManager;

    private boolean isReady() {
        return currentUser && userUnlocked && adapter != null;
    }

    private void checkSubscribe() {
        synchronized (LOCK) {
            ElneDorLog.detailLog(TAG, "checkSubscribe");
            if (!isReady()) {
                return;
            }
            if (adapter == null) {
                ElneDorLog.logError(TAG, "checkSubscribe  mAdapter is null");
                return;
            }
            // Runs once for every call that finds the service ready, whether from onBind or from
            // onInitReady.
            adapter.registerReceiver();
        }
    }

    /**
     * Discovery, connection-success and online/offline callbacks, like the hotspot and printer
     * ones further down, are no-ops in this service.
     */
    @Override
    public void onDeviceFound(NearbyDevice device) {

    }

    @Override
    public void onDeviceLost(NearbyDevice device) {

    }

    @Override
    public void onConnectSuccess(NearbyDevice device) {

    }

    @Override
    public void onInitReady() {
        ElneDorLog.detailLog(TAG, "onNearbyInitReady");
        checkSubscribe();
    }

    @Override
    public void onDeviceOnline(NearByDeviceEx device) {

    }

    @Override
    public void onDeviceOffline(NearByDeviceEx device) {

    }

    @Override
    public void onConnectFailure(NearbyDevice device, int reason) {

    }

    @Override
    public void onDisconnect(NearbyDevice device, int reason) {
        // Acts only while the adapter is listening; unregistering is scheduled rather than
        // immediate, and onBleConnected can cancel it.
        if ((adapter == null) || (!adapter.isListeningState())) {
            ElneDorLog.logError(TAG, "onDisconnect mAdapter == null ");
            return;
        }
        adapter.scheduleUnregisterReceiver();
    }

    @Override
    public void onNearbyReady() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = (intent == null) ? null : intent.getAction();
        // The returned instance is not kept.
        ReceiverNotificationManager.getInstance(getApplicationContext());
        if ("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE".equals(action)) {
            ElneDorLog.detailLog(TAG, "onBind ");
            // The listener added to the adapter is this service, taken from the weak reference
            // just created, so get() returns it here.
            serviceRef = new WeakReference<>(this);
            ReceiveService receiveService = serviceRef.get();
            if (receiveService != null) {
                adapter = ShareAdapter.getOrCreateInstance(getApplicationContext());
                if (adapter == null) {
                    ElneDorLog.logError(TAG, "mAdapter creation failed!");
                } else {
                    adapter.addListener(receiveService);
                    adapter.setListening(true);
                }

                checkSubscribe();
            }
        } else {
            ElneDorLog.logError(TAG, "onBind Invalid action");
        }
        // The empty LocalBinder is returned even for an invalid action, so such a bind still
        // connects but sets nothing up.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ElneDorLog.detailLog(TAG, " onCreate");
        Object systemService = getSystemService("user");
        if (systemService instanceof UserManager) {
            // isUserUnlocked is false while the user's credential-encrypted storage is locked,
            // such as before the first unlock after boot.
            userUnlocked = ((UserManager) systemService).isUserUnlocked();
        }
        if (userUnlocked) {
            activityManager = new ActivityManagerEx();
            // Compares the user id of this process's uid with the foreground user id, so a service
            // running for a background user stays not ready.
            currentUser = (UserHandleEx.getUserId(android.os.Process.myUid()) == ActivityManagerEx.getCurrentUser());
        }
        ShareLifeManager.getInstance().setReceiveServiceAlive();
        ShareLifeManager.getInstance().setSupportNearbyPull(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ElneDorLog.detailLog(TAG, "ReceiveService onDestroy");
        ShareLifeManager.getInstance().setReceiveServiceDestroyed();

        if (serviceBinder != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when no link exists, as after
                // binderDied or a failed linkToDeath.
                serviceBinder.unlinkToDeath(deathRecipient, 0);
            } catch (NoSuchElementException e) {
                ElneDorLog.logWarn(TAG, "onDestroy death link not present");
            }
            serviceBinder = null;
        }

        if (adapter != null) {
            // serviceRef is set in the same onBind branch that assigns adapter, so it is non-null
            // whenever adapter is.
            ReceiveService receiveService = serviceRef.get();
            adapter.removeListener(receiveService);
            adapter.handleDestroy();
            adapter = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        String action = (intent == null) ? null : intent.getAction();
        if ("com.hihonor.instantshare.action.START_HONORSHARE_SERVICE".equals(action)) {
            ElneDorLog.detailLog(TAG, "onUnbind ");
            if (adapter != null) {
                adapter.resetStatus();
            } else {
                ElneDorLog.logWarn(TAG, "onUnbind mAdapter null");
            }
        } else {
            ElneDorLog.detailLog(TAG, "onUnbind : Invalid action");
        }
        // Returning true makes the system call onRebind, not onBind, for later binds; onRebind is
        // not overridden, so the adapter setup in onBind does not run again.
        return true;
    }

    @Override
    public void onDtcpDisconnected() {
        ElneDorLog.detailLog(TAG, "onAdapterBindFail");
        // Losing the DTCP connection clears every task in ShareTaskManager.
        ShareTaskManager.getInstance().removeAllShareTask();
    }

    @Override
    public void onDtcpConnected(IBinder iBinder) {
        ElneDorLog.detailLog(TAG, "onServiceConnected");
        // Stored before the null check, so a null argument also drops the previously held binder.
        serviceBinder = iBinder;
        if (iBinder == null) {
            ElneDorLog.logError(TAG, "onServiceConnected service is null");
            return;
        }
        try {
            iBinder.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "onBind linkToDeath failed: " + e.getMessage());
        }
    }

    @Override
    public void onBleConnected(String bleAddress, ILinkReceiver nearbyToken) {
        if ((adapter == null) || (!adapter.isListeningState())) {
            ElneDorLog.logError(TAG, "onBleConnected mAdapter == null ");
            return;
        }
        // Cancels an unregister scheduled by onDisconnect, keeping the receiver registered for the
        // new BLE link.
        adapter.cancelPendingUnregister();
    }

    @Override
    public void onHotspotStarted(ConnectInfo connectInfo) {

    }

    @Override
    public void onHotspotStartFail(int reason) {

    }

    @Override
    public void onStaConnected(String mac) {

    }

    @Override
    public void onHotspotStopped() {

    }

    @Override
    public void onPrinterAdded(HwPrinterInfo printerInfo) {

    }

    @Override
    public void onPrinterRemoved(HwPrinterInfo printerInfo) {

    }

    /**
     * Has no methods of its own; clients receive a plain Binder that serves only to hold the
     * connection.
     */
    public class LocalBinder extends Binder {
    }
}
