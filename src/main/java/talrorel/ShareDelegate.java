/*
 * Binds to a remote one-touch share service, activates the calling app with it, and forwards the
 * service's state and data events to the app's ShareCallback. activate validates its input and
 * records the context and callback. If a service binder already exists, activate activates with it
 * at once; otherwise it starts a thread that binds, and onServiceConnected activates once the
 * binder arrives. Activation or bind failures are reported through notifyStateChanged with type 0
 * and clear the activated flag. share needs an active, connected service; deactivate ends
 * activation remotely, and release also unbinds and resets every field.
 */
package talrorel;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import sharemodel.ShareRequest;
import shareservice.IOneTouchShareCallback;
import shareservice.IOneTouchShareService;

/**
 * Owns the binding to the remote share service and the activation state behind TalroRel.
 * Fields are read and written from the caller's thread, the bind thread and connection
 * callbacks; only release and bindInBackground lock the delegate, so that a release is not
 * followed by a bind.
 */
class ShareDelegate {
    private static final String LOG_TAG = "onetouchsharesdk-Delegate";

    /**
     * The Context given to activate. deactivate only accepts an equal context, and
     * bindInBackground skips binding once release has set this to null.
     */
    private Context context;

    /**
     * The context the bind was actually made with, the application context when one exists.
     * Unbinding uses it in preference to context.
     */
    private Context mBindContext;

    private ShareCallback callback;

    /**
     * Set by activate before the bind completes, so that onServiceConnected knows to activate.
     * Cleared on any activation or bind failure, and by deactivate and release.
     */
    private boolean activated;

    /**
     * Last state passed to notifyStateChanged; -1 after construction and after release.
     */
    private int state;

    /**
     * Passed to service.activate. Bit 0 also makes share reject empty data.
     */
    private int shareMode;

    /**
     * Sent to the service in the activate extras under "touchCapability". A parameter error in
     * activate puts it back to 6.
     */
    private int touchCapability;

    private String packageName;

    /**
     * Created by the first activateService and reused after that. Disconnect and release clear it,
     * so the next activation builds a new stub.
     */
    private IOneTouchShareCallback serviceCallback;

    private IOneTouchShareService service;

    /**
     * The same instance has to be passed to both bindService and unbindService, so it is a single
     * final field.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            Log.i(LOG_TAG, "onServiceConnected.");
            service = IOneTouchShareService.Stub.asInterface(iBinder);
            if (service == null) {
                Log.e(LOG_TAG, "onServiceConnected: mTalroRelService is null.");
                notifyStateChanged(0, -1, "");
                return;
            }
            // activate returned 0 on the bind path before this ran, so the caller only learns of a
            // failure here through the callback.
            if (activated) {
                int ret = activateService(packageName);
                if (ret != 0) {
                    notifyStateChanged(0, ret, "");
                    activated = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.w(LOG_TAG, "onServiceDisconnected.");
            // Every disconnect is reported to the app as state -1 with type 0.
            notifyStateChanged(0, -1, "");

            // service is non-null only when the connection was established and not cleared by
            // release or by a failed remote activate call.
            if (service != null) {
                Log.w(LOG_TAG, "onServiceDisconnected: abnormal disconnect.");
                service = null;
                if (mBindContext != null) {
                    try {
                        // An IllegalArgumentException here only means the connection was no longer
                        // registered, so it is logged and the rebind still proceeds.
                        mBindContext.unbindService(serviceConnection);
                    } catch (IllegalArgumentException e) {
                        Log.e(LOG_TAG, "onServiceDisconnected: catch IllegalArgumentException.");
                    }
                    // Rebind while still activated; a failed rebind ends the activation.
                    if (callback != null && activated && bindService(mBindContext) != 0) {
                        activated = false;
                    }
                }
            }
            // Dropping the stub makes the next activateService create a new one.
            serviceCallback = null;
        }
    };

    /**
     * Field initializers run before the constructor body, so the property is read once per
     * delegate.
     */
    private final boolean supported = isDeviceSupported();

