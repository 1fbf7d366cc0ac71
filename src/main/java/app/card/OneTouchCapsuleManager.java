/*
 * Builds, posts and later removes one ongoing capsule notification for a file-share flow, with its
 * text and layout chosen by a CapsuleStatus. showNotification lazily sets up the notification
 * manager and three channels, registers a receiver for cancel, remove and delete broadcasts, fills
 * a RemoteViews layout and a CapsuleData payload, and posts the notification through a main-thread
 * handler. The same handler holds a delayed message that removes the capsule after 5 or 15
 * seconds, and isShowing reads that pending message. All shared state lives on the singleton, and
 * the show and remove entry points are synchronized on it. A capsule is only shown when a system
 * property enables it and the process runs as user 0.
 */
package app.card;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.app.CapsuleData;
import com.hihonor.android.app.CapsuleData.StatusBarData;
import com.hihonor.android.app.NotificationEx;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.uikit.hncardpattern.R;

import app.log.OneTouchLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import app.res3.LayoutRes;
import app.res3.StringRes;
import app.res3.IdRes;
import app.res3.DrawableRes;

import state.CapsuleStatus;

import app.scheduler.FileShareManager;

/**
 * show capsule notification
 */
public class OneTouchCapsuleManager {

    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile OneTouchCapsuleManager instance;

    /**
     * Read once when the class loads; any non-zero value enables capsules, and a missing property
     * reads as 0.
     */
    public static final boolean capsuleSupported =
        SystemPropertiesEx.getInt("msc.dynamic_display.capsule_support", 0) != 0;

    private static final String TAG = "OneTouchCapsule";

    /**
     * Auto-removal delay in ms for every status except SENDER_WAIT_RECEIVER, which gets 15000.
     */
    private static final int TIME_DELAYED = 5000;

    private static final int ACTION_DELETE_NOTIFICATION = 1;

    /**
     * Extra in the delete broadcast carrying the status value the capsule was shown with.
     */
    private static final String KEY_STATUS_VALUE = "KEY_STATUS_VALUE";

    private static final String ACTION_ONETOUCH_REMOVE_NOTIFICATION = "ONETOUCH_REMOVE_NOTIFICATION";

    private static final String ACTION_ONETOUCH_CANCEL_WAIT_SHARE = "ONETOUCH_CANCEL_WAIT_SHARE";

    private static final String ACTION_ONETOUCH_DELETE_NOTIFICATION = "ONETOUCH_DELETE_NOTIFICATION";

    /**
     * Only senders holding this permission can deliver broadcasts to the exported receiver.
     */
    private static final String PERMISSION_HW_SIGNATURE_OR_SYSTEM =
        "hihonor.android.permission.HW_SIGNATURE_OR_SYSTEM";

    private static final String NOTIFICATION_HNFEATURE_SMART_ISLAND_CAPSULE_DATA = "smart_island_capsule_data";

    /**
     * Key read from the caller's extras; its value is inserted into the ONE_TOUCH_NO_FILE text.
     */
    private static final String KEY_BIZ = "biz";

    /**
     * Skipped by isInParallelSpace even though its class name starts with the parallel package
     * prefix.
     */
    private static final String PARALLEL_LAUNCHER_GUIDE_ACTIVITY =
        "com.hihonor.parallelspace.launcher.ParallelLauncherGuideActivity";

    private static final String HN_PARALLEL_PACKAGE_NAME = "com.hihonor.parallelspace";

    /**
     * Name of a field read by reflection from the superclass of RunningTaskInfo.
     */
    private static final String KEY_USER_ID = "userId";

    private static final String CAPSULE_ICON = "icsvg_public_honorshare_filled";

    /**
     * Method invoked by reflection with CAPSULE_DYNAMIC_CARD_SHOW_FLAG when StatusBarData offers
     * it.
     */
    private static final String SET_DYNAMIC_CARD_SHOW_FLAG = "setDynamicCardShowFlag";

