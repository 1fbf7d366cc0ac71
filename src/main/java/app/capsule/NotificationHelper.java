/*
 * Shows, refreshes and removes a single status notification with a fixed tag and id 0, through one
 * lazily created instance per process. sendNotification maps a flag to a title, a text, a tap
 * target and at most one action button, records the flag in state, and posts the result. Flag 2
 * with zero devices enters countdown state 102, which the inner handler re-renders every second by
 * calling sendNotification again. Swiping the notification away fires a delete broadcast, and the
 * dismiss receiver turns it into removeNotification, which cancels the notification and stops the
 * countdown.
 */
package app.capsule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

import app.elnedor.utils.ElneDorLog;
import com.hihonor.android.elnedor.hnsync.SyncTimeoutManager;
import com.hihonor.android.elnedor.ui.hnsync.SettingsActivity;
import com.hihonor.android.elnedor.ui.hnsync.help.HelpActivity;
import com.hihonor.android.instantshare.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The type Notification helper.
 *
 */
public class NotificationHelper {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile NotificationHelper INSTANCE;

    /**
     * Cached on the first successful sendNotification and reused afterwards; while it is null,
     * removeNotification fetches a manager of its own.
     */
    private NotificationManager notificationManager;

    /**
     * Last flag shown, 102 while the countdown runs, or 0 after removal; resendOpenNotification
     * reads it to decide whether to keep ticking.
     */
    private int state = 0;

    /**
     * Context from the latest sendNotification, reused when the countdown handler re-sends.
     */
    private Context context;

    /**
     * Created along with the instance, so it binds to the looper of the thread that first calls
     * getInstance; it holds the helper only weakly.
     */
    private Handler handler = new NotifyHandler(this);

    /**
     * Registered once, on the first sendNotification, and kept for the life of the instance.
     */
    private BroadcastReceiver dismissReceiver;

    private NotificationHelper() {

    }