    ShareDelegate() {
        activated = false;
        state = -1;
        shareMode = 1;
        touchCapability = 6;
    }

    /**
     * Returns -1 when packageName is empty, when there is no service, or when the remote call
     * throws; otherwise it returns the service's own result. An exception also nulls service, so a
     * later activate takes the bind path.
     */
    private int activateService(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            Log.e(LOG_TAG, "activateShareIntentToService: packageName or callback is null.");
            return -1;
        }
        if (service == null) {
            Log.e(LOG_TAG, "activateShareIntentToService: mTalroRelService is null.");
            return -1;
        }

        if (serviceCallback == null) {
            serviceCallback = new IOneTouchShareCallback.Stub() {
                @Override
                public void onStateChanged(int index, int state, String deviceInfo)
                        throws RemoteException {
                    // These stub methods are invoked by the binder for cross-process calls, so
                    // ShareCallback can be called off the app's main thread.
                    notifyStateChanged(index, state, deviceInfo);
                }

                @Override
                public void onDataReceived(int index, String data) throws RemoteException {
                    Log.i(LOG_TAG, "talroRelDataEvent: receive para.");
                    // deactivate and release null the callback while this stub may still be
                    // registered remotely.
                    if (callback != null) {
                        callback.onDataReceived(index, data);
                    }
                }
            };
        }
        int result = -1;
        try {
            Bundle extra = new Bundle();
            extra.putInt("touchCapability", touchCapability);
            result = service.activate(shareMode, packageName, serviceCallback, extra, "10.0.0.105");
        } catch (RemoteException | BadParcelableException | IllegalStateException e) {
            Log.e(LOG_TAG, "activateShareIntentToService: catch Exception.");
            service = null;
        }

