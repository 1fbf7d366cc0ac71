/*
 * Watches a global system setting holding a connection state and forwards each change to a
 * handler. When the setting changes, onChange reads its integer value and posts it as arg1 of a
 * message with code 5. The handler's owner then gets the value on the handler's thread without
 * reading the setting itself.
 */
package app.capsule;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import app.elnedor.utils.ElneDorLog;

/**
 * The type Device connect observer.
 *
 */
public class DeviceConnectObserver extends ContentObserver {

    private Context mContext;

    private Handler mHandler;

    /**
     * Instantiates a new Device connect observer.
     *
     * @param context the context
     * @param handler the handler
     */
    public DeviceConnectObserver(Context context, Handler handler) {
        // The same handler is passed to the base observer, which delivers onChange through it, and
        // is also kept for posting the result message.
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            // getInt without a default throws SettingNotFoundException when the setting is absent,
            // so no message is sent until the setting exists.
            int connectState = Settings.Global.getInt(mContext.getContentResolver(), "honorshare_device_connected");
            Message message = Message.obtain();
            message.what = 5;
            message.arg1 = connectState;
            mHandler.sendMessage(message);
        } catch (Settings.SettingNotFoundException e) {
            ElneDorLog.logError("InstantShareObserver", " OnChange Error:" + e.getLocalizedMessage());
        }
    }
}