    /**
     * Flags 1 and 2 get a close button whose service intent requests share mode 0. Flags 3 to 5
     * get an enable button requesting share mode 1. Request codes 2 and 3 keep the two pending
     * intents distinct. Any other flag yields an empty list.
     */
    private static ArrayList<Notification.Action> buildActions(Context context, int flag) {
        ArrayList<Notification.Action> actions = new ArrayList<>();
        String packageName = context.getPackageName();
        switch (flag) {
            case 1:
            case 2: {
                String str = context.getString(R.string.hnsync_notification_btn_close);
                Intent intent = new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS");
                intent.setPackage(packageName);
                intent.putExtra("share_mode", 0);
                intent.putExtra("share_mode_only", -2);
                PendingIntent pi = PendingIntent.getService(context, 2,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                Notification.Action action = new Notification.Action.Builder(R.drawable.notification_small_icon,
                        str, pi).build();
                actions.add(action);
                break;
            }
            case 3:
            case 4:
            case 5: {
                String str = context.getString(R.string.ui_new_notification_off_button_enable);
                Intent intent = new Intent("com.hihonor.instantshare.action.CHANGE_DISCOVERABLE_STATUS");
                intent.setPackage(packageName);
                intent.putExtra("share_mode", 1);
                intent.putExtra("share_mode_only", -2);
                PendingIntent enableIntent = PendingIntent.getService(context, 3,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                Notification.Action actionEnable = new Notification.Action.Builder(R.drawable.notification_small_icon,
                        str, enableIntent).build();
                actions.add(actionEnable);
                break;
            }
            default:
                ElneDorLog.logError("NotifiControl", "build actionlist: unknown flag");
                break;
        }
        return actions;
    }

    /**
     * Uses big-text style so long content is not cut off. The delete intent broadcasts the dismiss
     * action to this package, so DismissReceiver can react when the user swipes the notification
     * away.
     */
    private static Notification buildNotification(Context context, String title, String content, PendingIntent intent,
        ArrayList<Notification.Action> actions, boolean ongoing, int visibility) {
        Intent deleteIntent = new Intent();
        deleteIntent.setPackage(context.getPackageName());
        deleteIntent.setAction("com.hihonor.instantshare.action.hnsync_notification_dismiss");
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 1234,
                deleteIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(buildIcon(context, R.drawable.notification_small_icon))
                .setContentTitle(title).setContentText(content).setContentIntent(intent)
                .setStyle(new Notification.BigTextStyle().bigText(content)).setOngoing(ongoing)
                .setVisibility(visibility).setDeleteIntent(deletePendingIntent)
                .setChannelId("Honor Sync");
        int size = actions.size();
        for (int i = 0; i < size; i++) {
            builder.addAction(actions.get(i));
        }

        return builder.build();
    }

    /**
     * Rasterizes a drawable resource into a bitmap icon at its intrinsic size. The drawable must
     * have a positive width and height, since createBitmap rejects sizes that are not positive.
     */
    private static Icon buildIcon(Context context, int id) {
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(id);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        Config config;
        // Any transparency needs the alpha channel of ARGB_8888; only a fully opaque drawable uses
        // the smaller RGB_565.
        if (drawable.getOpacity() != PixelFormat.OPAQUE) {
            config = Config.ARGB_8888;
        } else {
            config = Config.RGB_565;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return Icon.createWithBitmap(bitmap);
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static NotificationHelper getInstance() {
        // The unlocked first check avoids taking the lock once the instance exists. The second
        // check inside the lock stops two threads that both saw null from creating two instances.
        if (INSTANCE == null) {
            synchronized (NotificationHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotificationHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Gets state.
     *
     * @return the state
     */
    public synchronized int getState() {
        return state;
    }

    /**
     * Create channels.
     */
    public void createChannel(NotificationManager notificationManager) {
        if (notificationManager == null) {
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(
                "Honor Sync", "Nexa Sync Channel",
                NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("Nexa Sync notifications");
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Remove notification.
     *
     * @param context Context
     */
    public synchronized void removeNotification(Context context) {
        ElneDorLog.detailLog("NotifiControl", "remove notificationId", 0);
        // Without a cached manager, a freshly fetched one cancels the notification, and any
        // pending countdown tick is removed as well.
        if (notificationManager == null) {
            ElneDorLog.logError("NotifiControl", "manager is null while remove");
            Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (service == null || !(service instanceof NotificationManager)) {
                return;
            }

            NotificationManager manager = (NotificationManager) service;
            createChannel(manager);

            if (handler != null) {
                handler.removeMessages(1);
            }

            manager.cancel("Honor Sync", 0);
            return;
        }

        // Removing the tick before cancelling keeps a pending countdown message from re-posting
        // the notification just removed. Resetting state to 0 also makes resendOpenNotification
        // ignore a tick that is already being handled.
        handler.removeMessages(1);
        notificationManager.cancel("Honor Sync", 0);
        state = 0;
    }

    /**
     * Send notification.
     *
     * @param context Context
     * @param flag int
     * @param deviceNum int
     */
    public synchronized void sendNotification(Context context, int flag, int deviceNum) {
        if (context == null) {
            return;
        }

        // Previous state, kept only to log when the shown flag actually changes.
        int tempState = state;
        this.context = context;
        // Only senders holding the given permission can deliver the dismiss broadcast to this
        // receiver.
        if (dismissReceiver == null) {
            dismissReceiver = new DismissReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.hihonor.instantshare.action.hnsync_notification_dismiss");
            context.registerReceiver(dismissReceiver, intentFilter,
                    "com.hihonor.instantshare.permission.HONOR_INSTANTSHARE",
                    null, Context.RECEIVER_EXPORTED);
        }

        if (notificationManager == null) {
            Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (service != null && service instanceof NotificationManager) {
                notificationManager = (NotificationManager) service;
                createChannel(notificationManager);
            }
        }

        // If the notification service is unavailable, nothing is posted and state is left
        // unchanged.
        if (notificationManager == null) {
            ElneDorLog.logError("NotifiControl", "manager is null while send");
            return;
        }

        // The settings screen is the tap target for most states and the help screen is the target
        // for the countdown; request codes 4 and 5 keep these two pending intents from replacing
        // each other.
        Intent intent = new Intent(context, SettingsActivity.class);
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, 4,
                intent, PendingIntent.FLAG_IMMUTABLE);
        Intent intent2 = new Intent(context, HelpActivity.class);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 5,
                intent2, PendingIntent.FLAG_IMMUTABLE);
        ArrayList<Notification.Action> actions = buildActions(context, flag);
        // state takes the flag before the switch, so getState reports it even for a flag the
        // switch does not render; case 2 may overwrite it with 102.
        state = flag;
        switch (flag) {
            case 1: {
                String str1 = context.getString(R.string.hnsync_notification_title_open);
                String str2 = context.getString(R.string.ui_new_notification_on_content);
                notificationManager.notify("Honor Sync", 0,
                        buildNotification(context, str1, str2, pendingIntent1, actions, false, -1));
                break;
            }
            case 2: {
                String title2 = this.context.getString(R.string.hnsync_notification_title_open);
                // deviceNum selects the variant: 0 shows the remaining time and keeps refreshing
                // it, a positive count shows an ongoing notification with a plural
                // connected-device text, and a negative count posts nothing.
                if (deviceNum == 0) {
                    // countdown state, refreshed every second by the handler
                    state = 102;
                    long left = SyncTimeoutManager.getInstance().getRemainingTime();
                    // Negative remaining time is clamped to 0. For example, 65000 ms left becomes
                    // 65 seconds, which formatElapsedTime renders as 01:05.
                    if (left < 0) {
                        left = 0;
                    }
                    String str3 = context.getString(R.string.hnsync_notification_title_open_timeout,
                            DateUtils.formatElapsedTime(left / 1000));
                    String str4 = context.getString(R.string.notification_open_content_verified);
                    notificationManager.notify("Honor Sync", 0,
                            buildNotification(context, str3, str4, pendingIntent2, actions, false, -1));
                } else if (deviceNum > 0) {
                    String str3 = context.getResources().getQuantityString(
                            R.plurals.notification_open_content_connected, deviceNum, deviceNum);
                    // This one is ongoing, so the user cannot swipe it away, and its visibility is
                    // 0 (private). The other states use -1 (secret) and can be dismissed.
                    notificationManager.notify("Honor Sync", 0,
                            buildNotification(context, title2, str3, pendingIntent1, actions, true, 0));
                } else {
                    ElneDorLog.logError("NotifiControl", "deviceNum must be positive or 0");
                }
                break;
            }
            case 3: {
                String str1 = context.getString(R.string.notification_close_hnsync_title);
                String str2 = context.getString(R.string.ui_new_notification_off_new_wlan);
                notificationManager.notify("Honor Sync", 0,
                        buildNotification(context, str1, str2, pendingIntent1, actions, false, -1));
                break;
            }
            case 5: {
                String str1 = context.getString(R.string.notification_close_hnsync_title);
                String str2 = context.getString(R.string.hnsync_notification_data_timeout);
                notificationManager.notify("Honor Sync", 0,
                        buildNotification(context, str1, str2, pendingIntent1, actions, false, -1));
                break;
            }
            default:
                ElneDorLog.logError("NotifiControl", "exceptional case during send notification");
                break;
        }

        if (tempState != state) {
            ElneDorLog.detailLog("NotifiControl", "HnSync send a notification caseflag: ", flag,
                    ", deviceNum: ", deviceNum);
        }
        // While counting down, a tick is scheduled one second ahead. Every other outcome removes
        // any pending tick, so a stale countdown cannot overwrite the notification just shown.
        if (state == 102) {
            handler.sendEmptyMessageDelayed(1, 1000);
        } else {
            handler.removeMessages(1);
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the helper reachable. Code 1 is
     * the countdown tick; other codes are ignored.
     */
    private static class NotifyHandler extends Handler {
        WeakReference<NotificationHelper> reference;

        NotifyHandler(NotificationHelper helper) {
            reference = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            NotificationHelper helper = reference.get();
            if (helper == null) {
                return;
            }

            int what = msg.what;
            switch (what) {
                case 1:
                    helper.resendOpenNotification();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Re-renders only while state is still 102, and that call schedules the next tick. Once
     * another state is shown, the loop ends.
     */
    private synchronized void resendOpenNotification() {
        if (state == 102) {
            sendNotification(context, 2, 0);
        }
    }

    /**
     * Inner rather than static, so it can call removeNotification on the enclosing helper when the
     * delete broadcast arrives.
     */
    class DismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            ElneDorLog.detailLog("NotifiControl", "intent:", intent);
            String action = intent.getAction();
            if ("com.hihonor.instantshare.action.hnsync_notification_dismiss".equals(action)) {
                ElneDorLog.detailLog("NotifiControl", "notification dismissed");
                removeNotification(context);
            }
        }
    }
}
