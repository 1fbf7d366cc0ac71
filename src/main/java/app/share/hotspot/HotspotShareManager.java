/*
 * Single shared object that binds to WidgetService, keeps its IInstantshareWidgetService binder,
 * and keeps one HotSpotCallback registered with it. Construction starts the bind.
 * onServiceConnected stores the binder and registers the current callback, and
 * onServiceDisconnected unregisters it before dropping the binder. scheduleHotspotStop posts a
 * stop task on the main looper for TIME_OUT later. When the task fires, it leaves the hotspot up
 * if the iOS link reports CONNECT_SUCCESS. Otherwise it calls stopHotSpot on a pool thread and
 * then cancels connecting through IosProfileManager. The object also holds a QR bitmap that
 * callers set and read.
 */
package app.share.hotspot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ThreadPoolUtil;
import app.link.IosProfileManager;
import app.link.LinkEvent;
import app.link.LinkWithIosDeviceManager;
import app.link.LinkWithIosManager;

import com.hihonor.android.elnedor.hnsync.HnSyncUtil;
import com.hihonor.android.elnedor.service.WidgetService;
import com.hihonor.android.elnedor.ui.HotSpotCallback;
import com.hihonor.android.elnedor.ui.IInstantshareWidgetService;

public class HotspotShareManager {
    private static final String TAG = "IosShareManager";

    /**
     * Sixty seconds in milliseconds. It is both the stop delay and the value passed to
     * HnSyncUtil.applyShareResource.
     */
    private static final long TIME_OUT = 60 * 1000;

    private static HotspotShareManager instance;

    /**
     * Static but assigned in the constructor, which getInstance runs once under its lock.
     */
    private static Handler mainHandler;

    private Context appContext;

    private IInstantshareWidgetService widgetService;

    private HotSpotCallback callback;

    private Bitmap qrBitmap;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ElneDorLog.detailLog(TAG, "onServiceConnected");
            widgetService = IInstantshareWidgetService.Stub.asInterface(service);
            // Passing the stored callback back to setCallback registers it now that widgetService
            // is set; the unregister step in setCallback runs first for that same object.
            setCallback(callback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ElneDorLog.detailLog(TAG, "onServiceDisconnected");
            // Must run before widgetService is cleared, because unregisterCallback does nothing
            // when the binder is null.
            unregisterCallback();
            widgetService = null;
        }
    };

    private Runnable stopHotspotTask = new Runnable() {
        private void stopHotspot() {
            ElneDorLog.logWarn(TAG,
                    "stopHotSpot mWidgetServiceBinder:" + (widgetService == null));
            if (widgetService != null) {
                try {
                    widgetService.stopHotSpot();
                    // Runs only after stopHotSpot returns normally; a RemoteException skips the
                    // state refresh.
                    refreshHotspotState();
                } catch (RemoteException e) {
                    ElneDorLog.logError(TAG,
                            "stopHotSpot RemoteException:" + e.getLocalizedMessage());
                }
            }
        }

        @Override
        public void run() {
            // The link state is read when the task fires, not when it was scheduled, so a
            // connection made during the delay keeps the hotspot up.
            LinkEvent state = LinkWithIosManager.getInstance().getLinkState();
            if (LinkEvent.CONNECT_SUCCESS == state) {
                ElneDorLog.logInfo(TAG, "connected, no need stop HotSpot");
            } else {
                ElneDorLog.logInfo(TAG, "stop HotSpot");
                // The binder call runs on a pool thread, not on the main-looper thread that runs
                // this task.
                ThreadPoolUtil.getInstance().execute(() -> stopHotspot());
            }
        }
    };

    /**
     * Only the first call uses context. Later calls ignore it and swap in resultCallback through
     * setCallback.
     */
    public static synchronized HotspotShareManager getInstance(Context context,
            HotSpotCallback resultCallback) {
        if (instance == null) {
            instance = new HotspotShareManager(context, resultCallback);
        } else {
            instance.setCallback(resultCallback);
        }
        return instance;
    }

    private HotspotShareManager(Context context, HotSpotCallback resultCallback) {
        // Keeping the application context means the singleton does not hold on to whatever
        // Activity or Service called getInstance.
        appContext = context.getApplicationContext();
        callback = resultCallback;
        mainHandler = new Handler(Looper.getMainLooper());
        bindWidgetService();
    }

    private void bindWidgetService() {
        Intent intent = new Intent(appContext, WidgetService.class);
        intent.setPackage(appContext.getPackageName());
        // The extra and the action are set on the bind intent so WidgetService can tell this
        // QR-code connect bind apart.
        intent.putExtra("isQrcodeConnect", true);
        intent.setAction("com.hihonor.instantshare.action.QRCODE_CONNECT_ACTION");
        appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void registerCallback() {
        try {
            if (widgetService != null) {
                widgetService.registerHotSpotCallback(callback);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "Register callback RemoteException:" + e.getLocalizedMessage());
        }
    }

    private void refreshHotspotState() {
        // True when LinkWithIosDeviceManager reports no connected device, and that flag is passed
        // to cancelConnecting.
        boolean isPA = LinkWithIosDeviceManager.getInstance().getConnectedDevice() == null;
        IosProfileManager.getInstance().cancelConnecting(isPA);
    }

    public void scheduleHotspotStop() {
        HnSyncUtil.applyShareResource(TIME_OUT);
        // Any pending post is removed first, so the stop fires TIME_OUT after the latest call.
        mainHandler.removeCallbacks(stopHotspotTask);
        mainHandler.postDelayed(stopHotspotTask, TIME_OUT);
    }

    public Bitmap getBitmap() {
        return qrBitmap;
    }

    public IInstantshareWidgetService getWidgetService() {
        return widgetService;
    }

    public void cancelHotspotStop() {
        // Removes a pending stop task if one exists; a task that has already handed stopHotspot to
        // the pool is not affected.
        mainHandler.removeCallbacks(stopHotspotTask);
        HnSyncUtil.applyShareResource(TIME_OUT);
    }

    public void setBitmap(Bitmap bitmap) {
        qrBitmap = bitmap;
    }

    public void unregisterCallback() {
        try {
            if (widgetService != null) {
                widgetService.unregisterHotSpotCallback(callback);
            }
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "UnRegister callback RemoteException:" + e.getLocalizedMessage());
        }
    }

    public void setCallback(HotSpotCallback resultCallback) {
        if (widgetService != null) {
            // The previous callback is unregistered before the new one is stored, so the service
            // never holds both.
            unregisterCallback();
        }
        // Stored even while unbound; onServiceConnected registers it once the binder arrives.
        callback = resultCallback;
        if (widgetService != null) {
            registerCallback();
        }
    }
}