        if (result == 0) {
            Log.i(LOG_TAG, "activateShareIntentToService: activate Success.");
        } else {
            Log.e(LOG_TAG, "activateShareIntentToService: activate Failed.");
        }
        return result;
    }

    /**
     * Binds with an explicit component and action, and passes packageName as an extra. Returns 0
     * when bindService returns true, and -1 on false or on a SecurityException. mBindContext is
     * set even when the bind fails.
     */
    private int bindService(Context context) {
        try {
            Log.i(LOG_TAG, "bindRemoteService");
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.hihonor.systemserver",
                    "com.hihonor.systemserver.talrorel.TalroRelService"));
            intent.setAction("com.hihonor.talrorel.action.SDK_BIND_ONE_TOUCH_SERVER");
            intent.putExtra("packageName", packageName);
            if (context.getApplicationContext() != null) {
                context = context.getApplicationContext();
            }
            mBindContext = context;
            // A false return means no connection will be made. bindInBackground reports this
            // result through the callback, not to the caller of activate.
            if (context.bindService(intent, serviceConnection, Context.BIND_IMPORTANT
                    | Context.BIND_AUTO_CREATE)) {
                return 0;
            } else {
                Log.w(LOG_TAG, "bindRemoteService: bindService Failed.");
                return -1;
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "bindRemoteService: catch SecurityException.");
            return -1;
        }
    }


    /**
     * check one touch share is supported
     */
    private boolean isDeviceSupported() {
        int isSupportedFlag = 0;

        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getterMethod = clazz.getMethod("get", new Class[]{String.class, String.class});
            String result = (String) getterMethod.invoke(null,
                    "msc.super_device.one_touch", "0");
            isSupportedFlag = Integer.parseInt(result);
            Log.i(LOG_TAG, "checkSupportTalroRel: " + isSupportedFlag);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "isSupportTalroRel ClassNotFoundException");
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "isSupportTalroRel InvocationTargetException");
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "isSupportTalroRel NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "isSupportTalroRel IllegalAccessException");
        } catch (Exception e) {
            Log.e(LOG_TAG, "isSupportTalroRel Exception");
        }

        // Any value of 1 or more counts as supported, so "2" also returns true.
        if (isSupportedFlag < 1) {
            return false;
        }
        return true;
    }

    /**
     * Copies type, text and uris. When the caller set extras, the thumbnail, title and action keys
     * are written into that same Bundle; otherwise a new Bundle is used.
     */
    private static ShareRequest buildRequest(TalroRel.ShareData inputData) {
        ShareRequest request = new ShareRequest();
        request.setType(inputData.getType());
        request.setText(inputData.getText());
        request.setUris(inputData.getUris());
        Bundle extra = (inputData.getExtras() != null) ? inputData.getExtras() : new Bundle();
        // thumbnailUri takes precedence. The byte thumbnail is added only when there is no uri and
        // the array is non-empty.
        if (inputData.getThumbnailUri() != null) {
            extra.putParcelable("thumbnailUri", inputData.getThumbnailUri());
        } else if (inputData.getThumbnail() != null && inputData.getThumbnail().length > 0) {
            extra.putByteArray("thumbnail", inputData.getThumbnail());
        }
        if (!TextUtils.isEmpty(inputData.getTitle())) {
            extra.putString("title", inputData.getTitle());
        }
        if (inputData.getAction() != null) {
            extra.putString("action", inputData.getAction());
        }
        request.setExtras(extra);
        return request;
    }

    /**
     * Synchronized with release, so the null check and the bind cannot interleave with a release.
     */
    private synchronized void bindInBackground(Context context) {
        // Skipped when release() ran before this thread started binding.
        if (this.context == null) {
            return;
        }
        int ret = this.bindService(context);
        if (ret != 0) {
            notifyStateChanged(0, ret, "");
            activated = false;
        }
    }

    /**
     * With no callback, the state field is not updated either.
     */
    private void notifyStateChanged(int index, int state, String deviceInfo) {
        if (callback == null) {
            Log.e(LOG_TAG, "uploadTalroRelStateChg: mAppCallBack is null.");
            return;
        }
        this.state = state;
        callback.onStateChanged(index, state, deviceInfo);
        Log.i(LOG_TAG, "uploadTalroRelStateChg: " + state);
    }

    /**
     * Returns -6 for bad parameters, -2 when unsupported, -3 when the setting is off, -1 when
     * there is no package name, and -5 when already activated with an equal context. Otherwise it
     * returns 0 or the activateService result. On the bind path, 0 only means the bind thread was
     * started.
     */
    protected int activate(Context context, int mode, ShareCallback callback) {
        if (context == null || mode <= 0 || callback == null) {
            Log.e(LOG_TAG, "activateShareIntention: param err");
            // Parameter error resets touchCapability to its default value
            touchCapability = 6;
            return -6;
        }
        if (!supported) {
            Log.e(LOG_TAG, "registerTalroRel: device is not support talroRel.");
            return -2;
        }
        if (!isSettingEnabled(context)) {
            Log.e(LOG_TAG, "activateShareIntention: talroRel is not enable");
            return -3;
        }

        // packageName is overwritten before the duplicate check, so even a rejected repeat call
        // updates it.
        String packageNameTemp = context.getApplicationInfo().packageName;
        if (TextUtils.isEmpty(packageNameTemp)) {
            Log.e(LOG_TAG, "registerTalroRel: can not get packageName by context");
            return -1;
        }
        this.packageName = packageNameTemp;
        // A different, unequal context replaces the previous one and activates again without a -5.
        if (this.activated && context.equals(this.context)) {
            Log.e(LOG_TAG, "activateShareIntention: Intention multiple activate");
            return -5;
        }
        this.context = context;
        this.activated = true;
        this.callback = callback;
        // With a live binder, activation happens synchronously and its result is returned
        // directly.
        if (service != null) {
            Log.i(LOG_TAG, "activateShareIntention: mTalroRelService exist");
            int ret = activateService(packageName);
            if (ret != 0) {
                notifyStateChanged(0, ret, "");
                activated = false;
                return ret;
            }
            return 0;
        }
        this.shareMode = mode;
        // The lambda captures the argument context, which bindInBackground binds with after
        // checking this.context.
        new Thread(() -> this.bindInBackground(context)).start();
        return 0;
    }

    /**
     * Checks support, then activation, then context. activated and callback are cleared before the
     * service check, so a -4 still leaves the delegate deactivated. Otherwise it returns the
     * service's result, or -1 on a RemoteException.
     */
    public int deactivate(Context context) {
        if (!supported) {
            Log.e(LOG_TAG, "deactivateShareIntention: device is not support talroRel.");
            return -2;
        }
        if (!activated) {
            Log.e(LOG_TAG, "deactivateShareIntention: Intention not activate");
            return -5;
        }
        if (context == null || !context.equals(this.context)) {
            Log.e(LOG_TAG, "deactivateShareIntention: context null, "
                    + "or context not equal mContext");
            return -6;
        }
        activated = false;
        callback = null;
        if (service == null) {
            Log.e(LOG_TAG, "activateShareIntention: callback is not register");
            return -4;
        }

        try {
            return service.deactivate();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "activateShareIntention: catch RemoteException.");
            return -1;
        }
    }

    /**
     * Reads a global setting. A missing value yields -1, and only exactly 1 counts as enabled.
     */
    public boolean isSettingEnabled(Context context) {
        if (context == null) {
            Log.e(LOG_TAG, "getElneDorSettingsState, context is null");
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        int state = Settings.Global.getInt(resolver, "one_touch_share_setting_state", -1);
        return state == 1;
    }

    public boolean isSupported() {
        return supported;
    }

    /**
     * Returns 0 whenever the device is supported, even if deactivation or unbinding threw.
     */
    protected synchronized int release() {
        if (!supported) {
            Log.e(LOG_TAG, "release: device is not support talroRel.");
            return -2;
        }
        try {
            // The remote side is deactivated before unbinding. A remote exception does not skip the
            // unbind, and the state reset below still runs.
            if (activated && service != null) {
                Log.d(LOG_TAG, "try deactivateShareIntention.");
                try {
                    service.deactivate();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "release: exception.");
                }
            }
            // The bind was made with mBindContext, so it is tried first; context is the fallback.
            if (mBindContext != null) {
                Log.d(LOG_TAG, "release: unbindService");
                mBindContext.unbindService(serviceConnection);
            } else if (context != null) {
                context.unbindService(serviceConnection);
            } else {
                Log.e(LOG_TAG, "release: context is null.");
            }
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "release: exception.");
        }
        Log.d(LOG_TAG, "release");
        callback = null;
        context = null;
        mBindContext = null;
        serviceCallback = null;
        service = null;
        activated = false;
        state = -1;
        packageName = null;
        return 0;
    }

    /**
     * Checks run in this order: null data (-6), empty data under bit 0 (-6), not activated (-7),
     * no context (-1), unsupported (-2), no service (-1).
     */
    public int share(TalroRel.ShareData inputData) {
        if (inputData == null) {
            Log.e(LOG_TAG, "share: data err");
            return -6;
        }

        // For example, mode 3 gives 3 & 1 = 1 and rejects empty data, while mode 2 gives 0 and
        // lets it through.
        if ((shareMode & 1) != 0 && inputData.isEmpty()) {
            Log.e(LOG_TAG, "share: data err");
            return -6;
        }

        if (!activated) {
            Log.e(LOG_TAG, "share: mIsActivateShareIntention is false");
            return -7;
        }
        if (context == null) {
            Log.e(LOG_TAG, "talroRelSend: context is null.");
            return -1;
        }
        if (!supported) {
            Log.e(LOG_TAG, "share: device is not support talroRel.");
            return -2;
        }

        Log.i(LOG_TAG, "talroRelSend, packageName:" + packageName);
        if (service != null) {
            try {
                ShareRequest request = buildRequest(inputData);
                // Unlike activateService, a RemoteException here leaves service set and just
                // returns -1.
                return service.share(request);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "talroRelSend: catch RemoteException.");
                return -1;
            }
        } else {
            Log.e(LOG_TAG, "talroRelSend: mTalroRelService is null.");
            return -1;
        }
    }
}
