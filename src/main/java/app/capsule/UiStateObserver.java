/*
 * Watches a global UI-state setting and relays each new value to a handler. onChange reads the
 * setting as an integer and posts it as arg1 of a message with code 1. The handler's owner then
 * reacts on the handler's own thread.
 */
package app.capsule;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import app.elnedor.utils.ElneDorLog;

/**
 * The type Ui state observer.
 *
 */
public class UiStateObserver extends ContentObserver {

    private Context mContext;

    private Handler mHandler;

    /**
     * Instantiates a new Ui state observer.
     *
     * @param context the context
     * @param handler the handler
     */
    public UiStateObserver(Context context, Handler handler) {
        // One handler serves two roles: the base observer dispatches onChange through it, and it
        // receives the result message.
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        try {
            // If the setting is absent, getInt throws SettingNotFoundException; the error is
            // logged, and no message is sent.
            int uiState = Settings.Global.getInt(mContext.getContentResolver(), "instantshare_ui_state");
            Message message = Message.obtain();
            message.what = 1;
            message.arg1 = uiState;
            mHandler.sendMessage(message);
        } catch (Settings.SettingNotFoundException e) {
            ElneDorLog.logError("InstantShareObserver", " OnChange Error:" + e.getLocalizedMessage());
        }
    }
}
