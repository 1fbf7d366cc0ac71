package app.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the vendor decision (tips) service client: bind connects on the main looper, each
 * event executed while bound is written to the log (the service would take it in), unbind ends it.
 */
public class ShareServiceClient {
    private static final String TAG = "ShareServiceClient";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ServiceCallback callback;

    public ShareServiceClient(Context context) {
    }

    public void bind(ServiceCallback serviceCallback) {
        callback = serviceCallback;
        handler.post(() -> {
            if (callback != null) {
                callback.onConnect();
            }
        });
    }

    public void executeEvent(String action, String pkg, Map<String, Object> params, Object extra) {
        if (callback == null) {
            Log.w(TAG, "executeEvent while not bound: " + action);
            return;
        }
        Log.i(TAG, "executeEvent " + action + " " + params);
    }

    public void unbind() {
        callback = null;
    }
}