    private static final int CAPSULE_DYNAMIC_CARD_SHOW_FLAG = 4;

    private static final String CHANNEL_MAGIC_CAPSULE = "MagicCapsuleManager";

    private static final String CHANNEL_MAGIC_CAPSULE_HIGH = "MagicCapsuleHighManager";

    private static final String CHANNEL_MAGIC_MUTE_CAPSULE_HIGH = "MagicMuteCapsuleHighManager";

    /**
     * Same string as the normal channel id; with id 2000 it identifies the one capsule, so every
     * notify replaces the previous one and cancel removes it.
     */
    private static final String CAPSULE_TAG = CHANNEL_MAGIC_CAPSULE;

    /**
     * Used both as the notification id and as the request code of both broadcast PendingIntents.
     */
    private static final int ONE_TOUCH_CAPSULE = 2000;

    /**
     * Non-null once initNotificationManager succeeded; the three channels are created in the same
     * step, so createBuilder can rely on them.
     */
    private NotificationManager notificationManager;

    private NotificationChannel normalChannel;

    private NotificationChannel highChannel;

    /**
     * High importance but with its sound cleared in createChannels.
     */
    private NotificationChannel muteChannel;

    /**
     * Application context stored by initNotificationManager; the receiver, thumbnail and
     * removeNotification all use it rather than the caller's context.
     */
    private Context context;

    private boolean receiverRegistered = false;

    private CapsuleActionReceiver actionReceiver;

    /**
     * Decoded once and reused across shows until removeNotification recycles it.
     */
    private Bitmap thumbnail;

    /**
     * Inserted into the LOCAL_BIZ_CONFLICT text; stays null until setSenderName is called.
     */
    private String senderName;

    /**
     * Set by showCapsuleNotify and cleared at the end of showNotification, so it only affects the
     * one show that follows.
     */
    private Bundle extras;

    private OneTouchCapsuleManager() {

    }

    /**
     * get instance of OneTouchCapsuleManager
     *
     * @return instance
     */
    public static OneTouchCapsuleManager getInstance() {
        // The first check avoids locking once the instance exists; the second stops two threads
        // that both saw null from each creating one.
        if (instance == null) {
            synchronized (OneTouchCapsuleManager.class) {
                if (instance == null) {
                    instance = new OneTouchCapsuleManager();
                }
            }
        }
        return instance;
    }

    /**
     * check whether support capsule
     *
     * @return true if support
     */
    public static boolean isSupported() {
        // User id 0 maps to 1 and any other user to 0, so the result is true only for user 0 with
        // the property enabled.
        int mainUser = UserHandleEx.getUserId(Process.myUid()) == 0
                ? 1 : 0;
        return capsuleSupported && mainUser != 0;
    }

