/*
 * Watches the global share-mode setting and forwards each change to a handler. On every change,
 * onChange reads the setting's integer value and posts it as arg1 of a message with code 2, so the
 * value reaches the handler's thread.
 */
package app.capsule;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import app.elnedor.utils.ElneDorLog;

/**
 * The type Share mode observer.
 *
 */
public class ShareModeObserver extends ContentObserver {

    private Context mContext;

    private Handler mHandler;

    /**
     * Instantiates a new Share mode observer.
     *
     * @param context the context
     * @param handler the handler
     */
    public ShareModeObserver(Context context, Handler handler) {
        // The handler both delivers onChange callbacks through the base observer and receives the
        // result message.
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            // getInt without a default throws when the setting does not exist; that case is only
            // logged, and no message is posted.
            int shareMode = Settings.Global.getInt(mContext.getContentResolver(), "honorshare_mode");
            Message message = Message.obtain();
            message.what = 2;
            message.arg1 = shareMode;
            mHandler.sendMessage(message);
        } catch (Settings.SettingNotFoundException e) {
            ElneDorLog.logError("ShareModeObserver", " OnChange Error:" + e.getLocalizedMessage());
        }
    }
}
