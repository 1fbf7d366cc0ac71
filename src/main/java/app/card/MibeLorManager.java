/*
 * Keeps one shared binding to a remote system service and uses it to ask that service to show a
 * notice. show registers the listener at once when a service proxy is held; otherwise it binds
 * first, and onServiceConnected does the registration when the binder arrives. The listener logs
 * each remote event, and four of them unbind through release. The service, bound and context
 * fields are guarded by the static lock.
 */
package app.card;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.log.OneTouchLog;

import app.mibelor.aidl.ExtScreenNotSupportListener;

import app.mibelor.aidl.ExtScreenNotSupportService;

public class MibeLorManager {

    private static final String TAG = "MibeLorManager";

    /**
     * Monitor shared by the connection callbacks, show and unbindService; bindService and
     * showNotice take no lock themselves and rely on the block in show.
     */
    private static final Object lock = new Object();

    private static volatile MibeLorManager instance;

    /**
     * Set only while null, so the first usable context is kept and every later bind and unbind
     * goes through it.
     */
    private Context context;

    /**
     * Non-null only from a successful connection until a disconnect or unbind; show uses it to
     * choose between registering now and binding.
     */
    private ExtScreenNotSupportService service;

    /**
     * Result of the last bindService call; false makes unbindService return without touching the
     * context.
     */
    private boolean bound;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            OneTouchLog.info(TAG, "onServiceConnected.");
            synchronized (lock) {
                // asInterface can yield null, which is only logged; service stays null, so the
                // next show binds again.
                service = ExtScreenNotSupportService.ServiceStub.asInterface(iBinder);
                if (service != null) {
                    showNotice();
                } else {
                    OneTouchLog.warn(TAG, "onServiceConnected: mAppNotSupportService is null.");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            OneTouchLog.info(TAG, "onServiceDisconnected.");
            synchronized (lock) {
                // The system keeps the binding after the remote process dies, so it is dropped
                // here; clearing both fields makes the next show bind again and release a no-op.
                if (bound && context != null) {
                    context.unbindService(serviceConnection);
                }
                service = null;
                bound = false;
            }
        }
    };

    /**
     * Sent with every registration; onExitNotSupport, onSwitchStart, onSwitchEnd and
     * onHoverChanged end the session by unbinding, and the other three only log.
     */
    ExtScreenNotSupportListener callback = new ExtScreenNotSupportListener.ListenerStub() {
        @Override
        public void onNotSupportStateChanged(boolean isShow) {
            OneTouchLog.info(TAG, "onShowing: " + isShow);
        }

        @Override
        public void onEnterNotSupport() {
            OneTouchLog.info(TAG, "onError.");
        }

        @Override
        public void onExitNotSupport() {
            OneTouchLog.info(TAG, "onScreenDisplayModeChange.");
            release();
        }

        @Override
        public void onSwitchStart() {
            OneTouchLog.info(TAG, "onTimeOut.");
            release();
        }

        @Override
        public void onSwitchEnd() {
            OneTouchLog.info(TAG, "onButtonPressed.");
            release();
        }

        @Override
        public void onHoverChanged() {
            OneTouchLog.info(TAG, "onPhoneOut.");
            release();
        }

        @Override
        public void onStateReset() {
            OneTouchLog.info(TAG, "onGestureBack.");
        }
    };

    public static synchronized MibeLorManager getInstance() {
        if (instance == null) {
            instance = new MibeLorManager();
        }
        return instance;
    }

    public void release() {
        unbindService();
    }

    /**
     * While service is null each call starts another bind, so two calls before the connection
     * arrives both reach bindService.
     */
    public void show(Context context) {
        synchronized (lock) {
            if (service != null) {
                showNotice();
            } else {
                OneTouchLog.info(TAG, "showFlipNotice: bindExtScreenNotSupportService.");
                bindService(context);
            }
        }
    }

    private void showNotice() {
        if (service != null) {
            try {
                OneTouchLog.info(TAG, "showFlipNotice.");
                // Options sent with the registration: a 5000 ms timeout, a button requested and no
                // assist text, each under a fixed key.
                long timeOut = 5000L;
                boolean isNeedButton = true;
                String newAssistText = null;
                Bundle bundle = new Bundle();
                bundle.putLong("timeOut", timeOut);
                bundle.putBoolean("isNeedButton", isNeedButton);
                bundle.putString("newAssistText", newAssistText);
                // A RemoteException is only logged; service stays set, so the next show tries
                // registering again instead of binding.
                service.registerListener(bundle, callback);
            } catch (RemoteException e) {
                OneTouchLog.error(TAG, "showFlipNotice: catch RemoteException.");
            }
        }
    }

    private void bindService(Context context) {
        if (context == null) {
            return;
        }
        if (this.context == null){
            // The application context is preferred so the binding is not tied to the lifetime of
            // the caller, such as an Activity.
            this.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
        ComponentName componentName = new ComponentName("com.hihonor.systemserver",
                "com.hihonor.systemserver.foldscreen.uinifiedtips.ExtScreenNotSupportService");
        Intent intent = new Intent("com.hihonor.systemserver.foldscreen.uinifiedtips.ExtScreenNotSupportService");
        intent.setComponent(componentName);
        try {
            // BIND_AUTO_CREATE starts the service if needed; the return value records whether the
            // system accepted the bind.
            bound = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // Thrown when the caller may not bind to that service; bound stays false, so a later
            // release is a no-op.
            OneTouchLog.error(TAG, "bindExtScreenNotSupportService: catch SecurityException.");
            bound = false;
        }
    }

    /**
     * Unbinds only after a bind succeeded, then clears service so the next show binds afresh.
     */
    private void unbindService() {
        synchronized (lock) {
            OneTouchLog.info(TAG, "unBindService: " + bound);
            if (!bound) {
                return;
            }
            if (this.context != null) {
                this.context.unbindService(serviceConnection);
            }
            service = null;
            bound = false;
        }
    }
}