    /**
     * Registered on the stored application context; routes the three capsule actions and logs any
     * other.
     */
    private class CapsuleActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                OneTouchLog.error(TAG, "onReceive null action!");
                return;
            }
            OneTouchLog.info(TAG, "onReceive: " + action);
            switch (action) {
                case ACTION_ONETOUCH_REMOVE_NOTIFICATION:
                    removeNotification();
                    break;
                case ACTION_ONETOUCH_CANCEL_WAIT_SHARE:
                    handleCancelShare();
                    break;
                case ACTION_ONETOUCH_DELETE_NOTIFICATION:
                    handleDelete(intent);
                    break;
                default:
                    OneTouchLog.warn(TAG, "onReceive unknown action: " + action);
                    break;
            }
        }

        /**
         * context here is the manager's stored application context, not the onReceive argument;
         * the capsule is removed before the waiting share is cancelled.
         */
        private void handleCancelShare() {
            removeNotification();
            FileShareManager fileShareManager = FileShareManager.getInstance(context);
            fileShareManager.postCancelWaitShare();
        }

        private void handleDelete(Intent intent) {
            // A missing extra reads as -1; only a capsule shown for SENDER_WAIT_RECEIVER cancels
            // the share when dismissed, and other statuses do nothing.
            int statusValue = intent.getIntExtra(KEY_STATUS_VALUE, -1);
            if (statusValue == CapsuleStatus.SENDER_WAIT_RECEIVER.getValue()) {
                handleCancelShare();
            }
        }
    }

    /**
     * Runs posting, cancelling and the auto-removal timer on the main thread; a pending
     * ACTION_DELETE_NOTIFICATION message is what isShowing reports.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_DELETE_NOTIFICATION) {
                removeNotification();
            }
        }
    };

    /**
     * The flag is cleared before unregistering; with no registration or no context nothing
     * happens.
     */
    private void unregisterClickReceiver() {
        if (receiverRegistered && actionReceiver != null && context != null) {
            receiverRegistered = false;
            context.unregisterReceiver(actionReceiver);
        }
    }

    /**
     * SENDER_WAIT_SEND_TIMEOUT_FAIL gets the timeout layout and every other status the share
     * layout.
     */
    private RemoteViews buildRemoteViews(Context context, CapsuleStatus status) {
        RemoteViews rvResultView;
        if (status == CapsuleStatus.SENDER_WAIT_SEND_TIMEOUT_FAIL) {
            rvResultView = new RemoteViews(context.getPackageName(),
                    LayoutRes.capsule_share_for_timeout);
        } else {
            rvResultView = new RemoteViews(context.getPackageName(),
                    LayoutRes.capsule_share_files);
        }
        return rvResultView;
    }

    /**
     * get notification icon
     *
     * @param context app context
     * @param resource icon id
     * @return bitmap icon
     */
    public static Icon getBitmapIcon(Context context, int resource) {
        if (context == null) {
            OneTouchLog.error(TAG, "getBitmapIcon, context is null");
            return null;
        }
        // Rasterizes the drawable at its intrinsic size, so the resource must report a positive
        // width and height for createBitmap to accept them.
        Drawable drawable = context.getResources().getDrawable(resource);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable that is not fully opaque needs the alpha channel of ARGB_8888; an opaque one
        // fits the smaller RGB_565.
        Config config = drawable.getOpacity() != PixelFormat.OPAQUE
                ? Config.ARGB_8888 : Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return Icon.createWithBitmap(bitmap);
    }

    /**
     * show notification
     *
     * @param context context
     * @param status capsule status
     */
    public synchronized void showNotification(Context context, CapsuleStatus status) {
        // The support check comes first, so on unsupported devices nothing is set up or
        // registered.
        if (!isSupported()) {
            OneTouchLog.error(TAG, "showOneTouchCapsuleNotification no support magic capsule!");
            return;
        }
        OneTouchLog.info(TAG, "showOneTouchCapsuleNotification status:" + status);
        if (context == null || status == null) {
            OneTouchLog.error(TAG, "showOneTouchCapsuleNotification context is null");
            return;
        }
        // Also stores the application context and creates the channels on the first call.
        if (!initNotificationManager(context)) {
            OneTouchLog.error(TAG, "showOneTouchCapsuleNotification initNotificationManager failed");
            return;
        }
        // Registers only once; after a failed registration the next show tries again.
        registerClickReceiver(context);
        // Drops any pending removal so the new capsule gets a full countdown, e.g. a show 3 s
        // after a previous one still lasts 5 s from now.
        handler.removeMessages(ACTION_DELETE_NOTIFICATION);
        Builder builderNotification = createBuilder(context, status);
        RemoteViews remoteViews = buildRemoteViews(context, status);
        applyStyle(builderNotification, status);
        setThumbnail(context, remoteViews);
        setShareFilesMessage(context, remoteViews, status);
        setCancelAction(context, remoteViews, status);
        setDeleteIntent(builderNotification, context, status);
        // The same RemoteViews serves as both heads-up and collapsed content.
        builderNotification.setCustomHeadsUpContentView(remoteViews);
        builderNotification.setCustomContentView(remoteViews);
        builderNotification.setSmallIcon(getBitmapIcon(context, DrawableRes.magic_capsule))
                .setAutoCancel(false).setOngoing(true).setOnlyAlertOnce(true);
        Notification notification = builderNotification.build();
        // The payload is attached after build through NotificationEx under the smart-island key.
        CapsuleData cpslData = buildCapsuleData(status);
        NotificationEx.setHnFeature(notification,
                NOTIFICATION_HNFEATURE_SMART_ISLAND_CAPSULE_DATA, cpslData);
        // e.g. SENDER_WAIT_RECEIVER is removed after 15000 ms and SENDER_SHARE_FAIL after 5000 ms;
        // the status rides along as the message object.
        long delayedTime = CapsuleStatus.SENDER_WAIT_RECEIVER == status
                ? 15000 : TIME_DELAYED;
        handler.sendMessageDelayed(
                handler.obtainMessage(ACTION_DELETE_NOTIFICATION, status), delayedTime);
        // Posted rather than called, so notify runs on the main thread after this synchronized
        // method returns, in order with earlier posted cancels.
        handler.post(() -> postNotification(notification));
        // Both text builders have already read the extras by this point.
        extras = null;
    }

    /**
     * The five listed statuses use the silent high-importance channel and any other the
     * default-importance one.
     */
    private Notification.Builder createBuilder(Context context, CapsuleStatus status) {
        switch (status) {
            case ONE_TOUCH_NO_FILE:
            case LOCAL_BIZ_CONFLICT:
            case ONE_TOUCH_REMOTE_BUSY:
            case SENDER_WAIT_RECEIVER:
            case BOTH_SENDER_AND_LOCAL_SEND:
                return new Notification.Builder(context, muteChannel.getId());
            default:
                return new Notification.Builder(context, normalChannel.getId());
        }
    }

    private void setDeleteIntent(Builder builderNotification, Context context,
        CapsuleStatus status) {
        // Implicit action broadcast caught by CapsuleActionReceiver; FLAG_UPDATE_CURRENT with the
        // fixed request code makes each show overwrite the status extra.
        Intent intentDelete = new Intent(ACTION_ONETOUCH_DELETE_NOTIFICATION);
        intentDelete.putExtra(KEY_STATUS_VALUE, status.getValue());
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, ONE_TOUCH_CAPSULE,
                intentDelete,
                FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
        builderNotification.setDeleteIntent(deleteIntent);
    }

    /**
     * Only SENDER_WAIT_RECEIVER gets a visible cancel icon, divider and click action;
     * setShareFilesMessage has already hidden the icon for the other statuses.
     */
    private void setCancelAction(Context context, RemoteViews remoteViews, CapsuleStatus status) {
        switch (status) {
            case SENDER_WAIT_RECEIVER:
                remoteViews.setViewVisibility(IdRes.iv_capsule_share_cancel, View.VISIBLE);
                remoteViews.setViewVisibility(IdRes.magic_capsule_share_divider, View.VISIBLE);
                remoteViews.setImageViewResource(IdRes.iv_capsule_share_cancel, DrawableRes.close);
                Intent cancelIntent = new Intent(ACTION_ONETOUCH_CANCEL_WAIT_SHARE);
                // Shares request code 2000 with the delete intent but has a different action, so
                // the two PendingIntents stay separate.
                PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context,
                    ONE_TOUCH_CAPSULE, cancelIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(IdRes.iv_capsule_share_cancel,
                    cancelPendingIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Registers on this.context, which initNotificationManager must have set first; the parameter
     * is not used.
     */
    private void registerClickReceiver(Context context) {
        if (receiverRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        actionReceiver = new CapsuleActionReceiver();
        intentFilter.addAction(ACTION_ONETOUCH_REMOVE_NOTIFICATION);
        intentFilter.addAction(ACTION_ONETOUCH_CANCEL_WAIT_SHARE);
        intentFilter.addAction(ACTION_ONETOUCH_DELETE_NOTIFICATION);
        try {
            // Exported so system-delivered broadcasts arrive, with the permission limiting who can
            // send them.
            this.context.registerReceiver(actionReceiver, intentFilter,
                PERMISSION_HW_SIGNATURE_OR_SYSTEM, null, Context.RECEIVER_EXPORTED);
            receiverRegistered = true;
            OneTouchLog.info(TAG, "registerClickReceiver success");
        } catch (IllegalArgumentException e) {
            // A failed registration leaves receiverRegistered false, so the capsule still posts,
            // just without working actions.
            OneTouchLog.error(TAG, "registerReceiver IllegalArgumentException");
        } catch (Exception e) {
            OneTouchLog.error(TAG, "registerReceiver exception");
        }
    }

    /**
     * An IllegalStateException from notify is logged and the capsule is simply not shown, while
     * the removal timer still runs.
     */
    private void postNotification(Notification notification) {
        try {
            notificationManager.notify(CAPSULE_TAG, ONE_TOUCH_CAPSULE, notification);
        } catch (IllegalStateException e) {
            OneTouchLog.error(TAG, "showOneTouchCapsuleNotification IllegalStateException");
        }
    }

    /**
     * Order of choice: parallel-space text first, then the single-user text when extras carry no
     * biz value, else the biz text with that value; a null context gives "".
     */
    private String getStatusText(Context context) {
        if (context == null) {
            return "";
        }
        if (isInParallelSpace()) {
            return context.getResources().getString(StringRes.magic_share_cannot_send_in_parallel);
        }
        if (extras == null || TextUtils.isEmpty(extras.getString(KEY_BIZ))) {
            return context.getResources().getString(StringRes.magic_share_cannot_send_in_single_user);
        } else {
            return context.getResources().getString(StringRes.magic_share_cannot_send_include_biz,
                extras.getString(KEY_BIZ));
        }
    }

    /**
     * Walks the visible tasks: skips those with no top activity and the guide activity, and
     * returns true for a top activity in the parallel package or a task whose reflected user id
     * lies in the parallel range.
     */
    private boolean isInParallelSpace() {
        List<ActivityManager.RunningTaskInfo> visibleTasks = ActivityManagerEx.getVisibleTasks();
        if (visibleTasks == null || visibleTasks.isEmpty()) {
            OneTouchLog.error(TAG, "visibleTask is null or size is 0");
            return false;
        }
        for (ActivityManager.RunningTaskInfo taskInfo : visibleTasks) {
            ComponentName topActivity = taskInfo.topActivity;
            if (topActivity == null) {
                continue;
            }
            String activityName = topActivity.getClassName();
            if (PARALLEL_LAUNCHER_GUIDE_ACTIVITY.equals(activityName)) {
                continue;
            }
            if (activityName.startsWith(HN_PARALLEL_PACKAGE_NAME)) {
                return true;
            }
            try {
                // Any other task with a readable user id continues the loop; a reflection failure
                // logs and falls through to the break, ending the scan with false.
                Object target = taskInfo.getClass().getSuperclass()
                    .getDeclaredField(KEY_USER_ID).get(taskInfo);
                if (isParallelUserId((int)target)) {
                    return true;
                }
                continue;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                OneTouchLog.error(TAG, "get task userid exception");
            }
            break;
        }
        return false;
    }

    /**
     * Range is 100 inclusive to 120 exclusive, e.g. 105 and 119 are parallel, 99 and 120 are not.
     */
    private boolean isParallelUserId(int userId) {
        return userId >= 100 &&
            userId < 120;
    }

    /**
     * With no stored context the capsule data stays empty, with no template, icon or text.
     */
    private CapsuleData buildCapsuleData(CapsuleStatus status) {
        CapsuleData capsuleData = new CapsuleData();
        if (context == null) {
            return capsuleData;
        }
        // Every built payload uses the image_text template with the share icon named by
        // CAPSULE_ICON.
        capsuleData.setStatusBarTemplate("image_text");
        capsuleData.setIcon(CAPSULE_ICON, null);
        String content = null;
        if (context == null) {
            OneTouchLog.error(TAG, " mContext null!");
            return capsuleData;
        } else {
            switch (status) {
                case ONE_TOUCH_NO_FILE:
                    content = getStatusText(context);
                    break;
                case LOCAL_BIZ_CONFLICT:
                    String appName = context.getResources().getString(StringRes.applicationName);
                    content = context.getResources()
                        .getString(StringRes.magic_share_is_using, appName, senderName);
                    break;
                case ONE_TOUCH_REMOTE_BUSY:
                    String deviceName = context.getResources().getString(StringRes.deviceName);
                    content = context.getResources()
                        .getString(StringRes.magic_share_remote_busy, deviceName);
                    break;
                case SENDER_WAIT_RECEIVER:
                    content = context.getResources().getString(StringRes.magic_share_waiting_receiver);
                    break;
                case BOTH_SENDER_AND_LOCAL_SEND:
                    content =
                        context.getResources().getString(StringRes.magic_share_local_and_sender_busy);
                    break;
                case SENDER_SHARE_FAIL:
                case SENDER_WAIT_SEND_TIMEOUT_FAIL:
                    // Both failure statuses also set brand color 9 and share the timeout text.
                    capsuleData.setBrandColor(9);
                    content = context.getResources().getString(StringRes.magic_share_timeout);
                    break;
                default:
                    break;
            }
        }

        // Statuses reaching the default branch get no main content at all.
        if (!TextUtils.isEmpty(content)) {
            capsuleData.setMainContent(new String[] { content });
        }
        // The status-bar data carries the dynamic card flag and a cleared second icon.
        CapsuleData.ExtraData extraData = new CapsuleData.ExtraData();
        CapsuleData.StatusBarData statusBarData = new CapsuleData.StatusBarData();
        setStatusBarFlag(statusBarData, status);
        statusBarData.setIcon2(null, null);
        extraData.setStatusBarData(statusBarData);
        capsuleData.setExtraData(extraData);
        return capsuleData;
    }

    /**
     * All seven listed statuses try to set flag 4 by reflection; when the method is missing or
     * fails, the capsule is still built without it.
     */
    private void setStatusBarFlag(StatusBarData statusBarData, CapsuleStatus status) {
        switch (status) {
            case ONE_TOUCH_NO_FILE:
            case LOCAL_BIZ_CONFLICT:
            case ONE_TOUCH_REMOTE_BUSY:
            case SENDER_WAIT_RECEIVER:
            case SENDER_SHARE_FAIL:
            case SENDER_WAIT_SEND_TIMEOUT_FAIL:
            case BOTH_SENDER_AND_LOCAL_SEND:
                OneTouchLog.warn(TAG, " setDynamicCardShowFlag");
                try {
                    Method method = statusBarData.getClass()
                        .getMethod(SET_DYNAMIC_CARD_SHOW_FLAG, int.class);
                    method.invoke(statusBarData, CAPSULE_DYNAMIC_CARD_SHOW_FLAG);
                } catch (NoSuchMethodException | IllegalAccessException
                    | InvocationTargetException e) {
                    Log.w(TAG, "invokeMethod exception" + e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns at once after the first success; otherwise stores the application context before
     * looking up the service.
     */
    private boolean initNotificationManager(Context context) {
        if (notificationManager != null) {
            return true;
        }
        if (context == null) {
            OneTouchLog.error(TAG, "initNotificationManager context is null");
            return false;
        }
        this.context = context.getApplicationContext();
        Object notificationService = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationService instanceof NotificationManager) {
            notificationManager = (NotificationManager) notificationService;
            createChannels(notificationManager);
            return true;
        }
        return false;
    }

    private void createChannels(NotificationManager notificationManager) {
        if (notificationManager == null) {
            OneTouchLog.error(TAG, "initCapsuleChannels notificationManager is null");
            return;
        }
        normalChannel = new NotificationChannel(
                CHANNEL_MAGIC_CAPSULE, "MagicCapsule", NotificationManager.IMPORTANCE_DEFAULT);
        highChannel = new NotificationChannel(CHANNEL_MAGIC_CAPSULE_HIGH, "MagicCapsuleHigh",
                NotificationManager.IMPORTANCE_HIGH);
        muteChannel = new NotificationChannel(
                CHANNEL_MAGIC_MUTE_CAPSULE_HIGH, "MagicMuteCapsuleHigh",
                NotificationManager.IMPORTANCE_HIGH);
        // Clearing the sound makes this high-importance channel pop up without playing a tone.
        muteChannel.setSound(null, null);
        notificationManager.createNotificationChannel(normalChannel);
        notificationManager.createNotificationChannel(highChannel);
        notificationManager.createNotificationChannel(muteChannel);
    }

    private void applyStyle(Notification.Builder builderNotification, CapsuleStatus status) {
        switch (status) {
            case ONE_TOUCH_NO_FILE:
            case LOCAL_BIZ_CONFLICT:
            case ONE_TOUCH_REMOTE_BUSY:
            case SENDER_WAIT_RECEIVER:
            case SENDER_SHARE_FAIL:
            case SENDER_WAIT_SEND_TIMEOUT_FAIL:
            case BOTH_SENDER_AND_LOCAL_SEND:
                break;
            default:
                break;
        }
    }

    /**
     * The caller's context is not used; the bitmap is decoded from the stored application
     * context's resources.
     */
    private void setThumbnail(Context context, RemoteViews remoteViews) {
        remoteViews.setViewVisibility(IdRes.iv_magic_share_thumb, View.VISIBLE);
        // Decoded only when absent, so repeated shows reuse one bitmap until removeNotification
        // recycles it.
        if (thumbnail == null) {
            thumbnail = BitmapFactory.decodeResource(this.context.getResources(),
                DrawableRes.icsvg_public_honorshare_filled_60);
        }
        remoteViews.setImageViewBitmap(IdRes.iv_magic_share_thumb, thumbnail);
        OneTouchLog.info(TAG, "setShareFilesThumb by device type");
    }

    /**
     * Line one is always the title, line two depends on the status, and only
     * SENDER_WAIT_SEND_TIMEOUT_FAIL fills line three; any unlisted status repeats the title.
     */
    private void setShareFilesMessage(Context context, RemoteViews rvResultView,
        CapsuleStatus status) {
        OneTouchLog.info(TAG, "setShareFilesMessage files info success");
        rvResultView.setTextViewText(R.id.hncard_view_message_text_1,
                context.getResources().getString(StringRes.magic_share_title));
        // Setting this before setCancelAction means the cancel view is hidden for every status,
        // and setCancelAction shows it with a click action only in the waiting state.
        rvResultView.setViewVisibility(IdRes.iv_capsule_share_cancel, View.GONE);
        switch (status) {
            case ONE_TOUCH_NO_FILE:
                // getStatusText reads extras and the visible tasks at this point, before
                // showNotification clears extras.
                rvResultView.setTextViewText(R.id.hncard_view_message_text_2, getStatusText(this.context));
                break;
            case LOCAL_BIZ_CONFLICT:
                String appName = context.getResources().getString(StringRes.applicationName);
                String appMessage = context.getResources()
                        .getString(StringRes.magic_share_is_using, appName, senderName);
                rvResultView.setTextViewText(R.id.hncard_view_message_text_2, appMessage);
                break;
            case ONE_TOUCH_REMOTE_BUSY:
                String deviceName = context.getResources().getString(StringRes.deviceName);
                String deviceMessage = context.getResources()
                        .getString(StringRes.magic_share_remote_busy, deviceName);
                rvResultView.setTextViewText(R.id.hncard_view_message_text_2, deviceMessage);
                break;
            case SENDER_WAIT_RECEIVER:
                rvResultView.setTextViewText(R.id.hncard_view_message_text_2,
                        context.getResources().getString(StringRes.magic_share_waiting_receiver));
                break;
            case SENDER_SHARE_FAIL:
                rvResultView.setTextViewText(R.id.hncard_view_message_text_2,
                        context.getResources().getString(StringRes.magic_share_timeout));
                break;
            case SENDER_WAIT_SEND_TIMEOUT_FAIL:
                rvResultView.setTextViewText(R.id.hncard_view_message_text_2,
                        context.getResources().getString(StringRes.magic_share_timeout));
                rvResultView.setTextViewText(R.id.hncard_view_message_text_3,
                        context.getResources().getString(StringRes.magic_share_timeout_end));
                break;
            case BOTH_SENDER_AND_LOCAL_SEND:
                rvResultView.setTextViewText(
                        R.id.hncard_view_message_text_2,
                        context.getResources().getString(StringRes.magic_share_local_and_sender_busy));
                break;
            default:
                rvResultView.setTextViewText(R.id.hncard_view_message_text_2,
                        context.getResources().getString(StringRes.magic_share_title));
                break;
        }
        OneTouchLog.info(TAG, "setShareFilesMessage status info success");
    }

    /**
     * Uses the same tag and id as postNotification, so it removes exactly the capsule posted
     * there.
     */
    private void cancelNotification() {
        notificationManager.cancel(CAPSULE_TAG, ONE_TOUCH_CAPSULE);
    }

    /**
     * Send notification
     *
     * @param context      Operation context
     * @param capsuleMode  notification type
     * @param extrasInfo   extra info
     */
    public synchronized void showCapsuleNotify(Context context, CapsuleStatus capsuleMode,
        Bundle extrasInfo) {
        // Rejected calls leave the previous extras untouched.
        if (context == null || capsuleMode == null) {
            OneTouchLog.error(TAG, "showCapsuleNotify context is null");
            return;
        }
        // If showNotification returns early, for example on an unsupported device, these extras
        // stay set until the next show.
        this.extras = extrasInfo;
        showNotification(context, capsuleMode);
    }

    /**
     * Check whether single capsule is showing
     *
     * @return Showing:true   hidden:false
     */
    public boolean isShowing() {
        // True from a show until the timer fires or removeNotification runs; the notification
        // manager is not queried.
        return handler.hasMessages(ACTION_DELETE_NOTIFICATION);
    }

    /**
     * remove notification
     */
    public synchronized void removeNotification() {
        // Uses the stored context, so before any successful show this logs and returns without
        // doing anything.
        if (!initNotificationManager(context)) {
            OneTouchLog.error(TAG, "initNotificationManager failed");
            return;
        }
        if (handler.hasMessages(ACTION_DELETE_NOTIFICATION)) {
            handler.removeMessages(ACTION_DELETE_NOTIFICATION);
        }
        // The bitmap is recycled and dropped so the next show decodes a fresh one.
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }
        unregisterClickReceiver();
        OneTouchLog.info(TAG, "removeCurrentCapsuleNotification");
        // Posted to the main handler, so it runs after any notify already queued by a preceding
        // show and the capsule ends cancelled.
        handler.post(this::cancelNotification);
    }


    /**
     * Set sender name
     *
     * @param senderName sender name
     */
    public void setSenderName(String senderName) {
        // Not synchronized; the value is read the next time a LOCAL_BIZ_CONFLICT capsule is built.
        this.senderName = senderName;
    }
}
