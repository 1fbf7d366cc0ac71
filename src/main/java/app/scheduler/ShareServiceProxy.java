/*
 * Keeps one process-wide binding to a remote widget service, forwards share and receive requests
 * to it, and relays the service's callbacks to FileShareManager. bindWidgetService starts the
 * bind. WidgetServiceConnection then stores the binder, registers CallbackStub and notifies the
 * ConnectionListener. A death recipient or a disconnect tears the link down again. Callers mark
 * interest with holdConnection and releaseConnection; once no holder bit remains, DelayHandler
 * unbinds after 30 seconds unless a new hold or isServiceReady(true) cancels it first. Binder
 * state is read and written under INSTANCE_LOCK, and service callbacks are posted to the handler's
 * looper before reaching FileShareManager.
 */
package app.scheduler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import app.log.OneTouchLog;
import app.log.TalroRelThread;
import app.onetouch.ipc.OneTouchWidgetCallback;
import app.onetouch.ipc.OneTouchWidgetService;
import app.share.ShareData;

public class ShareServiceProxy {
    /**
     * Single instance created lazily by getInstance; volatile so the unlocked first check sees a
     * fully constructed object.
     */
    private static volatile ShareServiceProxy mInstance;

    /**
     * Guards the binder, the callback registration flag and the delayed-unbind flag; getInstance
     * locks the class object instead.
     */
    private static final Object INSTANCE_LOCK = new Object();

    /**
     * Created on first registration and reused across connections, so unregisterCallback removes
     * the same object that was registered.
     */
    private CallbackStub mCallbackStub;

    /**
     * Replaced by each bindWidgetService call and cleared after onDisconnected, so each listener
     * hears of at most one disconnect.
     */
    private ConnectionListener mConnectionListener;

    private Context mContext;

    /**
     * True only while a delayed unbind is pending; DelayHandler unbinds only if it is still true
     * when the message runs.
     */
    private boolean mDelayDisconnect;

    /**
     * Non-null after construction, because init assigns it on both branches.
     */
    private Handler mHandler;

    /**
     * One bit per holder index; the service stays bound while any bit is set. Example:
     * holdConnection(0) then holdConnection(3) give 0b1001.
     */
    private int mHoldLinkFlags = 0;

    /**
     * Tracks whether CallbackStub is registered with the current binder, which makes registration
     * and unregistration idempotent.
     */
    private boolean mIsRegisteredCallback = false;

    /**
     * Set on connect and cleared on death or disconnect. An unbind through DelayHandler leaves it
     * true but nulls the binder, which is why isServiceReady checks both.
     */
    private volatile boolean mIsServiceConnected = false;

    /**
     * Created once and linked to each new binder; unbindWidgetService unlinks it before dropping
     * the binder.
     */
    private IBinder.DeathRecipient mIsServiceConnected_deathRecipient;

    /**
     * Never reset to null after the first bind, so the same connection object is passed to
     * bindService and unbindService.
     */
    private WidgetServiceConnection mServiceConnection;

    /**
     * Null until onServiceConnected and again after any unbind; every request method treats null
     * as not connected.
     */
    private OneTouchWidgetService mWidgetServiceBinder;

    /**
     * Only getInstance constructs, so the context from the first call is kept for the object's
     * lifetime.
     */
    private ShareServiceProxy(Context paramContext) { init(paramContext); }

    /**
     * Tears down the link in a fixed order. The callback is unregistered first because that step
     * needs the binder still set. The death link is removed next so no death report arrives for a
     * binder being dropped, and the service is unbound last.
     */
    private void unbindWidgetService() {
        synchronized(INSTANCE_LOCK) {
            unregisterCallback();
            // mServiceConnection is null only before the first bindWidgetService, so this return
            // covers only an unbind with no bind ever made.
            if (this.mServiceConnection == null) {
                OneTouchLog.info("HonorShareServiceProxy", "already unBindWidgetServic");
                return;
            }
            if (this.mWidgetServiceBinder != null)
                this.mWidgetServiceBinder.asBinder().unlinkToDeath(this.mIsServiceConnected_deathRecipient, 0);
            try {
                OneTouchLog.info("HonorShareServiceProxy", "unBindWidgetServic");
                this.mContext.unbindService(this.mServiceConnection);
            } catch (IllegalArgumentException illegalArgumentException) {
                // unbindService throws IllegalArgumentException when the connection is not
                // currently bound, for example on a second unbind. It is only logged, so the
                // binder and flag below are still cleared.
                OneTouchLog.error("HonorShareServiceProxy", "unBindWidgetService error");
            } 
            // Clearing the delay flag makes any disconnect message still in flight a no-op.
            this.mWidgetServiceBinder = null;
            this.mDelayDisconnect = false;
        } 
    }

    /**
     * The flag is cleared even when the binder is already null or the remote call fails, so the
     * next connection registers again.
     */
    private void unregisterCallback() {
        synchronized (INSTANCE_LOCK) {
            if (!this.mIsRegisteredCallback) {
                OneTouchLog.error("HonorShareServiceProxy", "mIsRegisteredCallback is false");
                return;
            }
            try {
                if (this.mWidgetServiceBinder != null)
                    this.mWidgetServiceBinder.unregisterCallback(this.mCallbackStub);
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "UnRegister callback exception.");
            }
            this.mIsRegisteredCallback = false;
        } 
    }

    /**
     * Double-checked lazy creation; later calls ignore their context argument and return the first
     * instance.
     */
    public static ShareServiceProxy getInstance(Context paramContext) {
        if (mInstance == null)
            synchronized (ShareServiceProxy.class) {
                if (mInstance == null)
                    mInstance = new ShareServiceProxy(paramContext);
            }  
        return mInstance;
    }

    /**
     * Registers CallbackStub at most once per connection. It needs mWidgetServiceBinder set, which
     * onServiceConnected does just before calling this.
     */
    private void registerCallback() {
        synchronized (INSTANCE_LOCK) {
            if (this.mIsRegisteredCallback)
                return;
            try {
                if (this.mCallbackStub == null)
                    this.mCallbackStub = new CallbackStub();
                this.mWidgetServiceBinder.registerCallback(this.mCallbackStub);
                this.mIsRegisteredCallback = true;
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", remoteException.getLocalizedMessage());
            } catch (Exception exception) {
                // A null binder surfaces here as a NullPointerException; the flag stays false, so
                // a later call can retry.
                OneTouchLog.error("HonorShareServiceProxy", "registerCallback Exception");
            } 
        } 
    }

    /**
     * Returns false when unbound, when the array is null or when the remote call fails; otherwise
     * it returns the service's own result.
     */
    public boolean setThumbnail(byte[] paramArrayOfbyte) {
        OneTouchLog.info("HonorShareServiceProxy", "set thumbnail");
        synchronized (INSTANCE_LOCK) {
            if (this.mWidgetServiceBinder == null || paramArrayOfbyte == null)
                return false;
            try {
                return this.mWidgetServiceBinder.setThumbnail(paramArrayOfbyte);
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "set thumbnail Exception");
                return false;
            } 
        } 
    }

    /**
     * Each receiver command wraps one Bundle keyed by msgType, plus sessionId for per-session
     * commands, and sends it through applyConfig. When unbound it does nothing and it swallows
     * RemoteException, so callers get no sign of failure.
     */
    public void unregisterReceiverListener() {
        synchronized (INSTANCE_LOCK) {
            try {
                if (this.mWidgetServiceBinder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("msgType", "unregisterReceiver");
                    this.mWidgetServiceBinder.applyConfig(bundle);
                } 
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "unregisterReceiverListener: RemoteException.");
            } 
            return;
        } 
    }

    /**
     * Java masks the shift to its low five bits, so indexes 0 to 31 map to distinct bits and 32
     * aliases 0. Setting a bit also cancels any pending delayed unbind.
     */
    public void holdConnection(int paramInt) {
        this.mHoldLinkFlags |= 1 << paramInt;
        this.mDelayDisconnect = false;
        this.mHandler.removeMessages(1);
    }

    /**
     * Starts an asynchronous bind using an explicit intent with action, package and class. The
     * listener given here replaces any earlier one and is told the outcome by
     * WidgetServiceConnection.
     */
    public void bindWidgetService(ConnectionListener paramConnectionListener) {
        this.mConnectionListener = paramConnectionListener;
        if (this.mServiceConnection == null)
            this.mServiceConnection = new WidgetServiceConnection();
        OneTouchLog.warn("HonorShareServiceProxy", "mWidgetServiceBinder is null need bind WidgetService");
        Intent intent = new Intent();
        intent.setAction("com.hihonor.instantshare.action.ONE_TOUCH_START_HONORSHARE_SERVICE");
        intent.setClassName("com.hihonor.android.instantshare", "com.hihonor.android.elnedor.service.WidgetService");
        // The service is created if needed. The result arrives in WidgetServiceConnection.
        this.mContext.bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the service to cancel the receive for the given session id; same silent behaviour when
     * unbound.
     */
    public void cancelReceive(String paramString) {
        synchronized (INSTANCE_LOCK) {
            try {
                if (this.mWidgetServiceBinder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("msgType", "cancelReceive");
                    bundle.putString("sessionId", paramString);
                    this.mWidgetServiceBinder.applyConfig(bundle);
                } 
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "cancelReceive: RemoteException.");
            } 
            return;
        } 
    }

    /**
     * Asks the service to accept the receive for the given session id.
     */
    public void confirmReceive(String paramString) {
        synchronized (INSTANCE_LOCK) {
            try {
                if (this.mWidgetServiceBinder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("msgType", "confirmReceive");
                    bundle.putString("sessionId", paramString);
                    this.mWidgetServiceBinder.applyConfig(bundle);
                } 
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "confirmReceive: RemoteException.");
            } 
            return;
        } 
    }

    /**
     * Keeps the first non-null context and always builds a new DelayHandler. It uses the looper
     * from TalroRelThread when one exists and the main looper otherwise; delayed unbinds and
     * forwarded callbacks run on that looper.
     */
    public void init(Context paramContext) {
        OneTouchLog.info("HonorShareServiceProxy", "init");
        if (this.mContext == null)
            this.mContext = paramContext;
        if (TalroRelThread.getThreadLooper() != null) {
            this.mHandler = new DelayHandler(TalroRelThread.getThreadLooper());
        } else {
            this.mHandler = new DelayHandler(Looper.getMainLooper());
        } 
    }

    /**
     * Passing true also cancels a pending delayed unbind, so a caller about to use the service
     * keeps it bound.
     */
    public boolean isServiceReady(boolean paramBoolean) {
        synchronized (INSTANCE_LOCK) {
            if (paramBoolean) {
                this.mDelayDisconnect = false;
                this.mHandler.removeMessages(1);
            }
            return !(!this.mIsServiceConnected || this.mWidgetServiceBinder == null);
        }
    }

    /**
     * Asks the service whether it has a widget for the given package string; returns false when
     * unbound or when the remote call fails.
     */
    public boolean isSharingFile(String paramString) {
        synchronized (INSTANCE_LOCK) {
            try {
                if (this.mWidgetServiceBinder == null)
                    return false;
                return this.mWidgetServiceBinder.hasWidgetForPackage(paramString);
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "isSharingFile: RemoteException.");
                return false;
            }
        }
    }

    public void registerReceiverListener() {
        synchronized (INSTANCE_LOCK) {
            try {
                if (this.mWidgetServiceBinder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("msgType", "registerReceiver");
                    this.mWidgetServiceBinder.applyConfig(bundle);
                } 
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "registerReceiverListener: RemoteException.");
            } 
            return;
        } 
    }

    /**
     * Asks the service to decline the receive for the given session id.
     */
    public void rejectReceive(String paramString) {
        synchronized (INSTANCE_LOCK) {
            try {
                if (this.mWidgetServiceBinder != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("msgType", "rejectReceive");
                    bundle.putString("sessionId", paramString);
                    this.mWidgetServiceBinder.applyConfig(bundle);
                } 
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "rejectReceive: RemoteException.");
            } 
            return;
        } 
    }

    /**
     * Schedules an unbind 30000 ms later once no holder remains. Example: flags 0b101, release 2:
     * (5 | 4) ^ 4 = 1, so one holder is left and nothing is scheduled. Releasing an index that is
     * not held leaves the flags unchanged.
     */
    public void releaseConnection(int paramInt) {
        int i = this.mHoldLinkFlags;
        // clears the bit of the released holder
        this.mHoldLinkFlags = 1 << paramInt ^ (i | 1 << paramInt);
        if (this.mHoldLinkFlags == 0) {
            // Removing first keeps at most one pending message, so the 30-second delay restarts
            // from the latest release.
            this.mHandler.removeMessages(1);
            this.mHandler.sendEmptyMessageDelayed(1, 30000L);
            this.mDelayDisconnect = true;
        } 
    }

    /**
     * Passes the bundle, the URIs, the text and the extras to the service's updateWidget. Returns
     * true once that call completes, and false when unbound, when data is null or on
     * RemoteException.
     */
    public boolean sendFile(Bundle paramBundle, ShareData paramShareData) {
        synchronized (INSTANCE_LOCK) {
            if (this.mWidgetServiceBinder != null) {
                try {
                    if (paramShareData == null) {
                        OneTouchLog.info("HonorShareServiceProxy", "send File return due to data is null");
                        return false;
                    } 
                    String str2 = "";
                    String str1 = str2;
                    // A null text is sent as an empty string.
                    if (paramShareData.getText() != null)
                        str1 = paramShareData.getText().toString();
                    this.mWidgetServiceBinder.updateWidget(paramBundle, paramShareData.getUris(), str1, paramShareData.getExtras());
                    return true;
                } catch (RemoteException remoteException) {
                    OneTouchLog.error("HonorShareServiceProxy", "send File Exception");
                    return false;
                } 
            }
            return false;
        } 
    }

    /**
     * Receives calls from the service on binder threads. Events are posted to mHandler so
     * FileShareManager handles them on the handler's looper. The two package checks run on the
     * calling thread because the service receives their answer as the return value.
     */
    private class CallbackStub extends OneTouchWidgetCallback.OneTouchWidgetCallbackStub {
        private CallbackStub() {}

        private void onBundleEvent(Bundle param1Bundle) {
            FileShareManager.getInstance(ShareServiceProxy.this.mContext).handleProfilePicture(param1Bundle);
        }

        private void onDelayedFeedback(int param1Int1, int param1Int2) {
            FileShareManager.getInstance(ShareServiceProxy.this.mContext).handleLinkStatus(param1Int1, param1Int2);
        }

        private void onSessionEvent(int param1Int1, int param1Int2, String param1String, Bundle param1Bundle) {
            FileShareManager.getInstance(ShareServiceProxy.this.mContext).onReceiverStatusChange(param1Int1, param1Int2, param1String, param1Bundle);
        }

        private void onTransferEvent(String param1String, int param1Int1, int param1Int2) {
            FileShareManager.getInstance(ShareServiceProxy.this.mContext).handleSendStatusChange(param1String, param1Int1, param1Int2);
        }

        /**
         * Returns FileShareManager's decision for the two strings and the int; a
         * NullPointerException on that path is answered with false.
         */
        @Override
        public boolean isPackageAllowed(String param1String1, String param1String2, int param1Int) {
            try {
                return FileShareManager.getInstance(ShareServiceProxy.this.mContext).isOneTouchReceive(param1String1, param1String2, param1Int);
            } catch (NullPointerException nullPointerException) {
                OneTouchLog.error("HonorShareServiceProxy", "isOneTouchReceive, " + nullPointerException.getLocalizedMessage());
                return false;
            } 
        }

        /**
         * Returns FileShareManager's reject decision for the two strings; a NullPointerException
         * is answered with false.
         */
        @Override
        public boolean isPackageBlocked(String param1String1, String param1String2, int param1Int) {
            try {
                return FileShareManager.getInstance(ShareServiceProxy.this.mContext).isNeedRejectRecvOneTouchDev(param1String1, param1String2);
            } catch (NullPointerException nullPointerException) {
                OneTouchLog.error("HonorShareServiceProxy", "isNeedRejectRecvOneTouchDev, " + nullPointerException.getLocalizedMessage());
                return false;
            } 
        }

        /**
         * Forwarded to FileShareManager.handleSendStatusChange with the arguments in the same
         * order.
         */
        @Override
        public void onWidgetClicked(String param1String, int param1Int1, int param1Int2) {
            Handler handler = ShareServiceProxy.this.mHandler;
            Runnable runnable = () -> onTransferEvent(param1String, param1Int1, param1Int2);
            handler.post(runnable);
        }

        /**
         * Posted only when the handler, context and bundle are all present; otherwise the event is
         * dropped.
         */
        @Override
        public void onWidgetDataChanged(Bundle param1Bundle) throws RemoteException {
            if (ShareServiceProxy.this.mHandler != null && ShareServiceProxy.this.mContext != null && param1Bundle != null) {
                Handler handler = ShareServiceProxy.this.mHandler;
                Runnable runnable = () -> onBundleEvent(param1Bundle);
                handler.post(runnable);
            } 
        }

        /**
         * Forwarded to FileShareManager.handleLinkStatus.
         */
        @Override
        public void onWidgetSizeChanged(int param1Int1, int param1Int2) {
            if (ShareServiceProxy.this.mHandler != null) {
                Handler handler = ShareServiceProxy.this.mHandler;
                Runnable runnable = () -> onDelayedFeedback(param1Int1, param1Int2);
                handler.post(runnable);
            } 
        }

        /**
         * Forwarded to FileShareManager.onReceiverStatusChange, with the string moved from first
         * to third argument position.
         */
        @Override
        public void onWidgetUpdated(String param1String, int param1Int1, int param1Int2, Bundle param1Bundle) {
            Handler handler = ShareServiceProxy.this.mHandler;
            Runnable runnable = () -> onSessionEvent(param1Int1, param1Int2, param1String, param1Bundle);
            handler.post(runnable);
        }
    }

    /**
     * Acts only on message 1, the delayed unbind; other messages are ignored.
     */
    private class DelayHandler extends Handler {
        DelayHandler(Looper param1Looper) { super(param1Looper); }

        @Override
        public void handleMessage(Message param1Message) {
            if (param1Message.what == 1) {
                OneTouchLog.info("HonorShareServiceProxy", "MSG_DELAY_DISCONNECT_SERVICE");
                synchronized (ShareServiceProxy.INSTANCE_LOCK) {
                    // The flag is rechecked under the lock because a hold or isServiceReady(true)
                    // may have cleared it after this message left the queue, when removeMessages
                    // can no longer stop it.
                    if (ShareServiceProxy.this.mDelayDisconnect)
                        ShareServiceProxy.this.unbindWidgetService(); 
                } 
            } 
        }
    }

    /**
     * Told when the binding completes and when it is lost; after onDisconnected the proxy drops
     * the listener.
     */
    public static interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private class WidgetServiceConnection implements ServiceConnection {
        private WidgetServiceConnection() {}

        /**
         * Runs from the death recipient when the service's binder dies; it unbinds, marks the
         * proxy disconnected and notifies the listener once.
         */
        private void onBinderDied() {
            OneTouchLog.error("HonorShareServiceProxy", "binderDied");
            ShareServiceProxy.this.unbindWidgetService();
            ShareServiceProxy.this.mIsServiceConnected = false;
            if (ShareServiceProxy.this.mConnectionListener != null) {
                ShareServiceProxy.this.mConnectionListener.onDisconnected();
                ShareServiceProxy.this.mConnectionListener = null;
            } 
        }

        /**
         * The binder is stored first because registerCallback uses it. The listener is told
         * onConnected before the death link is made.
         */
        @Override
        public void onServiceConnected(ComponentName param1ComponentName, IBinder param1IBinder) {
            OneTouchLog.info("HonorShareServiceProxy", "onServiceConnected");
            synchronized (ShareServiceProxy.INSTANCE_LOCK) {
                ShareServiceProxy.this.mWidgetServiceBinder = OneTouchWidgetService.OneTouchWidgetServiceStub.asInterface(param1IBinder);
            } 
            ShareServiceProxy.this.mIsServiceConnected = true;
            ShareServiceProxy.this.registerCallback();
            if (ShareServiceProxy.this.mConnectionListener != null) {
                ShareServiceProxy.this.mConnectionListener.onConnected();
            }
            try {
                if (ShareServiceProxy.this.mIsServiceConnected_deathRecipient == null) {
                    ShareServiceProxy.this.mIsServiceConnected_deathRecipient = () -> onBinderDied();
                } 
                // If the binder is already dead, linkToDeath throws RemoteException and the error
                // is only logged.
                param1IBinder.linkToDeath(ShareServiceProxy.this.mIsServiceConnected_deathRecipient, 0);
            } catch (RemoteException remoteException) {
                OneTouchLog.error("HonorShareServiceProxy", "onServiceConnected error");
            } 
        }

        /**
         * Cleans up like onBinderDied and also cancels any pending delayed unbind. If both run for
         * the same loss, only the first notifies the listener, because it clears the reference.
         */
        @Override
        public void onServiceDisconnected(ComponentName param1ComponentName) {
            OneTouchLog.info("HonorShareServiceProxy", "onServiceDisconnected");
            ShareServiceProxy.this.unbindWidgetService();
            ShareServiceProxy.this.mIsServiceConnected = false;
            ShareServiceProxy.this.mDelayDisconnect = false;
            ShareServiceProxy.this.mHandler.removeMessages(1);
            if (ShareServiceProxy.this.mConnectionListener != null) {
                ShareServiceProxy.this.mConnectionListener.onDisconnected();
                ShareServiceProxy.this.mConnectionListener = null;
            } 
        }
    }
}
