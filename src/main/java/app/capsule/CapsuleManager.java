/*
 * Builds, updates and removes the ongoing capsule notifications that follow one file transfer or
 * link session per remote device, plus the system notifications left behind after a receive ends.
 * Callers first record per-device data keyed by the device summary string, using setSendInfo,
 * setReceiverInfo, setSendTotalSize, setSessionDevice and setNotificationIdByDeviceId.
 * showCapsuleNotification then reads that data and picks a channel, layout, texts and tap actions
 * for a CapsuleStatus. It posts the result on the main thread under the tag MagicCapsuleManager,
 * with the id the device was given. Taps come back as broadcasts to CapsuleActionReceiver, which
 * cancels transfers, opens progress screens, answers the IOS link prompt or removes capsules.
 * Timers remove finished or failed capsules after a delay, and most removal paths reset the
 * progress counter to 2 and may show the IOS connected capsule again.
 */
package app.capsule;

import app.link.LinkWithIosDeviceManager;
import app.link.LinkWithIosManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.VectorDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.FileProvider;

import com.hihonor.android.app.CapsuleData;
import com.hihonor.android.app.NotificationEx;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.FileTypeUtils;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.common.CapsuleStyleObserver;
import com.hihonor.android.elnedor.service.WidgetService;
import com.hihonor.android.elnedor.ui.PreviewInfoActivity;
import com.hihonor.android.elnedor.ui.ReceiverNotificationActivity;
import com.hihonor.android.elnedor.ui.PreviewSessionManager;
import com.hihonor.android.elnedor.ui.hnsync.iosshare.IosShareActivity;
import com.hihonor.android.elnedor.ui.FloatProgressManager;
import com.hihonor.android.elnedor.ui.MagicRingFloatProgress;
import com.hihonor.android.instantshare.R;
import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.android.os.UserHandleEx;
import com.hihonor.android.util.HwPCUtilsEx;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.MediaPreviewInfo;
import com.hihonor.nearbysdk.NearbyConfig;
import com.hihonor.nearbysdk.NearbyDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import thumbnail.CapsuleThumbnail;

import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ShareUiUtils;
import app.elnedor.utils.ThreadPoolUtil;
import app.elnedor.utils.ThumbNailUtils;
import app.elnedor.utils.CommTransUtils;

import app.brand.BrandResourceUtils;
import app.capability.ReflectiveInvoker;
import compat.ColorUtil;

/**
 * Singleton reached through getInstance. Its state lives in instance fields shared by public
 * callers, main-handler tasks, Timer threads and the receiver callbacks. Only
 * showCapsuleNotification and showReceiveEndNotification are synchronized.
 */
public class CapsuleManager {
    /**
     * Read once when the class loads; any non-zero property value enables capsules.
     * isCapsuleSupported adds the owner-user and PC-cast checks on top of this.
     */
    public static final boolean capsuleSupported =
        SystemPropertiesEx.getInt("msc.dynamic_display.capsule_support", 0) != 0;
    /**
     * volatile so that the double-checked locking in getInstance cannot hand another thread a
     * reference to a partly constructed instance.
     */
    private static volatile CapsuleManager instance;

    /**
     * Static, so getCapsuleStyle can read it without an instance. It is set by
     * registerMagicCapsuleObserver and cleared by unregisterMagicCapsuleObserver; while it is
     * null, getCapsuleStyle returns 1.
     */
    private static CapsuleStyleObserver styleObserver;

    private final String mLogTag = "HnCapsuleNotificationManager";
    /**
     * Per-device display data, keyed by device summary on the receive side and by common device id
     * on the send side. The set*Info methods write it. showCapsuleNotification returns -1 when a
     * non-IOS status finds no entry here.
     */
    private final ConcurrentHashMap<String, CapsuleInfo> capsuleInfoMap = new ConcurrentHashMap<>();
    /**
     * Session id to remote device, written by setSessionDevice and read by
     * showReceiveEndNotification and removeCapsuleBySessionId.
     */
    private final Map<String, NearbyDevice> remoteDeviceMap = new HashMap<>();
    /**
     * Session id to the isHonorShare value of that session. removeCapsuleBySessionId uses it to
     * pick which progress counter to reset, and treats a missing entry as true.
     */
    private final ConcurrentHashMap<String, Boolean> sessionFlagMap = new ConcurrentHashMap<>();
    /**
     * Capsule id to the Timer that will remove that capsule. removeTimerAfterUserOp cancels the
     * entry when the user acts first, and the timer tasks in removeCapsuleLater and
     * updateCapsuleByStatus remove their own entry when they fire.
     */
    private final Map<Integer, Timer> timerMap = new ConcurrentHashMap<>();
    /**
     * Kind of the last capsule that showCapsuleNotification got as far as posting;
     * removeCurrentCapsule uses it to choose the progress counter to reset. The isHonorShare field
     * below is written earlier in the same call, even when that call returns -1.
     */
    private boolean honorShareFlag = true;
    /**
     * When false, the statuses listed in isShowableStatus are suppressed unless the device is
     * flagged, forced or one-touch. Written only through setNeedShowCapsule, which also shows or
     * removes capsules.
     */
    private boolean needShowCapsule = false;
    /**
     * Display sizes passed to the floating progress dialogs in showProgressDialog.
     * setCapsuleStatusValues stores them without any range check.
     */
    private int honorDisplaySize = 108;
    private int circulationDisplaySize = 108;
    /**
     * Progress percentages for the two kinds of transfer. The setters keep them within 2..100, and
     * every end, failure or removal resets them to 2, so 2 is both the starting value and the
     * value after a reset.
     */
    private int honorProgress = 2;
    private int circulationProgress = 2;
    /**
     * Most recent session id from setSessionDevice. showReceiveEndNotification,
     * handleCancelReceive and the receive-progress tap intent all use this single value rather
     * than a per-device one.
     */
    private String sessionId = null;
    /**
     * Created lazily by initNotificationManager together with the four channels. createBuilder,
     * postNotification and cancelCapsuleById use these fields directly and rely on that call
     * having succeeded first.
     */
    private NotificationManager notificationManager;
    private NotificationChannel defaultChannel;
    private NotificationChannel systemChannel;
    private NotificationChannel highChannel;
    private NotificationChannel muteChannel;
    /**
     * Id used by the last showCapsuleNotification call. It stays 0 until the first show, and
     * becomes -1 only when a show finds no id. removeCurrentCapsule, reshowCapsuleNotification and
     * updateCapsuleInfoIfNeeded act on it.
     */
    private int currentNotificationId;
    /**
     * Written at the very start of showCapsuleNotification, before the argument checks, so it can
     * hold a status that was never posted. The reshow paths replay it together with currentDevice
     * and isHonorShare.
     */
    private CapsuleStatus currentStatus;
    private NearbyDevice currentDevice;
    /**
     * Template activity intent stored by setReceiveNotificationIntent. Receive-success taps and
     * the system notification each copy it before adding their own extras, so the stored template
     * keeps no extras from them.
     */
    Intent receiveNotificationIntent = null;
    /**
     * Paths of the last received files, replaced as a whole by setReceiveFilePathList. The
     * share-again button reads them, and removeCapsuleLater captures them when it schedules its
     * system notification.
     */
    private ArrayList<String> receivedFilePaths;
    private String transferSessionId = null;
    /**
     * Set from outside through the two setters. Every use checks for null, so until they are set,
     * cancel and progress taps find no device and only the capsule is affected.
     */
    private SendDeviceProvider sendDeviceProvider;
    private FileDeviceProvider fileDeviceProvider;
    /**
     * Next capsule id to hand out. setSessionDevice and setNotificationIdByDeviceId each take the
     * current value and increment it, so ids start at 0 and grow with every registration, even for
     * a summary that already had one.
     */
    private int nextNotificationId = 0;
    /**
     * Only one receiver is registered at a time: registerClickReceiver unregisters the previous
     * one before registering a fresh one on every show.
     */
    private CapsuleActionReceiver actionReceiver;
    /**
     * Id of the capsule showing the IOS connected state, -1 when none. updateCapsuleForIosStatus
     * cancels the capsule under this id when a newer show uses a different id.
     */
    private int iosConnectedNotificationId = -1;
    private int iosCardId = -1;
    /**
     * Id of the IOS_CONNECTING capsule shown by showCapsuleInfoWhenSendToIos. The next such call
     * cancels it before showing a new one.
     */
    private int iosPendingNotificationId = -1;
    /**
     * Kind passed to the latest showCapsuleNotification call, recorded before any check.
     * reshowCapsuleNotification, setNeedShowCapsule and updateCapsuleInfoIfNeeded pass it back in
     * when they replay the current capsule.
     */
    private boolean isHonorShare = true;
    /**
     * When true, every device passes the needShowCapsule gate in showCapsuleNotification.
     */
    private boolean forceShowCapsule = false;
    /**
     * Device key to capsule id. The key is the summary, the address in removeCapsuleBySummary, or
     * the common device id in removeCapsuleDeviceData. The same id is also the PendingIntent
     * request code and the timerMap key, and removeCapsuleLater derives the system notification id
     * from it.
     */
    private final Map<String, Integer> notificationIdByAddress = new HashMap<>();
    /**
     * Device id to the card type stored by setIosDeviceFlag. A type of 2 makes isCapsuleForced
     * return true, which lets the capsule show while needShowCapsule is false.
     */
    private final ConcurrentHashMap<String, Integer> flaggedDevices = new ConcurrentHashMap<>();
    /**
     * Ids shown by showCapsuleForWhile that are still inside their ten-second window.
     * removeAllCapsule skips them unless it is forced.
     */
    private final CopyOnWriteArraySet<Integer> pendingCapsuleIds = new CopyOnWriteArraySet<>();
    /**
     * Device summary to the id of a non-isHonorShare capsule currently in SENDER_SENDING.
     * removeAllCapsule keeps these unless it is forced; any other status for the device, a failure
     * or removeCapsuleDeviceData drops the entry.
     */
    private final ConcurrentHashMap<String, Integer> sendingNotificationIds = new ConcurrentHashMap<>();

    /**
     * Main-looper handler. Notifications are posted and cancelled through it, and message 1
     * carries a delayed wait-receiver request from showWaitReceiverCapsule.
     */
    private final Handler mainHandler;
    private final Handler workerHandler;

    /**
     * Private, so getInstance is the only way to get an instance. The handler thread started here
     * backs workerHandler, which registerMagicCapsuleObserver hands to the style observer as the
     * thread its callbacks run on.
     */
    private CapsuleManager() {
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 1: show the wait-receiver capsule
                if (msg.what == 1) {
                    handleShowWaitReceiver(msg.obj);
                }
            }
        };

        final HandlerThread handlerThread = new HandlerThread("magicCapsuleSettingsObserver");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * The unsynchronized first check keeps later calls lock-free. The second check inside the lock
     * stops two threads that both saw null from each constructing an instance.
     */
    public static CapsuleManager getInstance() {
        if (instance == null) {
            synchronized (CapsuleManager.class) {
                if (instance == null) {
                    instance = new CapsuleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the observer's current setting when it is an Integer. With no registered observer,
     * or a value of any other type including null, the style is 1.
     */
    public static int getCapsuleStyle() {
        if (styleObserver != null) {
            final Object obj = styleObserver.getSettingValue();
            if (obj instanceof Integer) {
                return (int) obj;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * Chooses a channel for the status. Waiting and receiving use the mute channel; end, cancel
     * and prompt statuses use the high-importance channel; IOS_CONNECTING uses high only for
     * one-touch devices; everything else uses the default channel. The channel fields are null
     * until initNotificationManager has run, so that call must come first, as it does in
     * showCapsuleNotification.
     */
    private Notification.Builder createBuilder(Context context, CapsuleStatus status) {
        switch (status) {
            case SENDER_WAIT_RECEIVER:
            case RECEIVER_RECEIVING:
                return new Notification.Builder(context, muteChannel.getId());
            case SENDER_SUCCESS:
            case RECEIVER_SUCCESS:
            case RECEIVER_SHARE_AGAIN:
            case RECEIVER_REJECT:
            case RECEIVER_CANCEL:
            case SENDER_CANCEL:
            case IOS_CONNECT_START:
            case IOS_DISCONNECT:
                return new Notification.Builder(context, highChannel.getId());
            case IOS_CONNECTING:
                if (isOneTouchDevice(currentDevice)) {
                    return new Notification.Builder(context, highChannel.getId());
                } else {
                    return new Notification.Builder(context, defaultChannel.getId());
                }
            default:
                return new Notification.Builder(context, defaultChannel.getId());
        }
    }

    /**
     * Handles REMOVE_NOTIFICATION taps. The capsule is always cancelled. The pending removal timer
     * is dropped and the IOS capsule shown again only when the tap carries deleteTask=true, which
     * setRightIconOperation sets for receive success and the cancel and reject statuses.
     */
    private void handleRemoveNotification(Intent intent) {
        final int capsuleId = intent.getIntExtra("capsuleId", -1);
        removeCapsuleById(capsuleId);
        boolean deleteTask = intent.getBooleanExtra("deleteTask", false);
        if (deleteTask) {
            removeTimerAfterUserOp(capsuleId);
        }
    }

    /**
     * Runs on the main thread for message 1, which showWaitReceiverCapsule queues 500 ms earlier.
     * A device flagged as file circulation is shown as isHonorShare=false; any other device as
     * true.
     */
    private void handleShowWaitReceiver(Object obj) {
        if (!(obj instanceof NearByDeviceEx)) {
            ElneDorLog.logWarn(mLogTag, "[MagicRingTag] handleShowWaitReceiver: param invalid.");
            return;
        }
        ElneDorLog.detailLog(mLogTag, "[MagicRingTag] handleShowWaitReceiver.");

        NearByDeviceEx deviceEx = (NearByDeviceEx) obj;
        CapsuleManager.getInstance().showCapsuleNotification(ElneDorApplication.getAppContext(),
            CapsuleStatus.SENDER_WAIT_RECEIVER, deviceEx.getNearbyDevice(), !deviceEx.getIsFileCirculation());
    }

    /**
     * Opens the preview screen with the session id and progress copied from the tap intent.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context comes from a broadcast receiver, not an
     * activity. Start failures are only logged.
     */
    private void handleShowProgressPreview(Context context, Intent intent) {
        Intent previewIntent = new Intent(context, PreviewInfoActivity.class);
        previewIntent.putExtra("previewSessionID", intent.getStringExtra("previewSessionID"));
        previewIntent.putExtra("previewProgress", intent.getIntExtra("previewProgress", 0));
        previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(previewIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            ElneDorLog.logError(mLogTag, "showProgressDialog activityNotFoundException");
        } catch (Exception exception) {
            ElneDorLog.logError(mLogTag, "showProgressDialog exception");
        }
    }

    /**
     * Handles CANCEL_SHARE_SENDER. The send provider always disconnects the device. The file
     * provider also drops it, but only when businessType is 1, which setRightIconOperation uses
     * for the non-isHonorShare kind. The capsule is cancelled last.
     */
    private void handleCancelSend(Intent intent) {
        final String removeDeviceId = intent.getStringExtra("deviceId");
        final int businessType = intent.getIntExtra("businessType", 0);
        if (sendDeviceProvider != null) {
            sendDeviceProvider.disconnectDevice(removeDeviceId);
        }
        if (businessType == 1) {
            if (fileDeviceProvider != null) {
                fileDeviceProvider.removeDevice(removeDeviceId);
            }
        }
        final int capsuleId = intent.getIntExtra("capsuleId", 0);
        removeCapsuleById(capsuleId);
    }

    /**
     * Passes the capsule id and the user's answer to the link manager. No capsule is cancelled
     * here.
     */
    private void handleIosConnectResult(Intent intent, boolean isAgree) {
        final int capsuleId = intent.getIntExtra("capsuleId", -1);
        if (isAgree) {
            LinkWithIosManager.getInstance().agreeConnect(capsuleId);
        } else {
            LinkWithIosManager.getInstance().disagreeConnect(capsuleId);
        }
    }

    /**
     * Tells the preview session about the cancel before cancelling the capsule. Only the single
     * stored sessionId is used, so with no session stored, only the capsule goes away.
     */
    private void handleCancelReceive(Context context, Intent intent) {
        ElneDorLog.logError(mLogTag, "mSessionId: " + sessionId);
        if (sessionId != null) {
            PreviewSessionManager.getInstance(context).notifyCancelled(sessionId);
        }
        final int capsuleId = intent.getIntExtra("capsuleId", -1);
        removeCapsuleById(capsuleId);
    }

    private void handleIosDisconnect(Intent intent) {
        final int capsuleId = intent.getIntExtra("capsuleId", -1);
        LinkWithIosManager.getInstance().disconnectFromDynamicIsland(capsuleId);
    }

    /**
     * Builds an ACTION_SEND_MULTIPLE chooser from the path list carried in the intent.
     * FileProvider throws IllegalArgumentException for a path outside its configured roots, and a
     * failure on any one path abandons the whole share rather than sending a partial list.
     */
    private void shareReceiveFilesAgain(Context context, Intent intent_) {
        final ArrayList<String> privateFilePathList =
            intent_.getStringArrayListExtra("shareFilesPathList");
        if (privateFilePathList == null) {
            ElneDorLog.logError(mLogTag, "mReceiveFilePathList is null");
            return;
        }
        Intent intent = new Intent();
        final ArrayList<Uri> uris = new ArrayList<>();
        try {
            for (String absolutePath : privateFilePathList) {
                final Uri ofs = FileProvider.getUriForFile(context,
                    "com.hihonor.android.instantshare.onestep.provider", new File(absolutePath));
                uris.add(ofs);
            }
        } catch (IllegalArgumentException illegalArgumentException) {
            ElneDorLog.logError(mLogTag, "shareReceiveFilesAgain getUriForFile illegalArgumentException");
            return;
        } catch (Exception exception) {
            ElneDorLog.logError(mLogTag, "shareReceiveFilesAgain getUriForFile exception");
            return;
        }
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("*/*");
        // The read grant lets the chosen target open the content URIs; the wildcard type covers a
        // mix of file kinds.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "Share files");
        // Needed because a receiver context, not an activity, starts the chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * True only when setIosDeviceFlag stored card type 2 for exactly this summary. Empty summaries
     * and unknown devices are not forced.
     */
    private boolean isCapsuleForced(String deviceSummary) {
        if (TextUtils.isEmpty(deviceSummary)) {
            return false;
        }
        Integer type = flaggedDevices.get(deviceSummary);
        if (type == null) {
            return false;
        }
        return type == 2;
    }

    /**
     * The four statuses that use the IOS layouts. For these, getCapsuleInfo builds default data
     * instead of reading capsuleInfoMap.
     */
    private boolean isIosStatus(CapsuleStatus status) {
        return status == CapsuleStatus.IOS_CONNECT_START || status == CapsuleStatus.IOS_CONNECTING
            || status == CapsuleStatus.IOS_CONNECT_SUCCESS || status == CapsuleStatus.IOS_DISCONNECT;
    }

    /**
     * A g-sensor or NFC one-touch trigger bypasses the needShowCapsule gate and moves
     * IOS_CONNECTING to the high channel. A null device counts as not one-touch.
     */
    private boolean isOneTouchDevice(NearbyDevice device) {
        return device != null
            && (device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR
            || device.getTriggerType() == NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_NFC);
    }

    /**
     * Only these six statuses are subject to the needShowCapsule gate. Receiving, receive success,
     * share again, the IOS statuses and the remaining failures always show.
     */
    private boolean isShowableStatus(CapsuleStatus status) {
        return status == CapsuleStatus.SENDER_WAIT_RECEIVER || status == CapsuleStatus.SENDER_SENDING
            || status == CapsuleStatus.SENDER_SUCCESS || status == CapsuleStatus.SENDER_OTHER_FAILED
            || status == CapsuleStatus.RECEIVER_CANCEL || status == CapsuleStatus.RECEIVER_REJECT;
    }

    /**
     * File kind derived from the shared items. It only chooses between the picture, video and file
     * plural strings.
     */
    private enum CapsuleType {
        DEFAULT, IMAGE, VIDEO
    }

    /**
     * Expands a size stored with a unit code into bytes: 6 multiplies by 1024, 7 by 1024², 8 by
     * 1024³, and 5 or any other code returns the value unchanged. Example: size 3 with unit 7
     * gives 3,145,728.
     */
    private long convertFileSize(int sizeType, long sizeValue) {
        switch (sizeType) {
            case 6:
                return sizeValue * 1024;
            case 7:
                return sizeValue * 1024 * 1024;
            case 8:
                return sizeValue * 1024 * 1024 * 1024;
            default:
                return sizeValue;
        }
    }

    /**
     * Builds the status-bar progress icon name. A landscape layout switches to the white prefix,
     * and the stored progress is rounded up to an even number: 37 becomes 38 and 40 stays 40, so
     * the result reads like capsule_progress_38.
     */
    private String getProgressChannelPrefix(boolean isHonorShare) {
        String value = "capsule_progress_";
        boolean isLandScape = ShareUtils.shouldUseLandscapeLayout(ElneDorApplication.getAppContext());
        if (isLandScape) {
            value = "white_capsule_progress_";
        }
        if (isHonorShare) {
            value = value + (honorProgress + honorProgress % 2);
        } else {
            value = value + (circulationProgress + circulationProgress % 2);
        }
        return value;
    }

    /**
     * Type 0 gives the sending text and any other type the receiving text. The size is expanded
     * with convertFileSize first and then formatted by the platform Formatter.
     */
    private String getStatusText(Context context, int type, int unit, long totalSize) {
        long size = convertFileSize(unit, totalSize);
        if (type == 0) {
            return context.getResources().getString(R.string.capsule_info_status_sending,
                Formatter.formatFileSize(context, size));
        } else {
            return context.getResources().getString(R.string.capsule_info_status_receiving,
                Formatter.formatFileSize(context, size));
        }
    }

    /**
     * Handles IOS_CONNECTED taps on the connected capsule by opening IosShareActivity in a new
     * task, which a receiver context requires.
     */
    private void jumpToConnectedView(Context context) {
        ElneDorLog.logInfo(mLogTag, "jump to connected view");
        Intent intent = new Intent(context, IosShareActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Fills the right-hand button area for a status and wires its tap to a broadcast or activity.
     * Every PendingIntent uses the capsule id as its request code with FLAG_UPDATE_CURRENT, so a
     * later status on the same capsule replaces the extras of an earlier intent with the same
     * action. IOS_CONNECTING, IOS_DISCONNECT and any other status without a case leave the area as
     * the layout defines it.
     */
    private void setRightIconOperation(
        Context context, RemoteViews rv, CapsuleStatus status,
        int id, String deviceSummary, boolean isHonorShare
    ) {
        switch (status) {
            case SENDER_WAIT_RECEIVER:
                rv.setViewVisibility(R.id.status_operation_other, View.VISIBLE);
                rv.setViewVisibility(R.id.operate_normal_background, View.VISIBLE);
                rv.setImageViewResource(R.id.status_operation_other, R.drawable.capsule_notification_cancel);
                Intent intent = new Intent("CANCEL_SHARE_SENDER");
                intent.putExtra("capsuleId", id);
                intent.putExtra("deviceId", deviceSummary);
                // 0 marks the isHonorShare kind and 1 the other kind; handleCancelSend and
                // showProgressDialog read it to decide whether the file provider is involved.
                intent.putExtra("businessType", isHonorShare ? 0 : 1);
                rv.setOnClickPendingIntent(R.id.status_operation_other, PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case SENDER_SENDING:
                rv.setViewVisibility(R.id.share_progress, View.VISIBLE);
                rv.setViewVisibility(R.id.progress_center, View.VISIBLE);
                // The maximum is 100, so the bar shows the stored percentage directly and reads 2
                // right after any reset.
                rv.setProgressBar(R.id.share_progress, 100, isHonorShare ? honorProgress : circulationProgress, false);
                intent = new Intent("CANCEL_SHARE_SENDER");
                intent.putExtra("capsuleId", id);
                intent.putExtra("deviceId", deviceSummary);
                intent.putExtra("businessType", isHonorShare ? 0 : 1);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                rv.setOnClickPendingIntent(R.id.share_progress, pendingIntent);
                // The bar and its centre share one PendingIntent, so tapping either one cancels
                // the send.
                rv.setOnClickPendingIntent(R.id.progress_center, pendingIntent);
                break;
            case SENDER_SUCCESS:
            case RECEIVER_SUCCESS:
                rv.setViewVisibility(R.id.status_operation_todo, View.VISIBLE);
                rv.setViewVisibility(R.id.operate_active_background, View.VISIBLE);
                rv.setImageViewResource(R.id.status_operation_todo, R.drawable.capsule_card_mode_todo);
                intent = new Intent("REMOVE_NOTIFICATION");
                intent.putExtra("capsuleId", id);
                // Only receive success asks the removal handler to drop the pending timer and show
                // the IOS capsule again; send success passes false.
                if (status == CapsuleStatus.RECEIVER_SUCCESS) {
                    intent.putExtra("deleteTask", true);
                } else {
                    intent.putExtra("deleteTask", false);
                }
                rv.setOnClickPendingIntent(R.id.status_operation_todo, PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case RECEIVER_RECEIVING:
                rv.setViewVisibility(R.id.share_progress, View.VISIBLE);
                rv.setViewVisibility(R.id.progress_center, View.VISIBLE);
                rv.setProgressBar(R.id.share_progress, 100, isHonorShare ? honorProgress : circulationProgress, false);
                intent = new Intent("CANCEL_SHARE_RECEIVER");
                intent.putExtra("capsuleId", id);
                rv.setOnClickPendingIntent(R.id.share_progress, PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case RECEIVER_REJECT:
            case RECEIVER_CANCEL:
            case RECEIVER_NO_SPACE_FAILED:
            case RECEIVER_OTHER_FAILED:
            case SENDER_OTHER_FAILED:
            case SENDER_CANCEL:
                rv.setViewVisibility(R.id.status_operation_other, View.VISIBLE);
                rv.setViewVisibility(R.id.operate_normal_background, View.VISIBLE);
                rv.setImageViewResource(R.id.status_operation_other, R.drawable.capsule_notification_cancel);
                intent = new Intent("REMOVE_NOTIFICATION");
                intent.putExtra("capsuleId", id);
                // The three cancel and reject statuses ask for the timer to be dropped. The other
                // failures leave the extra out, and handleRemoveNotification reads a missing extra
                // as false.
                if (status == CapsuleStatus.RECEIVER_CANCEL || status == CapsuleStatus.RECEIVER_REJECT
                    || status == CapsuleStatus.SENDER_CANCEL) {
                    intent.putExtra("deleteTask", true);
                }
                rv.setOnClickPendingIntent(R.id.status_operation_other, PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case RECEIVER_SHARE_AGAIN:
                rv.setViewVisibility(R.id.status_operation_other, View.VISIBLE);
                rv.setViewVisibility(R.id.operate_normal_background, View.VISIBLE);
                rv.setImageViewResource(R.id.status_operation_other, R.drawable.capsule_notification_share);
                // Without stored paths the share icon is still shown, but tapping it does nothing.
                if (receivedFilePaths != null && !receivedFilePaths.isEmpty()) {
                    Intent intent_ = new Intent(context, ReceiverNotificationActivity.class);
                    intent_.setAction("action.re_share");
                    intent_.putExtra("fromWhere", 1);
                    // fromWhere is 1 for taps from the capsule, while the system notification
                    // built in removeCapsuleLater sends 2.
                    intent_.putExtra("pathList", receivedFilePaths.toArray(new String[0]));
                    intent_.setPackage(context.getPackageName());
                    intent_.putExtra("capsuleId", id);
                    rv.setOnClickPendingIntent(R.id.status_operation_other, PendingIntent.getActivity(context, id,
                        intent_, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                } else {
                    ElneDorLog.logWarn(mLogTag, "setRightIconOperation: mReceiveFilePathList is empty.");
                }
                break;
            case IOS_CONNECT_SUCCESS:
                rv.setViewVisibility(R.id.ios_disconnect_area_btn, View.VISIBLE);
                intent = new Intent("IOS_DISCONNECT");
                intent.putExtra("capsuleId", id);
                rv.setOnClickPendingIntent(R.id.ios_disconnect_area_btn, PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case IOS_CONNECT_START:
                rv.setViewVisibility(R.id.disagree_connect_ios_button, View.VISIBLE);
                rv.setViewVisibility(R.id.agree_connect_ios_button, View.VISIBLE);
                // Agree and disagree share request code id but carry different actions.
                // PendingIntent matching compares actions, so the two remain distinct intents.
                intent = new Intent("IOS_DISAGREE_CONNECT");
                intent.putExtra("capsuleId", id);
                PendingIntent disAgreePi = PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                intent = new Intent("IOS_AGREE_CONNECT");
                intent.putExtra("capsuleId", id);
                PendingIntent agreePi = PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                rv.setOnClickPendingIntent(R.id.disagree_connect_ios_button, disAgreePi);
                rv.setOnClickPendingIntent(R.id.agree_connect_ios_button, agreePi);
                break;
            default:
                break;
        }
        ElneDorLog.logInfo(mLogTag, "setRightIconOperation success");
    }

    /**
     * Fills the capsule's text lines. The first switch writes the file summary to text_3, or the
     * connection text to text_2 for IOS statuses. The second switch writes the status line to
     * text_2, and skips the IOS statuses so their text from the first switch stays. The file count
     * is cast to int for the plural lookup.
     */
    private void setShareFilesMessage(Context context, RemoteViews rv, CapsuleStatus status, CapsuleInfo info) {
        final int number = (int) info.fileCount;
        final String deviceName = info.deviceName;
        // RECEIVER_NO_SPACE_FAILED has no case in this switch, so text_3 keeps whatever the layout
        // holds for that status.
        switch (status) {
            case SENDER_WAIT_RECEIVER:
            case SENDER_SENDING:
            case SENDER_SUCCESS:
            case SENDER_OTHER_FAILED:
            case RECEIVER_REJECT:
            case RECEIVER_CANCEL:
                final String info1;
                if (CapsuleType.IMAGE == info.fileType) {
                    info1 = context.getResources().getQuantityString(R.plurals.capsule_send_info_pictures,
                        number, number, deviceName);
                } else if (CapsuleType.VIDEO == info.fileType) {
                    info1 = context.getResources().getQuantityString(R.plurals.capsule_send_info_videos,
                        number, number, deviceName);
                } else {
                    info1 = context.getResources().getQuantityString(R.plurals.capsule_send_info_files,
                        number, number, deviceName);
                }
                rv.setTextViewText(R.id.hncard_view_message_text_3, info1);
                break;
            case RECEIVER_RECEIVING:
            case RECEIVER_SUCCESS:
            case RECEIVER_SHARE_AGAIN:
            case RECEIVER_OTHER_FAILED:
            case SENDER_CANCEL:
                final String info2;
                if (CapsuleType.IMAGE == info.fileType) {
                    info2 = context.getResources().getQuantityString(R.plurals.capsule_receive_info_pictures,
                        number, number, deviceName);
                } else if (CapsuleType.VIDEO == info.fileType) {
                    info2 = context.getResources().getQuantityString(R.plurals.capsule_receive_info_videos,
                        number, number, deviceName);
                } else {
                    info2 = context.getResources().getQuantityString(R.plurals.capsule_receive_info_files,
                        number, number, deviceName);
                }
                rv.setTextViewText(R.id.hncard_view_message_text_3, info2);
                break;
            case IOS_CONNECTING:
                // An empty device name falls back to the generic connecting text instead of
                // formatting an empty name into the message.
                String connectInfo = TextUtils.isEmpty(deviceName) ? context.getResources().getString(R.string.info_msg_action_connecting)
                    : context.getResources().getString(R.string.connecting_ios_device_info_new, deviceName);
                rv.setTextViewText(R.id.hncard_view_message_text_2, connectInfo);
                break;
            case IOS_CONNECT_SUCCESS:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.connected_ios_device_info, deviceName));
                break;
            case IOS_CONNECT_START:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.receive_ios_files_info, deviceName));
                break;
            case IOS_DISCONNECT:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.disconnect_with_ios_info));
                break;
            default:
                break;
        }
        ElneDorLog.logInfo(mLogTag, "setShareFilesMessage files info success");
        switch (status) {
            case SENDER_WAIT_RECEIVER:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.userlist_user_content_state_waiting));
                break;
            case SENDER_SENDING:
                rv.setTextViewText(R.id.hncard_view_message_text_2, getStatusText(context,
                    0, info.sizeUnit, info.totalSize));
                break;
            case RECEIVER_RECEIVING:
                rv.setTextViewText(R.id.hncard_view_message_text_2, getStatusText(context,
                    1, info.sizeUnit, info.totalSize));
                break;
            case SENDER_SUCCESS:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.userlist_user_content_state_success));
                break;
            case RECEIVER_SHARE_AGAIN:
            case RECEIVER_SUCCESS:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.capsule_info_receive_success));
                break;
            case RECEIVER_NO_SPACE_FAILED:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.no_space_error_tip));
                break;
            case SENDER_OTHER_FAILED:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.userlist_user_content_state_failure));
                break;
            case RECEIVER_REJECT:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.userlist_user_content_state_reject));
                break;
            case RECEIVER_CANCEL:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.userlist_user_content_state_canceled_receiver));
                break;
            case SENDER_CANCEL:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.cancel_to_fail));
                break;
            case RECEIVER_OTHER_FAILED:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.result_accept_fail));
                break;
            case IOS_DISCONNECT:
            case IOS_CONNECTING:
            case IOS_CONNECT_START:
            case IOS_CONNECT_SUCCESS:
                break;
            default:
                rv.setTextViewText(R.id.hncard_view_message_text_2,
                    context.getResources().getString(R.string.apk_name_1));
                break;
        }
        ElneDorLog.logInfo(mLogTag, "setShareFilesMessage status info success");
    }

    /**
     * Cancels the group summary (tag SystemNotificationManager, id 0) once no child of
     * shareAgainGroup is still active. The summary itself is excluded from the scan by its
     * FLAG_GROUP_SUMMARY bit.
     */
    private void clearSummaryNotification() {
        if (!initNotificationManager(ElneDorApplication.getAppContext())) {
            ElneDorLog.logError(mLogTag,"handleSummaryNotification initNotificationManager failed");
            return;
        }

        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        boolean hasNotification = false;
        for (StatusBarNotification notification : statusBarNotifications) {
            if ("shareAgainGroup".equals(notification.getNotification().getGroup())) {
                if ((notification.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                    hasNotification = true;
                    break;
                }
            }
        }

        if (!hasNotification) {
            notificationManager.cancel("SystemNotificationManager", 0);
        }
    }

    /**
     * Chooses the capsule's left image in order: a live thumbnail bitmap; then text over an
     * optional background; then the sender's avatar file; then a brand or device-type icon drawn
     * on a coloured circle. Each step returns once it has set its image, so later sources are
     * tried only when earlier ones are missing or recycled.
     */
    private void setShareFilesThumb(Context context, RemoteViews rv, CapsuleInfo info) {
        CapsuleThumbnail mCapsuleThumbnail = info.thumbnail;

        // A recycled bitmap cannot be drawn, so it is treated the same as a missing one.
        if (mCapsuleThumbnail != null && mCapsuleThumbnail.getThumbnail() != null
            && !mCapsuleThumbnail.getThumbnail().isRecycled() && rv != null) {
            ElneDorLog.logInfo(mLogTag, "setShareFilesThumb by thumbnail");
            rv.setViewVisibility(R.id.remote_user_icon, View.VISIBLE);
            rv.setImageViewBitmap(R.id.remote_user_icon, mCapsuleThumbnail.getThumbnail());
            return;
        }
        // The text branch returns even without a usable background bitmap, leaving the text over
        // the bare icon view.
        if (mCapsuleThumbnail != null && !TextUtils.isEmpty(mCapsuleThumbnail.getText()) && rv != null) {
            ElneDorLog.logInfo(mLogTag, "setShareFilesThumb by text");
            rv.setViewVisibility(R.id.remote_user_icon, View.VISIBLE);
            if (mCapsuleThumbnail.getBackgroundThumbnail() != null && !mCapsuleThumbnail.getBackgroundThumbnail().isRecycled()) {
                rv.setImageViewBitmap(R.id.remote_user_icon,mCapsuleThumbnail.getBackgroundThumbnail());
            }
            rv.setViewVisibility(R.id.share_text_view, View.VISIBLE);
            rv.setTextViewText(R.id.share_text_view, mCapsuleThumbnail.getText());
            rv.setTextColor(R.id.share_text_view, ColorUtil.getColor(context,
                com.hihonor.uikit.hnbubble.R.color.magic_black));
            return;
        }
        if (rv != null) {
            rv.setViewVisibility(R.id.remote_user_icon, View.VISIBLE);
        }

        if (info.avatarPath != null) {
            // openFileInput reads from the app's private files directory, so avatarPath is a bare
            // file name there. A null decode or any exception falls through to the device icon,
            // but a failed rounding returns and leaves the icon view empty.
            try (FileInputStream avatarIn = context.openFileInput(info.avatarPath)) {
                Bitmap bitmap = BitmapFactory.decodeStream(avatarIn);
                if (bitmap != null) {
                    final float radioFloat = 0.25f;
                    // The corner radius is a quarter of the avatar width: a 200 px wide avatar
                    // gets 50 px corners.
                    final Bitmap cornerBitmap = ThumbNailUtils.getRoundedCornerBitmap(
                        bitmap, (int) ((float) bitmap.getWidth() * radioFloat));
                    if (cornerBitmap != null && !cornerBitmap.isRecycled()) {
                        if (rv != null) {
                            rv.setImageViewBitmap(R.id.remote_user_icon, cornerBitmap);
                        }
                        ElneDorLog.logInfo(mLogTag, "setShareFilesThumb by avater");
                        return;
                    }
                    ElneDorLog.logWarn(mLogTag, "setShareFilesThumb cornerBitmap is null or recycled");
                    return;
                }
            } catch (IOException iOException) {
                ElneDorLog.logInfo(mLogTag, "setAvatar IOException");
            } catch (Exception exception) {
                ElneDorLog.logInfo(mLogTag, "setAvatar Exception");
            }
        }

        // no usable avatar, fall back to an icon by device type
        ElneDorLog.logInfo(mLogTag, "setShareFilesThumb deviceType:"+info.deviceType);

        Drawable drawable = null;
        try {
            // A non-zero manufacturer wins over the device type. Only setSendInfo sets it; every
            // other builder leaves it at 0, so those devices are chosen by type.
            if (info.manufacturer != 0) {
                drawable = ColorUtil.getDrawable(context, BrandResourceUtils.getBrandLogoDrawable(
                    info.manufacturer));
            } else if (info.deviceType == 3 || info.deviceType == 254
                || info.deviceType == 6 || info.deviceType == 7 || info.deviceType == 9) {
                drawable = ColorUtil.getDrawable(context, R.drawable.ic_pc_icon);
            } else if (info.deviceType == 4) {
                drawable = ColorUtil.getDrawable(context, R.drawable.ic_tv_icon);
            } else if (info.deviceType == 5) {
                drawable = ColorUtil.getDrawable(context, R.drawable.ic_pad_icon);
            } else if (info.deviceType == 10) {
                drawable = ColorUtil.getDrawable(context, R.drawable.ic_car_icon);
            } else {
                drawable = ColorUtil.getDrawable(context, R.drawable.ic_phone_icon);
            }
        } catch (Resources.NotFoundException notFoundException) {
            // On a lookup failure drawable stays null, the bitmap step below sets nothing, and the
            // icon view keeps the layout's image.
            ElneDorLog.logError(mLogTag, "fileNotFoundException:" + notFoundException.getMessage());
        } catch (Exception exception) {
            ElneDorLog.logError(mLogTag, "exception:" + exception.getMessage());
        }

        Bitmap bitmap = null;
        // A bitmap drawable is used as it is. Layer and vector drawables are painted over a filled
        // circle sized from their intrinsic size, and any other drawable type gives no image.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof LayerDrawable) {
            final Bitmap circleBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circleBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // With colorRes 0 the paint keeps its default colour, which is opaque black.
            if (info.colorRes != 0) {
                paint.setColor(context.getResources().getColor(info.colorRes, null)); // getColor need level 23
            }
            canvas.drawCircle(drawable.getIntrinsicWidth() / 2.0F, drawable.getIntrinsicWidth() / 2.0F,
                drawable.getIntrinsicWidth() / 2.0F, paint);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            bitmap = circleBitmap;
        } else if (drawable instanceof VectorDrawable) {
            // Inset applied on every side of the vector. For a 96 px wide vector, 0.14583333 × 96
            // = 14 px, so the glyph is drawn in a 68 px square inside the circle.
            final float rate = 0.14583333F;
            VectorDrawable vectorDrawable = (VectorDrawable) drawable;
            InsetDrawable result = new InsetDrawable(vectorDrawable, (int) (rate * drawable.getIntrinsicWidth()));

            final Bitmap vectorCircleBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(vectorCircleBitmap);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            if (info.colorRes != 0) {
                paint.setColor(context.getResources().getColor(info.colorRes, null)); // getColor need level 23
            }
            canvas.drawCircle(drawable.getIntrinsicWidth() / 2.0F, drawable.getIntrinsicWidth() / 2.0F,
                drawable.getIntrinsicWidth() / 2.0F, paint);
            result.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            result.draw(canvas);
            bitmap = vectorCircleBitmap;
        }
        if (bitmap != null && !bitmap.isRecycled() && rv != null) {
            rv.setImageViewBitmap(R.id.remote_user_icon,bitmap);
        }
        ElneDorLog.logInfo(mLogTag, "setShareFilesThumb by device type");
    }

    /**
     * Creates the four channels. Calling createNotificationChannel again for an id that already
     * exists does not change that channel's importance or sound, so edits to these values do not
     * reach devices where the channels already exist.
     */
    private void initCapsuleChannels(NotificationManager notificationManager) {
        if (notificationManager == null) {
            ElneDorLog.logError(mLogTag, "initCapsuleChannels notificationManager is null");
            return;
        }

        defaultChannel = new NotificationChannel("MagicCapsuleManager", "MagicCapsule",
            NotificationManager.IMPORTANCE_DEFAULT);
        systemChannel = new NotificationChannel("SystemNotificationManager", "SystemNotification",
            NotificationManager.IMPORTANCE_DEFAULT);
        highChannel = new NotificationChannel("MagicCapsuleHighManager", "MagicCapsuleHigh",
            NotificationManager.IMPORTANCE_HIGH);
        muteChannel = new NotificationChannel("MagicCapsuleMuteManager", "MagicCapsuleMute",
            NotificationManager.IMPORTANCE_DEFAULT);
        // Waiting and receiving capsules are posted on this channel, so they appear without a
        // sound.
        muteChannel.setSound(null, null);

        notificationManager.createNotificationChannel(defaultChannel);
        notificationManager.createNotificationChannel(systemChannel);
        notificationManager.createNotificationChannel(highChannel);
        notificationManager.createNotificationChannel(muteChannel);
    }

    /**
     * Marks the status-bar data only for the four IOS statuses. The setter is called through
     * ReflectiveInvoker rather than directly.
     */
    private void setIosCardFlag(CapsuleData.StatusBarData realStatusBarData, CapsuleStatus status) {
        if (status == CapsuleStatus.IOS_CONNECT_START || status == CapsuleStatus.IOS_CONNECTING
            || status == CapsuleStatus.IOS_CONNECT_SUCCESS || status == CapsuleStatus.IOS_DISCONNECT) {
            ElneDorLog.logWarn(mLogTag, "IOS notification. setDynamicCardShowFlag");
            // set 4 as the ios flag
            ReflectiveInvoker.invokeMethod(realStatusBarData, "setDynamicCardShowFlag",
                new Class[]{int.class}, new Object[]{4});
        }
    }

    /**
     * Once the manager is set, this returns true without creating the channels again. The channels
     * are created only on the first successful lookup, so the paths that build or cancel
     * notifications call this first.
     */
    private boolean initNotificationManager(Context context) {
        if (notificationManager != null) {
            return true;
        }

        if (context == null) {
            ElneDorLog.logError(mLogTag, "initNotificationManager context is null");
            return false;
        }

        final Object obj = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(obj instanceof NotificationManager)) {
            return false;
        } else {
            notificationManager = (NotificationManager) obj;
            initCapsuleChannels(notificationManager);
            return true;
        }
    }

    /**
     * Compares summaries; with no connected device, or an empty connected summary, nothing
     * matches.
     */
    private boolean isConnectedWithIosDevice(String deviceSummary) {
        final NearbyDevice connectedDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        return connectedDevice != null && !TextUtils.isEmpty(connectedDevice.getSummary())
            && connectedDevice.getSummary().equals(deviceSummary);
    }

    /**
     * Returns the IOS connected capsule id, -1 when there is none; the log argument only labels
     * the caller in the log line.
     */
    public int getIosConnectedId(String log) {
        ElneDorLog.logWarn(mLogTag, log + " getIOSConnectedNotificationId : " + iosConnectedNotificationId);
        return iosConnectedNotificationId;
    }

    /**
     * Gives the summary a fresh id even when it already has one, replacing the old mapping without
     * cancelling the capsule under the previous id.
     */
    public void setNotificationIdByDeviceId(String deviceSummary, String log) {
        ElneDorLog.logWarn(mLogTag, log + " setNotificationIdByDeviceId, current: " + nextNotificationId);
        notificationIdByAddress.put(deviceSummary, nextNotificationId++);
    }

    public void setReceiveNotificationIntent(Intent receiveNotificationIntent) {
        this.receiveNotificationIntent = receiveNotificationIntent;
    }

    /**
     * Values outside 2..100 are ignored, so 0 or 1 never overwrite the floor value of 2 that
     * resets leave.
     */
    public void setProgressValue(int progress, boolean isHonorShare) {
        if (progress < 2 || progress > 100) {
            return;
        }

        if (isHonorShare) {
            this.honorProgress = progress;
        } else {
            this.circulationProgress = progress;
        }
    }

    /**
     * Copies the array into a new list, so later changes to the caller's array are not seen. A
     * null array leaves the previous list in place.
     */
    public void setReceiveFilePathList(String[] pathList_) {
        if (pathList_ == null) {
            ElneDorLog.logError(mLogTag, "receive file list is null");
            return;
        }
        receivedFilePaths = new ArrayList<>(Arrays.asList(pathList_));
    }

    /**
     * Builds receive-side capsule data from a preview and stores it under the device summary,
     * replacing any earlier entry. The size is stored with unit 5, which convertFileSize leaves
     * unchanged. The thumbnail starts as the launcher icon for the isHonorShare kind or as a
     * file-name thumbnail otherwise; an embedded preview image replaces it when it decodes.
     */
    public void setReceiverInfo(NearbyDevice device, BaseFilePreviewInfo baseFilePreviewInfo, int photoNum, boolean isHonorShare) {
        if (device == null || baseFilePreviewInfo == null) {
            return;
        }

        CapsuleInfo info = new CapsuleInfo();
        info.totalSize = baseFilePreviewInfo.getFileSize();
        info.sizeUnit = 5;
        // photoNum is subtracted only when it is positive and no larger than the file count: 10
        // files with photoNum 4 gives 6, while 3 files with photoNum 4 keeps 3.
        if (photoNum > 0 && baseFilePreviewInfo.getFileNum() >= photoNum) {
            ElneDorLog.logInfo(mLogTag, "[IOSTag] setReceiverInfo: fileCount: " + baseFilePreviewInfo.getFileNum()
                + ", livePhotoNum: " + photoNum);
            info.fileCount = baseFilePreviewInfo.getFileNum() - photoNum;
        } else {
            info.fileCount = baseFilePreviewInfo.getFileNum();
        }
        info.avatarPath = null;
        info.deviceName = baseFilePreviewInfo.getSender();
        info.deviceType = device.getDeviceType();
        CapsuleThumbnail mCapsuleThumbnail = new CapsuleThumbnail();
        if (isHonorShare) {
            mCapsuleThumbnail.setCardThumbnail(BitmapFactory.decodeResource(
                ElneDorApplication.getAppContext().getResources(), R.drawable.launcher));
        } else {
            mCapsuleThumbnail.setThumbnailByFileName(baseFilePreviewInfo.getFileName());
        }
        if (baseFilePreviewInfo instanceof MediaPreviewInfo) {
            MediaPreviewInfo mediaPreviewInfo = (MediaPreviewInfo) baseFilePreviewInfo;
            int imgNum = mediaPreviewInfo.getImageNum();
            int videoNum = mediaPreviewInfo.getVideoNum();
            // The media counts are compared with the adjusted count: with 10 files, photoNum 4 and
            // 6 images, the type is IMAGE. When both counts match, IMAGE is checked first and
            // wins.
            if (imgNum == info.fileCount) {
                info.fileType = CapsuleType.IMAGE;
            } else if (videoNum == info.fileCount) {
                info.fileType = CapsuleType.VIDEO;
            } else {
                info.fileType = CapsuleType.DEFAULT;
            }
            Bitmap bitmap = ThumbNailUtils.bytesToBitmap(mediaPreviewInfo.getThumbnail());
            if (bitmap != null) {
                mCapsuleThumbnail.setCardThumbnail(bitmap);
            }
        } else {
            if (baseFilePreviewInfo.getThumbnail() != null && baseFilePreviewInfo.getThumbnail().length > 0) {
                Bitmap bitmap = ThumbNailUtils.bytesToBitmap(baseFilePreviewInfo.getThumbnail());
                if (bitmap != null) {
                    mCapsuleThumbnail.setCardThumbnail(bitmap);
                }
            }
        }
        info.thumbnail = mCapsuleThumbnail;
        // The value from pickRandomActivityId is stored as colorRes, the fill of the circle drawn
        // behind a layer or vector device icon.
        info.colorRes = ShareUiUtils.pickRandomActivityId();
        capsuleInfoMap.put(device.getSummary(), info);
        ElneDorLog.logInfo(mLogTag, "mCapsuleInfoMap put:" + CommTransUtils.maskNodeId(device.getSummary()));
    }

    /**
     * Works like setReceiverInfo, except that the thumbnail comes from the caller's bitmap, the
     * file count is not adjusted, and the type is always DEFAULT.
     */
    public void setReceiverInfoWithBitmap(NearbyDevice device, BaseFilePreviewInfo baseFilePreviewInfo,
        Bitmap thumbnail) {
        if (device == null || baseFilePreviewInfo == null) {
            return;
        }

        CapsuleInfo info = new CapsuleInfo();
        info.totalSize = baseFilePreviewInfo.getFileSize();
        info.sizeUnit = 5;
        info.fileCount = baseFilePreviewInfo.getFileNum();
        info.avatarPath = null;
        info.deviceName = baseFilePreviewInfo.getSender();
        info.deviceType = device.getDeviceType();
        CapsuleThumbnail mCapsuleThumbnail = new CapsuleThumbnail();
        if (thumbnail != null) {
            mCapsuleThumbnail.setCardThumbnail(thumbnail);
        } else {
            ElneDorLog.logInfo(mLogTag, "setReceiverInfo: setCardThumbnail by fileName.");
            mCapsuleThumbnail.setThumbnailByFileName(baseFilePreviewInfo.getFileName());
        }
        info.fileType = CapsuleType.DEFAULT;
        info.thumbnail = mCapsuleThumbnail;
        info.colorRes = ShareUiUtils.pickRandomActivityId();
        capsuleInfoMap.put(device.getSummary(), info);
        ElneDorLog.logInfo(mLogTag, "mCapsuleInfoMap put:" + CommTransUtils.maskNodeId(device.getSummary()));
    }

    /**
     * Builds send-side capsule data and stores it under the common device id. Name, avatar and
     * colour come from the device, the file type from the URIs, and the thumbnail from the send
     * bean. One-touch data types 3 and 4 switch to a single item shown with the calling app's
     * icon. When no usable thumbnail exists yet, one is created on the thread pool after the info
     * is already stored, so an early show may use the fallback images.
     */
    public void setSendInfo(Context context, NearByDeviceEx deviceEx, SendBean sendBean, boolean isMagicRing) {
        if (deviceEx == null || sendBean == null) {
            ElneDorLog.logError(mLogTag, "deviceEx or sendBean is null");
            return;
        }

        CapsuleInfo info = new CapsuleInfo();
        info.deviceType = deviceEx.getDeviceType();
        info.fileCount = sendBean.getTotalNum();
        info.avatarPath = deviceEx.getAvatar();
        info.colorRes = deviceEx.getColor();
        info.deviceName = deviceEx.getBtName();
        if (deviceEx.isMTADevice() && deviceEx.getNearbyDevice() != null) {
            info.manufacturer = deviceEx.getNearbyDevice().getManufacturer();
        } else if (deviceEx.isIOSDevice() || deviceEx.getDeviceType() == 7) {
            // Any non-zero manufacturer, including -2 here, makes setShareFilesThumb load a brand
            // logo through BrandResourceUtils.
            info.manufacturer = -2;
        } else {
            info.manufacturer = 0;
        }
        if (!isMagicRing) {
            updateAllFilesType(context, info, sendBean.getUriList());
        } else {
            // For magic-ring sends of more than 500 URIs the per-URI MIME lookup is skipped and
            // DEFAULT is used; at exactly 500 the lookup still runs.
            if (sendBean.getUriList() != null && sendBean.getUriList().size() > 500) {
                ElneDorLog.logInfo(mLogTag, "[MagicRing] setSendInfo: send files num: "
                    + sendBean.getUriList().size() + ", use default type.");
                info.fileType = CapsuleType.DEFAULT;
            } else {
                updateAllFilesType(context, info, sendBean.getUriList());
            }
        }
        CapsuleThumbnail mCapsuleThumbnail = new CapsuleThumbnail(sendBean.getTotalNum(), sendBean.getStrText(),
            sendBean.getUriList(), sendBean.getSelectedQueryUri(), sendBean.getSelectedQueryId());
        // Text shares get a default background, so the text branch of setShareFilesThumb has an
        // image behind the text.
        if (!TextUtils.isEmpty(sendBean.getStrText())) {
            mCapsuleThumbnail.createDefaultBackground();
        }
        info.thumbnail = mCapsuleThumbnail;
        BaseBundle oneTouchInfo = deviceEx.getOneTouchInfo();
        // Only non-IOS devices with otDataType 3 or 4 take this branch; the -1 default covers a
        // bundle without that key.
        if (oneTouchInfo != null && !deviceEx.isIOSDevice() && (oneTouchInfo.getInt("otDataType", -1) == 3
            || oneTouchInfo.getInt("otDataType", -1) == 4)) {
            info.fileCount = 1L;
            final String pkgName = deviceEx.getOneTouchInfo().getString("callPkgName", "");
            if (!TextUtils.isEmpty(pkgName) && context != null) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
                    mCapsuleThumbnail.setCardThumbnail(
                        ThumbNailUtils.drawableToBitmap(packageManager.getApplicationIcon(applicationInfo)));
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    // A missing package is only logged; the thumbnail built from the send bean
                    // stays in use.
                    ElneDorLog.logError(mLogTag,"get " + pkgName + " app icon Exception");
                }
            }
        }
        if (mCapsuleThumbnail.getThumbnail() == null || mCapsuleThumbnail.getThumbnail().isRecycled()) {
            // createThumbnail runs on the thread pool, off the caller's thread. It changes the
            // same thumbnail object that the stored info already points to, so the result appears
            // at the next show.
            ThreadPoolUtil.getInstance().execute(() -> mCapsuleThumbnail.createThumbnail());
        }
        capsuleInfoMap.put(deviceEx.getCommonDeviceId(), info);
    }

    /**
     * Stores send-side data built from a thumbnail the caller already has, and does nothing when
     * both the text and the image bytes are empty. If the bytes do not decode, the text is used as
     * a file name for the thumbnail. manufacturer stays 0, and totalSize and sizeUnit are not set
     * here.
     */
    public void setSendInfoByThumb(NearByDeviceEx deviceEx, int totalNum, String strText, byte[] thumbnail) {
        if (deviceEx == null || (TextUtils.isEmpty(strText) && (thumbnail == null || thumbnail.length == 0))) {
            return;
        }

        CapsuleInfo info = new CapsuleInfo();
        info.deviceType = deviceEx.getDeviceType();
        info.fileCount = totalNum;
        info.avatarPath = deviceEx.getAvatar();
        info.colorRes = deviceEx.getColor();
        info.deviceName = deviceEx.getBtName();
        CapsuleThumbnail mCapsuleThumbnail = new CapsuleThumbnail();
        Bitmap bitmap = ThumbNailUtils.bytesToBitmap(thumbnail);
        if (bitmap != null) {
            mCapsuleThumbnail.setCardThumbnail(bitmap);
        } else {
            mCapsuleThumbnail.setThumbnailByFileName(strText);
        }
        info.fileType = CapsuleType.DEFAULT;
        info.thumbnail = mCapsuleThumbnail;
        capsuleInfoMap.put(deviceEx.getCommonDeviceId(), info);
    }

    /**
     * Shrinks a byte count until it fits in an int, raising the unit code by one for each division
     * by 1024, then stores it. Example: 5,000,000,000 is larger than 2,147,483,647, so one step
     * gives 4,882,812 with unit 6, which convertFileSize turns back into 4,999,999,488.
     */
    public void setSendTotalSizeFormatted(NearbyDevice remoteDevice, long totalSize) {
        int unitType = 5;
        while (totalSize > Integer.MAX_VALUE) {
            totalSize = totalSize / 1024;
            unitType++;
            if (unitType > 8) {
                ElneDorLog.logError(mLogTag, "setSendTotalSize: totalSize exceed integer maximum");
            }
        }
        setSendTotalSize(remoteDevice, totalSize, unitType);
    }

    /**
     * Updates the size of an existing entry, or creates an entry holding only the size fields.
     * Such an entry has no name or thumbnail and device type 0, so a later show falls back to the
     * phone icon.
     */
    public void setSendTotalSize(NearbyDevice remoteDevice, long totalSize, int unit) {
        if (remoteDevice == null) {
            ElneDorLog.logError(mLogTag, "setSendTotalSize but device is null");
            return;
        }
        CapsuleInfo info = capsuleInfoMap.get(remoteDevice.getSummary());
        if (info == null) {
            info = new CapsuleInfo();
        }
        info.totalSize = totalSize;
        info.sizeUnit = unit;
        capsuleInfoMap.put(remoteDevice.getSummary(), info);
    }

    /**
     * Shows the capsule and removes it ten seconds later from a Timer thread. While it waits, the
     * id sits in pendingCapsuleIds, so removeAllCapsule without force leaves it alone. This timer
     * is tracked only through pendingCapsuleIds, not in timerMap.
     */
    public void showCapsuleForWhile(Context context, CapsuleStatus status, NearbyDevice remoteDevice, boolean isHonorShare) {
        if (context == null || remoteDevice == null) {
            ElneDorLog.logWarn(mLogTag, "showCapsuleForWhile: param is null");
            return;
        }

        final int capsuleId = showCapsuleNotification(context, status, remoteDevice, isHonorShare);
        if (capsuleId == -1) {
            ElneDorLog.logWarn(mLogTag, "showCapsuleForWhile status:" + status
                + ", isHonorShare:" + isHonorShare + ", capsuleId invalid.");
            return;
        }

        ElneDorLog.logInfo(mLogTag, "showCapsuleForWhile status: " + status
            + ", isHonorShare: " + isHonorShare + ", capsuleId: " + capsuleId);
        pendingCapsuleIds.add(capsuleId);
        // Each call creates its own Timer and therefore its own timer thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                ElneDorLog.logInfo(mLogTag, "showCapsuleForWhile: remove " + capsuleId);
                pendingCapsuleIds.remove(capsuleId);
                removeCapsuleById(capsuleId);
            }
        }, 10000L);
    }

    /**
     * Shows IOS_CONNECTING while sending to a device that is not yet linked, and does nothing when
     * a device is already connected. An id is allocated for the summary if it has none, any
     * earlier pending capsule is cancelled, and the new id is recorded as both the pending id and
     * the connected id.
     */
    public void showCapsuleInfoWhenSendToIos(NearbyDevice remoteDevice, Context context) {
        ElneDorLog.logInfo(mLogTag, "showCapsuleInfoWhenSendToIos");
        if (remoteDevice == null || context == null) {
            ElneDorLog.logWarn(mLogTag, "showCapsuleInfoWhenSendToIos failed: illegal params");
            return;
        }
        NearbyDevice connectedDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        if (connectedDevice != null) {
            ElneDorLog.logWarn(mLogTag, "showCapsuleInfoWhenSendToIos failed: already connected device");
            return;
        }
        // set notificationId for connect status change
        Integer getId = notificationIdByAddress.get(remoteDevice.getSummary());
        if (getId == null) {
            ElneDorLog.logWarn(mLogTag, "showCapsuleInfoWhenSendToIos id is null, set it");
            setNotificationIdByDeviceId(remoteDevice.getSummary(), "showCapsuleInfoWhenSendToIos");
        }
        // clear last pending id
        if (iosPendingNotificationId != -1) {
            removeCapsuleById(iosPendingNotificationId);
            iosPendingNotificationId = -1;
        }
        // just show IOS_CONNECTING status
        int showId = showCapsuleNotification(context,
            CapsuleStatus.IOS_CONNECTING, remoteDevice, true);
        ElneDorLog.logWarn(mLogTag, "showCapsuleInfoWhenSendToIos start showId: " + showId);
        iosPendingNotificationId = showId;
        setIosConnectedNotificationId(showId, "showCapsuleInfoWhenSendToIos");
    }

    /**
     * Main show path: records the status, device and kind, applies the visibility gate, looks up
     * the data and the device's id, builds the RemoteViews and builder, attaches the capsule data,
     * and posts on the main thread. Returns the capsule id, or -1 when nothing is posted. The same
     * id is reused for a device, so each call replaces that device's capsule instead of adding
     * another.
     */
    public synchronized int showCapsuleNotification(Context context, CapsuleStatus status,
        NearbyDevice remoteDevice, boolean isHonorShare) {
        ElneDorLog.logInfo(mLogTag, "showCapsuleNotification status:" + status + ", isHonorShare:" + isHonorShare);
        currentStatus = status;
        currentDevice = remoteDevice;
        this.isHonorShare = isHonorShare;
        if (context == null || remoteDevice == null) {
            ElneDorLog.logError(mLogTag, "showCapsuleNotification context is null");
            return -1;
        }

        // The gate applies only to the statuses in isShowableStatus. Any one of needShowCapsule, a
        // card-type-2 flag, forceShowCapsule or a one-touch device lets them through.
        if (isShowableStatus(status) && !needShowCapsule && !isCapsuleForced(remoteDevice.getSummary()) && !forceShowCapsule && !isOneTouchDevice(remoteDevice)) {
            // 胶囊不显示时重置进度
            resetProgressValue(isHonorShare);
            ElneDorLog.logError(mLogTag, "showCapsuleNotification no need show capsule");
            return -1;
        }
        // Uses the application context rather than the caller's, so the manager and channels are
        // not tied to whatever context was passed in.
        if (!initNotificationManager(ElneDorApplication.getAppContext())) {
            ElneDorLog.logError(mLogTag, "showCapsuleNotification initNotificationManager failed");
            return -1;
        }

        CapsuleInfo capsuleInfo = getCapsuleInfo(status, remoteDevice);
        if (capsuleInfo == null) {
            ElneDorLog.logError(mLogTag, "mCapsuleInfoMap get null:" + CommTransUtils.maskNodeId(remoteDevice.getSummary()));
            return -1;
        }
        // A device with no registered id falls back to 0, the same id the first registered device
        // received.
        Integer notificationId = notificationIdByAddress.getOrDefault(remoteDevice.getSummary(), 0);
        if (notificationId == null) {
            currentNotificationId = -1;
            ElneDorLog.logError(mLogTag, "invalid notificationId");
            return -1;
        }

        currentNotificationId = notificationId;
        honorShareFlag = isHonorShare;
        // sendingNotificationIds is kept only for the non-isHonorShare kind: SENDER_SENDING
        // records the id, and any other status for the device drops it.
        if (!isHonorShare) {
            if (status == CapsuleStatus.SENDER_SENDING) {
                ElneDorLog.detailLog(mLogTag, "[MagicRingTag] showCapsuleNotification: add "
                    + CommTransUtils.maskNodeId(remoteDevice.getSummary()) + " " + notificationId);
                sendingNotificationIds.put(remoteDevice.getSummary(), notificationId);
            } else {
                ElneDorLog.detailLog(mLogTag, "[MagicRingTag] showCapsuleNotification: remove "
                    + CommTransUtils.maskNodeId(remoteDevice.getSummary()));
                sendingNotificationIds.remove(remoteDevice.getSummary());
            }
        }
        // Registered again on every show, using the caller's context. The receiver is registered
        // as not exported, so broadcasts from other apps do not reach it.
        registerClickReceiver(context);
        Notification.Builder mBuilder = createBuilder(context, status);
        RemoteViews rv = createRemoteViews(context, status);
        // For the non-isHonorShare kind, the app name and the first text line both use
        // default_content.
        if (!isHonorShare) {
            NotificationEx.Builder.setAppName(mBuilder, context.getResources()
                .getString(R.string.default_content));
            rv.setTextViewText(R.id.hncard_view_message_text_1, context.getResources()
                .getString(R.string.default_content));
        }
        setShareFilesThumb(context, rv, capsuleInfo);
        setShareFilesMessage(context, rv, status, capsuleInfo);
        // The device summary travels in the cancel and progress intents as deviceId, which the two
        // providers later look up.
        setRightIconOperation(context, rv, status, notificationId, remoteDevice.getSummary(), isHonorShare);
        // One RemoteViews serves as both the heads-up and the collapsed view.
        mBuilder.setCustomHeadsUpContentView(rv);
        mBuilder.setCustomContentView(rv);
        setCardClickListener(mBuilder, context, status, notificationId, remoteDevice.getSummary(), isHonorShare);
        setCardDeleteListener(mBuilder, context, status, notificationId);
        // Ongoing and not auto-cancelled, so only code paths in this class remove it.
        // setOnlyAlertOnce keeps later posts under the same id from alerting again.
        mBuilder.setSmallIcon(ShareUiUtils.drawableToIcon(context, isHonorShare ? R.drawable.notification_small_icon
            : R.drawable.notification_file_circulation_small_icon))
            .setAutoCancel(false).setOngoing(true).setOnlyAlertOnce(true);
        setKeepHeadsUp(mBuilder, status);

        Notification notification = mBuilder.build();
        NotificationEx.setHnFeature(notification, "smart_island_capsule_data",
            buildCapsuleData(status, isHonorShare));
        CapsuleManager that = this;
        // Posting is queued on the main thread, so the id is returned before the notification
        // appears. A removal queued later on the same handler runs after this post.
        mainHandler.post(() -> that.postNotification(notificationId, notification));
        return notificationId;
    }

    private void setKeepHeadsUp(Notification.Builder builder, CapsuleStatus status) {
        // make ios 04 card keep headsUp as long as necessary
        if (status == CapsuleStatus.IOS_CONNECT_START) {
            ElneDorLog.logWarn(mLogTag, "IOS_CONNECT_START. set keep headsup sticky");
            Bundle extras = new Bundle();
            extras.putBoolean("hw_keep_headsup_sticky", true);
            builder.addExtras(extras);
        }
    }

    /**
     * IOS_CONNECT_START gets its own layout, whose agree and disagree views setRightIconOperation
     * wires. The other IOS statuses share the layout without the bottom row, and every transfer
     * status uses the standard 4x1 layout. Only the IOS layouts get text_1 set here.
     */
    private RemoteViews createRemoteViews(Context context, CapsuleStatus status) {
        RemoteViews remoteViews;
        switch (status) {
            case IOS_CONNECTING:
            case IOS_CONNECT_SUCCESS:
            case IOS_DISCONNECT:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.capsule_notification_ios_without_bottom_layout_4x1);
                remoteViews.setTextViewText(R.id.hncard_view_message_text_1,
                        context.getResources().getString(R.string.apk_name_1));
                break;
            case IOS_CONNECT_START:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.capsule_notification_ios_layout_4x1);
                remoteViews.setTextViewText(R.id.hncard_view_message_text_1,
                        context.getResources().getString(R.string.apk_name_1));
                break;
            default:
                remoteViews = new RemoteViews(context.getPackageName(), R.layout.capsule_notification_layout_4x1);
        }
        return remoteViews;
    }

    /**
     * Runs on the main thread. The tag MagicCapsuleManager has to match the one used by
     * cancelCapsuleById and removeAllCapsule, otherwise those removals miss the capsule.
     */
    private void postNotification(Integer notificationId, Notification notification) {
        notificationManager.notify("MagicCapsuleManager", notificationId, notification);
    }

    /**
     * Posts IOS_CONNECT_SUCCESS again for the currently linked device and records its id; nothing
     * happens when no device is linked.
     */
    private void reshowIosCapsule(String log) {
        NearbyDevice iosDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
        if (iosDevice == null) {
            ElneDorLog.logWarn(mLogTag, "[IOSTag] reshowIosCapsuleNotificationIfNeeded: iosDevice is null.");
            return;
        }
        int showId = updateCapsuleForIosStatus(ElneDorApplication.getAppContext(),
            CapsuleStatus.IOS_CONNECT_SUCCESS, iosDevice, true, log);
        if (showId != -1) {
            setIosConnectedNotificationId(showId, "reshow");
        } else {
            ElneDorLog.logWarn(mLogTag, "[IOSTag] reshowIosCapsuleNotificationIfNeeded: show IOS_CONNECT_SUCCESS failed.");
        }
    }

    /**
     * Runs 5 s after a send success. It cancels that capsule and, when the device's share protocol
     * is IOS, restores the connected capsule for the linked device.
     */
    private void showSendEndNotification(Integer notificationId, NearbyDevice mCurrentDevice) {
        removeCapsuleById(notificationId);
        if (mCurrentDevice != null && !TextUtils.isEmpty(mCurrentDevice.getShareProtocol())) {
            final String iosProtocol = mCurrentDevice.getShareProtocol();
            ElneDorLog.logInfo(mLogTag, "[IOSTag] showSendEndCapsuleNotification: ShareProtocol: " + iosProtocol);
            if ("IOS".equals(iosProtocol)) {
                NearbyDevice iosDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
                if (iosDevice == null) {
                    ElneDorLog.logWarn(mLogTag, "[IOSTag] showSendEndCapsuleNotification: iosDevice is null.");
                    return;
                }
                int showId = updateCapsuleForIosStatus(ElneDorApplication.getAppContext(),
                    CapsuleStatus.IOS_CONNECT_SUCCESS, iosDevice, true, "showSendEndCapsuleNotification");
                if (showId != -1) {
                    setIosConnectedNotificationId(showId, "showSendEndCapsuleNotification");
                } else {
                    ElneDorLog.logWarn(mLogTag, "[IOSTag] showSendEndCapsuleNotification: show IOS_CONNECT_SUCCESS failed.");
                }
            }
        } else {
            ElneDorLog.logWarn(mLogTag, "[IOSTag] showSendEndCapsuleNotification: getShareProtocol failed.");
        }
    }

    /**
     * Handles SHOW_SHARE_PROGRESS_DIALOG. Reason 1 opens the preview screen. Any other reason
     * looks the device up in the send provider, then for businessType 1 in the file provider, and
     * opens the matching floating progress with the stored percentage and display size.
     */
    private void showProgressDialog(Context context, Intent intent) {
        if (context == null || intent == null) {
            ElneDorLog.logError(mLogTag, "showProgressDialog invalid params");
            return;
        }
        final int reason = intent.getIntExtra("showProgressReason", 0);
        ElneDorLog.logInfo(mLogTag, "showProgressDialog for:" + reason);
        if (reason == 1) {
            handleShowProgressPreview(context, intent);
        } else {
            NearByDeviceEx deviceEx = null;
            if (sendDeviceProvider != null) {
                deviceEx = sendDeviceProvider.findDevice(intent.getStringExtra("deviceId"));
            }
            if (deviceEx == null && fileDeviceProvider != null
                && intent.getIntExtra("businessType", 0) == 1) {
                deviceEx = fileDeviceProvider.findDevice(intent.getStringExtra("deviceId"));
            }
            if (deviceEx == null) {
                ElneDorLog.logError(mLogTag, "deviceEx is null, can not createProgressDialog");
                return;
            }
            if (deviceEx.getIsFileCirculation()) {
                // just circulation need get fileSize,num
                CapsuleInfo info = capsuleInfoMap.get(deviceEx.getCommonDeviceId());
                // updateShareFileInfo is called only when both the file count and the byte size
                // are positive.
                if (info != null && (int) info.fileCount > 0) {
                    long size = convertFileSize(info.sizeUnit, info.totalSize);
                    if (size > 0L) {
                        MagicRingFloatProgress.getInstance().updateShareFileInfo((int) info.fileCount, size);
                    }
                }
                MagicRingFloatProgress.getInstance()
                    .showDialogWithStatus(context, deviceEx, circulationProgress, circulationDisplaySize);
            } else {
                FloatProgressManager.getInstance()
                    .showProgressForDevice(context, deviceEx , honorProgress, honorDisplaySize);
            }
        }
    }

    /**
     * True only when the system property enables capsules, the process runs as user 0 and PC cast
     * mode is off.
     */
    public static boolean isCapsuleSupported() {
        final int userId = UserHandleEx.getUserId(Process.myUid());
        final boolean isOwner = userId == 0;
        return capsuleSupported && isOwner && !HwPCUtilsEx.isPcCastMode();
    }

    /**
     * Unregisters the previous receiver, then registers a new one for the ten actions that
     * CapsuleActionReceiver handles. The catch covers a receiver that is already gone or was
     * registered through another context.
     */
    private void registerClickReceiver(Context mContext) {
        if (actionReceiver != null) {
            try {
                mContext.unregisterReceiver(actionReceiver);
            } catch (IllegalArgumentException illegalArgumentException) {
                ElneDorLog.logError(mLogTag, "unregisterReceiver IllegalArgumentException");
            } catch (Exception exception) {
                ElneDorLog.logError(mLogTag, "unregisterReceiver exception");
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        actionReceiver = new CapsuleActionReceiver();
        intentFilter.addAction("SHOW_SHARE_PROGRESS_DIALOG");
        intentFilter.addAction("CANCEL_SHARE_SENDER");
        intentFilter.addAction("SHARE_AGAIN");
        intentFilter.addAction("CANCEL_SHARE_RECEIVER");
        intentFilter.addAction("REMOVE_NOTIFICATION");
        intentFilter.addAction("DELETE_NOTIFICATION");
        intentFilter.addAction("IOS_AGREE_CONNECT");
        intentFilter.addAction("IOS_DISAGREE_CONNECT");
        intentFilter.addAction("IOS_DISCONNECT");
        intentFilter.addAction("IOS_CONNECTED");
        try {
            mContext.registerReceiver(actionReceiver, intentFilter,
                Context.RECEIVER_NOT_EXPORTED);
            ElneDorLog.logInfo(mLogTag, "registerClickReceiver success");
        } catch (IllegalArgumentException illegalArgumentException) {
            ElneDorLog.logError(mLogTag, "registerReceiver IllegalArgumentException");
        } catch (Exception exception) {
            ElneDorLog.logError(mLogTag, "registerReceiver exception");
        }
    }

    /**
     * Requires initNotificationManager to have succeeded; removeCapsuleById checks this before it
     * queues the call on the main thread.
     */
    private void cancelCapsuleById(int capsuleId) {
        notificationManager.cancel("MagicCapsuleManager", capsuleId);
    }

    /**
     * Shows the receive end status for the device of the last stored session, then schedules its
     * delayed removal and the optional system notification. A share protocol of IOS makes
     * removeCapsuleLater restore the connected capsule afterwards.
     */
    public synchronized void showReceiveEndNotification(Context context, CapsuleStatus status,
        boolean autoOpen, boolean isFinalHop, boolean isHonorShare) {
        boolean isIos = false;

        // Uses the field sessionId, so the device is the one stored for the latest session given
        // to setSessionDevice.
        NearbyDevice remoteDevice = remoteDeviceMap.get(sessionId);
        if (remoteDevice == null) {
            ElneDorLog.logError(mLogTag, "mRemoteDeviceMap get null:" + sessionId);
            return;
        }

        if (!TextUtils.isEmpty(remoteDevice.getShareProtocol())) {
            final String iosProtocol = remoteDevice.getShareProtocol();
            ElneDorLog.logInfo(mLogTag, "[IOSTag] showReceiveEndNotification:" + iosProtocol);
            isIos = "IOS".equals(iosProtocol);
        }
        showCapsuleNotification(context, status, remoteDevice, isHonorShare);
        removeCapsuleLater(context, autoOpen, remoteDevice.getSummary(),
                isFinalHop, isHonorShare, isIos);
    }

    /**
     * Called when the user acts on a capsule before its timer fires. The timer is cancelled and
     * removed, so the delayed removal and system notification do not run, and the IOS capsule is
     * shown again after 1 s. An id of -1 does nothing.
     */
    public void removeTimerAfterUserOp(int capsuleId) {
        if (capsuleId != -1) {
            Timer timer = timerMap.get(capsuleId);
            if (timer != null) {
                timer.cancel();
                timerMap.remove(capsuleId);
            }
            reshowIosCapsuleIfNeeded("removeTimerTaskAfterUserOp");
        }
    }

    /**
     * Looks the id up by device address rather than summary, then cancels the capsule and resets
     * the progress of the device's kind. A device without a registered id is left alone.
     */
    private void removeCapsuleBySummary(NearByDeviceEx deviceEx) {
        if (deviceEx == null || TextUtils.isEmpty(deviceEx.getAddress())) {
            ElneDorLog.logWarn(mLogTag, "removeCapsuleBySummary: summary is null");
            return;
        }
        Integer capsuleId = notificationIdByAddress.get(deviceEx.getAddress());
        if (capsuleId == null) {
            ElneDorLog.detailLog(mLogTag, "removeCapsuleBySummary: capsuleId is null");
            return;
        }

        removeCapsuleById(capsuleId);
        if (deviceEx.getIsFileCirculation()) {
            circulationProgress = 2;
        } else {
            honorProgress = 2;
        }
    }

    /**
     * Schedules for ten seconds later the removal of the receive capsule and, when autoOpen is
     * set, a system notification in shareAgainGroup plus its group summary. The last parameter
     * receives the isIos value from showReceiveEndNotification. The timer goes into timerMap under
     * the capsule id so a user action can cancel it first.
     */
    private void removeCapsuleLater(Context context, boolean autoOpen, String deviceSummary,
        boolean isFinalHop, boolean isHonorShare, boolean isHonorDevice) {
        ElneDorLog.logInfo(mLogTag, "removeCapsuleNotificationLater needShowNormal:" + autoOpen);

        CapsuleInfo info = capsuleInfoMap.get(deviceSummary);
        if (info == null) {
            ElneDorLog.logError(mLogTag, "mCapsuleInfoMap get null:" + deviceSummary);
            return;
        }
        Integer mCurrentNotificationId = notificationIdByAddress.get(deviceSummary);

        final int finalId = (mCurrentNotificationId == null) ? 0 : mCurrentNotificationId;
        // Requires setReceiveFilePathList to have run. The paths, count, type and intent are
        // captured here, so later changes to those fields do not affect this notification.
        final String[] paths = receivedFilePaths.toArray(new String[0]);
        long shareNum_ = info.fileCount;
        final CapsuleType type = info.fileType;
        // Copied so that the extras added inside the timer do not change the stored template.
        final Intent intent = (receiveNotificationIntent == null) ? null : new Intent(receiveNotificationIntent);
        Timer timer = new Timer();
        // When isHonorDevice is true, the capsule id is recorded with setCapsuleCardId and
        // IOS_CONNECT_SUCCESS is shown again after the removal.
        if (isHonorDevice) {
            setCapsuleCardId(finalId);
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Drops its own map entry first, so a later removeTimerAfterUserOp for this id
                // finds nothing to cancel.
                timerMap.values().remove(timer);
                timer.cancel();
                if (notificationManager == null) {
                    ElneDorLog.logError(mLogTag, "removeCapsuleNotificationLater but mCapsuleNotificationManager is null");
                    return;
                }
                if (systemChannel == null) {
                    ElneDorLog.logError(mLogTag, "removeCapsuleNotificationLater but mNotificationChannel is null");
                    return;
                }

                // remove capsule notification
                final CapsuleManager capsuleManager = CapsuleManager.getInstance();
                capsuleManager.removeCapsuleById(finalId);

                // not show system notification
                if (!autoOpen) {
                    ElneDorLog.logError(mLogTag, "no need show normalNotification");
                    return;
                }

                // show system notification here
                Notification.Builder systemNotificationBuilder = new Notification.Builder(context, systemChannel.getId())
                        .setOnlyAlertOnce(true);
                // System notifications use the capsule id plus 1000 under their own tag, so
                // capsule 3 maps to 1003. The group summary always uses id 0 under that tag and is
                // shared by all receives; clearSummaryNotification cancels it later.
                final int systemTag = finalId + 1000;
                // Only the final hop gets the share-again action, which opens
                // ReceiverNotificationActivity with the captured paths.
                if (isFinalHop) {
                    // add "Share again" in system notification
                    Intent shareAgainIntent = new Intent(context, ReceiverNotificationActivity.class);
                    shareAgainIntent.setAction("action.re_share");
                    shareAgainIntent.putExtra("pathList", paths);
                    shareAgainIntent.setPackage(context.getPackageName());
                    shareAgainIntent.putExtra("capsuleId", systemTag);
                    shareAgainIntent.putExtra("fromWhere", 2);
                    PendingIntent mPendingShareAgainIntent = PendingIntent.getActivity(context,
                        systemTag, shareAgainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification.Action systemNotificationAction = new Notification.Action.Builder(R.drawable.notification_small_icon,
                            context.getResources().getString(R.string.capsule_info_share_again), mPendingShareAgainIntent).build();
                    systemNotificationBuilder.addAction(systemNotificationAction);
                }

                // Without a stored receive intent the notification has no tap action, though it
                // still cancels itself when opened.
                PendingIntent pendingIntent = null;
                if (intent != null) {
                    intent.putExtra("fromWhere", 2);
                    intent.putExtra("capsuleId", systemTag);
                    pendingIntent = PendingIntent.getActivity(context, systemTag, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }

                String text = "";

                if (CapsuleType.IMAGE == type) {
                    text = context.getResources().getQuantityString(R.plurals.image_number_receive,
                        (int) shareNum_, (int) shareNum_);
                } else if (CapsuleType.VIDEO == type) {
                    text = context.getResources().getQuantityString(R.plurals.vedio_number_receive,
                        (int) shareNum_, (int) shareNum_);
                } else {
                    text = context.getResources().getQuantityString(R.plurals.file_number_receive,
                        (int) shareNum_, (int) shareNum_);
                }

                systemNotificationBuilder.setSmallIcon(ShareUiUtils.drawableToIcon(context,
                    R.drawable.notification_small_icon))
                        .setContentTitle(context.getResources()
                    .getString(R.string.capsule_info_receive_success))
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setGroup("shareAgainGroup")
                        .setAutoCancel(true)
                        .setOngoing(false);
                /* create system summary notification and show all notification */
                Notification.Builder groupNotificationBuilder = new Notification.Builder(context, systemChannel.getId());
                    groupNotificationBuilder.setGroup("shareAgainGroup")
                            .setSmallIcon(ShareUiUtils.drawableToIcon(context, R.drawable.notification_small_icon))
                            .setGroupSummary(true)
                            .setAutoCancel(true)
                            .setOngoing(false)
                            .build();

                // For the non-isHonorShare kind, both notifications take the default_content app
                // name, and they take the file-circulation icon only when that icon could be
                // created.
                if (!isHonorShare) {
                    NotificationEx.Builder.setAppName(systemNotificationBuilder, context.getResources()
                            .getString(R.string.default_content));
                    NotificationEx.Builder.setAppName(groupNotificationBuilder, context.getResources()
                            .getString(R.string.default_content));
                    Icon smallIcon = ShareUiUtils.drawableToIcon(context, R.drawable.notification_file_circulation_small_icon);
                    if (smallIcon != null) {
                        systemNotificationBuilder.setSmallIcon(smallIcon);
                        groupNotificationBuilder.setSmallIcon(smallIcon);
                    }
                }

                // The child is posted before its summary, both on the main thread.
                mainHandler.post(() -> {
                    notificationManager.notify("SystemNotificationManager", systemTag, systemNotificationBuilder.build());
                    notificationManager.notify("SystemNotificationManager", 0, groupNotificationBuilder.build());
                    ElneDorLog.logInfo(mLogTag, "show system notification");
                });

                // hander ios connected notification
                if (isHonorDevice) {
                    // Reached only when autoOpen was true, since the task returns earlier
                    // otherwise, so a non-opening receive never restores the IOS capsule here.
                    NearbyDevice iosDevice = LinkWithIosDeviceManager.getInstance().getConnectedDevice();
                    if (iosDevice == null) {
                        ElneDorLog.logWarn(mLogTag, "[IOSTag] show IOS_CONNECT_SUCCESS failed for device is null.");
                        return;
                    }
                    int showId = CapsuleManager.this.updateCapsuleForIosStatus(ElneDorApplication.getAppContext(),
                        CapsuleStatus.IOS_CONNECT_SUCCESS, iosDevice, true, "removeCapsuleNotificationLater");
                    if (showId != -1) {
                        setIosConnectedNotificationId(showId, "removeCapsuleNotificationLater");
                    } else {
                        ElneDorLog.logWarn(mLogTag, "[IOSTag] show IOS_CONNECT_SUCCESS failed.");
                    }
                }
            }
        }, 10000L);
        // Keyed by capsule id, so a second receive end for the same device overwrites the entry
        // while the earlier timer still runs.
        timerMap.put(finalId, timer);
    }

    /**
     * Sets the chosen kind's progress back to the floor value of 2.
     */
    private void resetProgressValue(boolean isHonorShare_) {
        if (isHonorShare_) {
            honorProgress = 2;
        } else {
            circulationProgress = 2;
        }
    }

    /**
     * Shows SENDER_SUCCESS and, 5 s later on the main thread, cancels it and may restore the IOS
     * capsule. The id is read after the show, so a device without a registered id uses 0 for both
     * steps.
     */
    public void showSendSuccessCapsule(Context context, NearbyDevice remoteDevice, boolean isHonorShare) {
        showCapsuleNotification(context, CapsuleStatus.SENDER_SUCCESS, remoteDevice, isHonorShare);

        Integer mCurrentNotificationId = notificationIdByAddress.getOrDefault(remoteDevice.getSummary(), 0);
        if (mCurrentNotificationId == null) {
            ElneDorLog.logError(mLogTag, "showSendEndCapsuleNotification get notificationId null");
            return;
        }

        CapsuleManager that = this;
        mainHandler.postDelayed(() -> that.showSendEndNotification(mCurrentNotificationId, remoteDevice),
            5000L);
    }

    /**
     * Delays the wait-receiver capsule by 500 ms through message 1. removeCapsuleByAddress drops a
     * message that is still queued, so a device removed within that window never shows it. Nothing
     * is queued when needShowCapsule is false.
     */
    public void showWaitReceiverCapsule(NearByDeviceEx deviceEx) {
        if (deviceEx == null || deviceEx.getNearbyDevice() == null) {
            ElneDorLog.logWarn(mLogTag, "[MagicRingTag] showWaitReceiverCapsule: param is null.");
            return;
        }
        if (!needShowCapsule) {
            ElneDorLog.logInfo(mLogTag, "[MagicRingTag] showWaitReceiverCapsule: not need show.");
            return;
        }
        Message message = new Message();
        message.what = 1;
        message.obj = deviceEx;
        mainHandler.sendMessageDelayed(message, 500L);
    }

    /**
     * Sets the tap action for the whole capsule. SENDER_SENDING, RECEIVER_REJECT and
     * RECEIVER_CANCEL open the floating progress (reason 0). Receiving, SENDER_CANCEL and
     * RECEIVER_OTHER_FAILED open the preview (reason 1). IOS connected opens the link screen, and
     * receive success launches a copy of the stored receive intent. Other statuses get no tap
     * action.
     */
    private void setCardClickListener(Notification.Builder builder, Context context, CapsuleStatus status,
                                       int id, String deviceSummary, boolean isHonorShare) {
        Intent intent;
        switch (status) {
            case SENDER_SENDING:
            case RECEIVER_REJECT:
            case RECEIVER_CANCEL:
                intent = new Intent("SHOW_SHARE_PROGRESS_DIALOG");
                intent.putExtra("deviceId", deviceSummary);
                intent.putExtra("showProgressReason", 0);
                intent.putExtra("businessType", isHonorShare ? 0 : 1);
                builder.setContentIntent(PendingIntent.getBroadcast(context, id,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case RECEIVER_RECEIVING:
            case SENDER_CANCEL:
            case RECEIVER_OTHER_FAILED:
                intent = new Intent("SHOW_SHARE_PROGRESS_DIALOG");
                intent.putExtra("showProgressReason", 1);
                intent.putExtra("previewSessionID", sessionId);
                intent.putExtra("previewProgress", isHonorShare ? honorProgress : circulationProgress);
                builder.setContentIntent(PendingIntent.getBroadcast(context, id,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case IOS_CONNECT_SUCCESS:
                intent = new Intent("IOS_CONNECTED");
                builder.setContentIntent(PendingIntent.getBroadcast(context, id,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                break;
            case RECEIVER_SUCCESS:
            case RECEIVER_SHARE_AGAIN:
                // Returns without a tap action when no receive intent is stored; the caller still
                // posts the capsule.
                if (receiveNotificationIntent == null) {
                    ElneDorLog.logError(mLogTag, "setCardClickListener receiveNotificationIntent is null");
                    return;
                }
                Intent receiveSuccessIntent = new Intent(receiveNotificationIntent);
                receiveSuccessIntent.putExtra("fromWhere", 1);
                receiveSuccessIntent.putExtra("capsuleId", id);
                PendingIntent receiveSuccessIntentPendingIntent = PendingIntent.getActivity(context,
                    id, receiveSuccessIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(receiveSuccessIntentPendingIntent);
                break;
            default:
                ElneDorLog.logInfo(mLogTag, "status no need set click listener");
                break;
        }
    }

    /**
     * Only receive-success capsules report being swiped away, through DELETE_NOTIFICATION, which
     * cancels the pending timer the same way a user action does.
     */
    private void setCardDeleteListener(Notification.Builder builder, Context context, CapsuleStatus status,
                                       int id) {
        Intent intent;
        if (status == CapsuleStatus.RECEIVER_SHARE_AGAIN || status == CapsuleStatus.RECEIVER_SUCCESS) {
            intent = new Intent("DELETE_NOTIFICATION");
            intent.putExtra("capsuleId", id);
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, id,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /**
     * Capsule data for the IOS statuses: DEFAULT type, the launcher icon as thumbnail, and the
     * device's getBtName name. One-touch devices use the stored name instead when one exists. The
     * data is built on each call and never stored.
     */
    private CapsuleInfo createDefaultCapsuleInfo(NearbyDevice remoteDevice) {
        CapsuleInfo info = new CapsuleInfo();
        info.fileType = CapsuleType.DEFAULT;
        info.deviceName = remoteDevice.getBtName();
        if (isOneTouchDevice(remoteDevice)) {
            ElneDorLog.logWarn(mLogTag, "attachDefaultCapsuleInfoForIos: isFromOneTouchDefaultShow");
            CapsuleInfo sendInfo = capsuleInfoMap.get(remoteDevice.getSummary());
            if (sendInfo != null && sendInfo.deviceName != null) {
                info.deviceName = sendInfo.deviceName;
            }
        }
        CapsuleThumbnail mCapsuleThumbnail = new CapsuleThumbnail();
        mCapsuleThumbnail.setCardThumbnail(BitmapFactory.decodeResource(ElneDorApplication.getAppContext().getResources(),
            R.drawable.launcher));
        info.thumbnail = mCapsuleThumbnail;

        return info;
    }

    /**
     * Builds the status-bar data attached to the notification. IOS_CONNECTING uses the image_text
     * template with a connecting text, and every other status uses image_image. The second icon
     * shows progress for active transfers, a to-do icon for successes, a tips icon with brand
     * colour 9 for failures, and a connection icon once linked. Success and failure statuses also
     * reset the kind's progress to 2 here.
     */
    private CapsuleData buildCapsuleData(CapsuleStatus status, boolean isHonorShare) {
        CapsuleData capsuleData = new CapsuleData();
        String status2Icon = null;
        if (status == CapsuleStatus.IOS_CONNECTING) {
            capsuleData.setStatusBarTemplate("image_text");
        } else {
            capsuleData.setStatusBarTemplate("image_image");
        }

        if (isHonorShare) {
            capsuleData.setIcon("icsvg_public_honorshare_filled", null);
        } else {
            capsuleData.setIcon("ic_svg_trustcircle", "ic_svg_trustcircle_blue");
        }

        switch (status) {
            case SENDER_WAIT_RECEIVER:
            case SENDER_SENDING:
            case RECEIVER_RECEIVING:
                // Built from the stored percentage, so the status-bar progress changes only when
                // the capsule is shown again after setProgressValue.
                status2Icon = getProgressChannelPrefix(isHonorShare);
                break;
            case SENDER_SUCCESS:
            case RECEIVER_SUCCESS:
            case RECEIVER_SHARE_AGAIN:
                if (isHonorShare) {
                    honorProgress = 2;
                } else {
                    circulationProgress = 2;
                }
                status2Icon = "capsule_notification_todo";
                break;
            case SENDER_OTHER_FAILED:
            case RECEIVER_REJECT:
            case RECEIVER_CANCEL:
            case SENDER_CANCEL:
            case RECEIVER_NO_SPACE_FAILED:
            case RECEIVER_OTHER_FAILED:
                if (isHonorShare) {
                    honorProgress = 2;
                } else {
                    circulationProgress = 2;
                }
                String iconIsland = isHonorShare ? "capsule_notificaition_share_tips"
                    : "capsule_notificaition_circulation_tips";
                capsuleData.setIcon(iconIsland, null);
                capsuleData.setBrandColor(9);
                status2Icon = "capsule_notification_tips";
                break;
            case IOS_CONNECTING:
                status2Icon = null;
                String connecting = ElneDorApplication.getAppContext().getResources().getString(R.string.info_msg_action_connecting);
                capsuleData.setMainContent(new String[]{connecting});
                break;
            case IOS_CONNECT_SUCCESS:
                status2Icon = "connection";
                break;
            default:
                break;
        }
        CapsuleData.ExtraData extraData = new CapsuleData.ExtraData();
        CapsuleData.StatusBarData realStatusBarData = new CapsuleData.StatusBarData();
        setIosCardFlag(realStatusBarData, status);
        realStatusBarData.setIcon2(status2Icon, null);
        extraData.setStatusBarData(realStatusBarData);
        capsuleData.setExtraData(extraData);

        return capsuleData;
    }

    /**
     * IOS statuses never read capsuleInfoMap. All other statuses return the stored entry or null,
     * and showCapsuleNotification treats null as a failure.
     */
    private CapsuleInfo getCapsuleInfo(CapsuleStatus status, NearbyDevice remoteDevice) {
        ElneDorLog.logInfo(mLogTag, "getCapsuleInfoBeanByStatus: " + status);

        if (isIosStatus(status)) {
            ElneDorLog.logWarn(mLogTag, "current status is connect with ios");
            return createDefaultCapsuleInfo(remoteDevice);
        } else {
            return capsuleInfoMap.get(remoteDevice.getSummary());
        }
    }

    /**
     * Dispatches capsule and notification taps by action. Because it is registered without a
     * handler, onReceive runs on the main thread.
     */
    private class CapsuleActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                ElneDorLog.logError(mLogTag, "onReceive null action!");
                return;
            }

            ElneDorLog.logInfo(mLogTag, "onReceive: " + action);
            switch (action) {
                case "SHOW_SHARE_PROGRESS_DIALOG":
                    showProgressDialog(context, intent);
                    break;
                case "CANCEL_SHARE_SENDER":
                    handleCancelSend(intent);
                    break;
                case "SHARE_AGAIN":
                    shareReceiveFilesAgain(context, intent);
                    break;
                case "CANCEL_SHARE_RECEIVER":
                    handleCancelReceive(context, intent);
                    break;
                case "REMOVE_NOTIFICATION":
                    handleRemoveNotification(intent);
                    break;
                case "DELETE_NOTIFICATION":
                    // A swipe-away is handled like a user action: the timer is cancelled and the
                    // IOS capsule shown again.
                    removeTimerAfterUserOp(intent.getIntExtra("capsuleId", -1));
                    break;
                case "IOS_AGREE_CONNECT":
                    handleIosConnectResult(intent, true);
                    break;
                case "IOS_DISAGREE_CONNECT":
                    handleIosConnectResult(intent, false);
                    break;
                case "IOS_DISCONNECT":
                    handleIosDisconnect(intent);
                    break;
                case "IOS_CONNECTED":
                    jumpToConnectedView(context);
                    break;
                default:
                    ElneDorLog.logWarn(mLogTag, "onReceive unknown action: " + action);
                    break;
            }
        }
    }

    /**
     * Creates and registers a new observer on each call; its callbacks run on workerHandler's
     * thread.
     */
    public void registerMagicCapsuleObserver(Context context) {
        if (context == null) {
            ElneDorLog.logError(mLogTag, "registerMagicCapsuleObserver context is null");
            return;
        }
        styleObserver = new CapsuleStyleObserver(workerHandler,
                context.getContentResolver(), "category_capsule_style_service");
        styleObserver.register();
        ElneDorLog.logInfo(mLogTag, "registerMagicCapsuleObserver");
    }

    /**
     * Clears the static observer after unregistering it, so getCapsuleStyle returns 1 again.
     */
    public void unregisterMagicCapsuleObserver(Context context) {
        if (context == null) {
            ElneDorLog.logError(mLogTag, "unRegisterMagicCapsuleObserver context is null");
            return;
        }
        if (styleObserver != null) {
            styleObserver.unregister();
            styleObserver = null;
        }
        ElneDorLog.logInfo(mLogTag, "unRegisterMagicCapsuleObserver");
    }

    /**
     * Sets IMAGE only when every URI is an image and VIDEO only when every URI is a video. The
     * kind comes from the content resolver's MIME type or, when that is null, from the path
     * patterns. The scan stops once both kinds have been seen, because the result must then be
     * DEFAULT: for [image, video, image] it stops before the third item and picks DEFAULT.
     */
    public void updateAllFilesType(Context context, CapsuleInfo info_, List<Uri> uriList_) {
        if (uriList_ == null || uriList_.isEmpty()) {
            ElneDorLog.logError(mLogTag, "updateAllFilesType but invalid params");
            return;
        }

        int imageCount = 0;
        int videoCount = 0;
        String path;
        for (Uri uri : uriList_) {
            if (imageCount > 0 && videoCount > 0) {
                break;
            }
            final String mimeType = context.getContentResolver().getType(uri);
            if (mimeType != null) {
                if (mimeType.startsWith("image/")) {
                    imageCount++;
                } else if (mimeType.startsWith("video/")) {
                    videoCount++;
                } else {
                    // Returns at the first item that is neither image nor video, leaving fileType
                    // as it was. For a new CapsuleInfo it stays null, and the message and
                    // system-notification code treat null like DEFAULT.
                    return;
                }
            } else {
                path = uri.getPath();
                if (path == null) {
                    ElneDorLog.logError(mLogTag, "path is null");
                    return;
                }
                if (FileTypeUtils.IMAGE_PATTERN.matcher(path).matches()) {
                    imageCount++;
                } else if (FileTypeUtils.VIDEO_PATTERN.matcher(path).matches()) {
                    videoCount++;
                } else {
                    return;
                }
            }
        }
        ElneDorLog.logInfo(mLogTag, "updateAllFilesType imageCount:" + imageCount + ";videoCount:" + videoCount);
        if (imageCount == uriList_.size()) {
            info_.fileType = CapsuleType.IMAGE;
        } else if (videoCount == uriList_.size()) {
            info_.fileType = CapsuleType.VIDEO;
        } else {
            info_.fileType = CapsuleType.DEFAULT;
        }
    }

    /**
     * Maps a transfer error to a failure capsule and removes the device's capsule ten seconds
     * later. For the non-isHonorShare kind, -2016 shows SENDER_CANCEL, -2017 removes at once,
     * -2012 shows the no-space failure and any other code shows RECEIVER_OTHER_FAILED. The
     * isHonorShare kind always shows SENDER_OTHER_FAILED. Failure capsules are posted with
     * isHonorShare true, and this timer is not added to timerMap.
     */
    public void updateCapsuleByError(Context context, int errorCode, NearbyDevice remoteDevice, boolean isHonorShare) {
        if (context == null || remoteDevice == null) {
            ElneDorLog.logError(mLogTag, "context or nearbyDevice is null");
            return;
        }
        ElneDorLog.logInfo(mLogTag, "updateCapsuleByStatus errorCode:" + errorCode + ";isSender:" + isHonorShare);
        // Read before the show below; a device without a registered id falls back to 0.
        final Integer capsuleId = notificationIdByAddress.getOrDefault(remoteDevice.getSummary(), 0);
        Timer timer = new Timer();
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (capsuleId != null) {
                    removeCapsuleById(capsuleId);
                }
                timer.cancel();
            }
        };

        if ((errorCode == -2016) && !isHonorShare) {
            showCapsuleNotification(ElneDorApplication.getAppContext(), CapsuleStatus.SENDER_CANCEL, remoteDevice, true);
        } else if ((errorCode == -2017) && !isHonorShare) {
            if (capsuleId != null) {
                removeCapsuleById(capsuleId);
            }
        } else if (isHonorShare) {
            showCapsuleNotification(ElneDorApplication.getAppContext(), CapsuleStatus.SENDER_OTHER_FAILED, remoteDevice, true);
        } else {
            if (errorCode == -2012) {
                showCapsuleNotification(ElneDorApplication.getAppContext(), CapsuleStatus.RECEIVER_NO_SPACE_FAILED, remoteDevice, true);
            } else {
                showCapsuleNotification(ElneDorApplication.getAppContext(), CapsuleStatus.RECEIVER_OTHER_FAILED, remoteDevice, true);
            }
        }
        // Scheduled in every branch, including -2017 where the capsule was already removed;
        // cancelling a notification that is gone has no effect.
        timer.schedule(timeoutTask, 10000);
    }

    /**
     * Maps a numeric transfer state to a capsule change. 1004 and 1005 show the waiting capsule.
     * 1008, 1009 and 2004 show receiver cancel, receiver reject or sender cancel and arm a
     * ten-second removal stored in timerMap. The long list of other codes removes the current
     * capsule and queues the IOS re-show; any remaining state changes nothing.
     */
    public void updateCapsuleByStatus(Context context, int state, NearbyDevice remoteDevice, boolean isHonorShare) {
        if (context == null || remoteDevice == null) {
            ElneDorLog.logError(mLogTag, "context or nearbyDevice is null");
            return;
        }
        int newStatus = state;
        ElneDorLog.logInfo(mLogTag, "updateCapsuleByStatus status:" + newStatus);
        final Integer capsuleId = notificationIdByAddress.getOrDefault(remoteDevice.getSummary(), 0);
        Timer timer = new Timer();
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (capsuleId != null) {
                    ElneDorLog.logInfo(mLogTag, "updateCapsuleByStatus: time up");
                    removeCapsuleById(capsuleId);
                }
                timerMap.values().remove(timer);
                timer.cancel();
            }
        };
        switch (newStatus) {
            case 1004:
            case 1005:
                showCapsuleNotification(context, CapsuleStatus.SENDER_WAIT_RECEIVER, remoteDevice, isHonorShare);
                break;
            case 1008:
                newStatus = showCapsuleNotification(context, CapsuleStatus.RECEIVER_CANCEL, remoteDevice, isHonorShare);
                // newStatus now holds the capsule id returned by the show, which becomes the
                // timerMap key.
                timer.schedule(timeoutTask, 10000L);
                timerMap.put(newStatus, timer);
                break;
            case 1007:
            case 1013:
            case 1014:
            case 1015:
            case 1016:
            case 1017:
            case 1018:
            case 1019:
            case 2003:
            case 2005:
            case 2007:
            case 2008:
                // Acts on currentNotificationId, the last capsule shown, rather than on
                // remoteDevice's own id.
                removeCurrentCapsule();
                reshowIosCapsuleIfNeeded("trans Failed");
                if (!isHonorShare) {
                    ElneDorLog.detailLog(mLogTag, "[MagicRingTag] updateCapsuleByStatus: remove:"
                        + CommTransUtils.maskNodeId(remoteDevice.getSummary()));
                    sendingNotificationIds.remove(remoteDevice.getSummary());
                }
                break;
            case 1009:
                newStatus = showCapsuleNotification(context, CapsuleStatus.RECEIVER_REJECT, remoteDevice, isHonorShare);
                timer.schedule(timeoutTask, 10000L);
                timerMap.put(newStatus, timer);
                break;
            case 2004:
                newStatus = showCapsuleNotification(ElneDorApplication.getAppContext(), CapsuleStatus.SENDER_CANCEL, remoteDevice, isHonorShare);
                timer.schedule(timeoutTask, 10000L);
                timerMap.put(newStatus, timer);
                break;
            default:
                break;
        }
    }

    /**
     * Shows an IOS status only for a device that already has an id. After a successful show, a
     * stored connected id that differs from the new one is cancelled, so the older connected
     * capsule does not stay beside the new one. A stored -1 only produces a log in
     * removeCapsuleById. The caller records the new id.
     */
    public int updateCapsuleForIosStatus(Context context,
                                          CapsuleStatus status, NearbyDevice nearbyDevice, boolean isHonor, String log) {
        ElneDorLog.logWarn(mLogTag, log + " updateCapsuleForIOSConnectStatus, new Status: " + status);
        if (context == null || nearbyDevice == null) {
            ElneDorLog.logError(mLogTag, "updateCapsuleForIOSConnectStatus failed: context or nearbyDevice is null");
            return -1;
        }
        ElneDorLog.logInfo(mLogTag, "updateCapsuleForIOSConnectStatus status:" + status);
        Integer mapId = notificationIdByAddress.get(nearbyDevice.getSummary());
        if (mapId == null) {
            ElneDorLog.logError(mLogTag, "updateCapsuleForIOSConnectStatus cannot find id");
            return -1;
        }
        int showId = showCapsuleNotification(context, status, nearbyDevice, isHonor);
        if (showId == -1) {
            ElneDorLog.logWarn(mLogTag, "showCapsuleNotification failed.");
            return showId;
        }
        ElneDorLog.logWarn(mLogTag, "updateCapsuleForIOSConnectStatus, mapId: " + mapId + ", showId: " + showId + ", connectId: " +
            iosConnectedNotificationId);
        if (iosConnectedNotificationId != showId) {
            ElneDorLog.logWarn(mLogTag, "current connect id has expired. remove it: " + iosConnectedNotificationId);
            removeCapsuleById(iosConnectedNotificationId);
        }
        return showId;
    }

    /**
     * Cancels every registered capsule id directly, not through the main handler. Without force,
     * ids still inside their showCapsuleForWhile window, or recorded as sending for the
     * non-isHonorShare kind, are kept. The id maps themselves stay unchanged.
     */
    public void removeAllCapsule(boolean isNeedForceRemove) {
        if (!initNotificationManager(ElneDorApplication.getAppContext())) {
            ElneDorLog.logError(mLogTag, "removeAllCapsule initNotificationManager failed");
            return;
        }
        ElneDorLog.logInfo(mLogTag, "removeAllCapsule: isNeedForceRemove = " + isNeedForceRemove);
        for (Integer capsuleId : notificationIdByAddress.values()) {
            if (!isNeedForceRemove && capsuleId != null && (pendingCapsuleIds.contains(capsuleId)
                    || sendingNotificationIds.containsValue(capsuleId))) {
                ElneDorLog.logWarn(mLogTag, "removeAllCapsule: ignore " + capsuleId);
                continue;
            }
            if (capsuleId != null) {
                ElneDorLog.logWarn(mLogTag, "removeAllCapsule: " + capsuleId);
                notificationManager.cancel("MagicCapsuleManager", capsuleId);
            }
        }
    }

    /**
     * Refreshes the stored name when the device reports a different non-empty one. While
     * WidgetService reports sending, an IOS_CONNECTING capsule for this same device is also
     * cancelled and shown again.
     */
    public void updateCapsuleInfoIfNeeded(NearbyDevice bleDevice) {
        if (bleDevice == null || TextUtils.isEmpty(bleDevice.getBtName())) {
            ElneDorLog.logWarn(mLogTag, "updateCapsuleInfoBeanIfNeed: params null");
            return;
        }

        // update capsule info in map
        CapsuleInfo capsuleInfo = capsuleInfoMap.get(bleDevice.getSummary());
        if (capsuleInfo != null && !TextUtils.isEmpty(bleDevice.getBtName())
            && (TextUtils.isEmpty(capsuleInfo.deviceName) || !capsuleInfo.deviceName.equals(bleDevice.getBtName()))) {
            capsuleInfo.deviceName = bleDevice.getBtName();
        }
        // update ios capsule name
        // no sessionId here. so need isSending
        if (!WidgetService.isSending) {
            return;
        }
        final Context context = ElneDorApplication.getAppContext();
        if (currentDevice != null && !TextUtils.isEmpty(bleDevice.getBtName())
            && (TextUtils.isEmpty(currentDevice.getBtName()) || !currentDevice.getBtName().equals(bleDevice.getBtName()))
            && bleDevice.equals(currentDevice) && currentStatus == CapsuleStatus.IOS_CONNECTING) {
            // Cancelled directly here; showCapsuleNotification then posts the new capsule through
            // the main handler.
            notificationManager.cancel("MagicCapsuleManager", currentNotificationId);
            ElneDorLog.detailLog(mLogTag, "updateCapsuleInfoBeanIfNeed: showCapsuleNotification");
            showCapsuleNotification(context, currentStatus, currentDevice, isHonorShare);
        }
    }

    /**
     * Forgets the device's id and data unless it is the linked IOS device, whose capsule still
     * uses them. For a file-circulation device the sending entry is dropped in both cases.
     */
    public void removeCapsuleDeviceData(NearByDeviceEx remoteDeviceEx) {
        if (remoteDeviceEx == null) {
            ElneDorLog.logError(mLogTag, "removeCapsuleDeviceData but deviceEx is null");
            return;
        }
        if (isConnectedWithIosDevice(remoteDeviceEx.getCommonDeviceId())) {
            ElneDorLog.logWarn(mLogTag, "current connected with ios device. no need remove");
        } else {
            notificationIdByAddress.remove(remoteDeviceEx.getCommonDeviceId());
            capsuleInfoMap.remove(remoteDeviceEx.getCommonDeviceId());
        }
        if (remoteDeviceEx.getIsFileCirculation()) {
            ElneDorLog.detailLog(mLogTag, "[MagicRingTag] removeCapsuleDeviceData: "
                + CommTransUtils.maskNodeId(remoteDeviceEx.getCommonDeviceId()));
            sendingNotificationIds.remove(remoteDeviceEx.getCommonDeviceId());
        }
    }

    /**
     * Negative ids are rejected, so passing the -1 sentinel only logs. The cancel is queued on the
     * main handler behind any post already waiting there, so a show followed by a removal ends
     * with the capsule removed.
     */
    public void removeCapsuleById(int capsuleId) {
        if (capsuleId < 0) {
            ElneDorLog.logError(mLogTag, "invalid notificationId:" + capsuleId);
            return;
        }

        if (!initNotificationManager(ElneDorApplication.getAppContext())) {
            ElneDorLog.logError(mLogTag, "initNotificationManager failed");
            return;
        }

        CapsuleManager that = this;
        mainHandler.post(() -> that.cancelCapsuleById(capsuleId));
        ElneDorLog.logInfo(mLogTag, "removeCapsuleNotificationById:" + capsuleId);
    }

    /**
     * Cancels the capsule of the session's device and resets the progress of the session's kind; a
     * session with no stored flag is treated as isHonorShare.
     */
    public void removeCapsuleBySessionId(String sessionId_) {
        NearbyDevice remoteDevice = remoteDeviceMap.get(sessionId_);
        if (remoteDevice == null) {
            ElneDorLog.logError(mLogTag, "removeCapsuleNotificationBySessionId but nearbyDevice is null");
            return;
        }
        Integer mCurrentNotificationId = notificationIdByAddress.get(remoteDevice.getSummary());
        if (mCurrentNotificationId == null) {
            ElneDorLog.logError(mLogTag, "removeCapsuleNotificationBySessionId but notification id is null");
            return;
        }
        removeCapsuleById(mCurrentNotificationId);
        final Boolean honor = sessionFlagMap.get(sessionId_);
        if (honor != null && !honor) {
            circulationProgress = 2;
        } else {
            honorProgress = 2;
        }
    }

    /**
     * Cancels the last shown capsule and resets the progress of the kind it was shown with. -1 is
     * set only when a show found no id; before any show the field is 0, so id 0 is cancelled.
     */
    public void removeCurrentCapsule() {
        if (currentNotificationId == -1) {
            ElneDorLog.logError(mLogTag, "invalid mCurrentNotificationId");
            return;
        }

        removeCapsuleById(currentNotificationId);
        if (honorShareFlag) {
            honorProgress = 2;
        } else {
            circulationProgress = 2;
        }
    }

    /**
     * Cancels one system notification by its id, then 200 ms later cancels the group summary if no
     * child notification is left.
     */
    public void removeNotificationBySystemTag(int capsuleId) {
        if (capsuleId < 0) {
            ElneDorLog.logError(mLogTag, "invalid notificationId:" + capsuleId);
            return;
        }

        if (!initNotificationManager(ElneDorApplication.getAppContext())) {
            ElneDorLog.logError(mLogTag, "removeNotificationBySystemTag initNotificationManager failed");
            return;
        }

        ElneDorLog.logInfo(mLogTag, "removeNotificationBySystemTag:" + capsuleId);
        notificationManager.cancel("SystemNotificationManager", capsuleId);
        CapsuleManager that = this;
        new Handler(Looper.getMainLooper()).postDelayed(() -> that.clearSummaryNotification(),
            200L);
    }

    public void removeCapsuleByAddress(NearByDeviceEx deviceEx) {
        // Drops a wait-receiver message that is still queued before cancelling, so a pending
        // delayed show cannot bring the capsule back.
        if (mainHandler.hasMessages(1)) {
            mainHandler.removeMessages(1);
        }
        removeCapsuleBySummary(deviceEx);
    }

    /**
     * Posts again only SENDER_SENDING or RECEIVER_RECEIVING capsules, and only while WidgetService
     * reports sending; other states are left as they are.
     */
    public void reshowCapsuleNotification() {
        // no sessionId here
        if (!WidgetService.isSending) {
            ElneDorLog.logWarn(mLogTag, "reshowCapsuleNotification but no device is sending");
            return;
        }
        if (isShowableStatus(currentStatus) && !needShowCapsule) {
            resetProgressValue(isHonorShare);
            ElneDorLog.logError(mLogTag, "reshowCapsuleNotification no need show capsule");
            return;
        }
        Context context = ElneDorApplication.getAppContext();
        if (!initNotificationManager(context)) {
            ElneDorLog.logError(mLogTag, "reshowCapsuleNotification initNotificationManager failed");
            return;
        }
        // only show sending. if status no sending, device no sending
        if (currentStatus == CapsuleStatus.SENDER_SENDING || currentStatus == CapsuleStatus.RECEIVER_RECEIVING) {
            // The old capsule is cancelled right away; the replacement is posted through the main
            // handler.
            notificationManager.cancel("MagicCapsuleManager", currentNotificationId);
            showCapsuleNotification(context, currentStatus, currentDevice, isHonorShare);
        }
    }

    /**
     * Waits 1 s on the main thread before showing the IOS capsule again, so a removal already
     * queued on the handler runs first.
     */
    public void reshowIosCapsuleIfNeeded(String log) {
        ElneDorLog.logWarn(mLogTag, log + ", reshowIosCapsuleNotificationIfNeeded");
        CapsuleManager that = this;
        mainHandler.postDelayed(() -> that.reshowIosCapsule(log), 1000L);
    }

    public void setSendDeviceProvider(SendDeviceProvider provider) {
        this.sendDeviceProvider = provider;
    }

    public void setFileDeviceProvider(FileDeviceProvider provider) {
        this.fileDeviceProvider = provider;
    }

    /**
     * Empty ids are ignored; card type 2 makes the capsule show even while needShowCapsule is
     * false.
     */
    public void setIosDeviceFlag(String deviceId, int cardType) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        flaggedDevices.put(deviceId, cardType);
    }

    /**
     * The display size is always stored, but the progress only when it lies within 2..100.
     */
    public void setCapsuleStatusValues(int displaySize, int progress, boolean isHonorShare) {
        if (isHonorShare) {
            this.honorDisplaySize = displaySize;
        } else {
            this.circulationDisplaySize = displaySize;
        }
        if (progress < 2 || progress > 100) {
            return;
        }

        if (isHonorShare) {
            honorProgress = progress;
        } else {
            circulationProgress = progress;
        }
    }

    /**
     * Registers a session: it becomes the current sessionId, its device and kind are recorded, and
     * the device summary gets a new capsule id that replaces any previous one.
     */
    public void setSessionDevice(NearbyDevice remoteDevice, String sessionId, boolean isHonor) {
        if (remoteDevice == null) {
            ElneDorLog.logError(mLogTag, "setDeviceIdBySessionId but nearbyDevice is null");
            return;
        }

        this.sessionId = sessionId;
        remoteDeviceMap.put(sessionId, remoteDevice);
        sessionFlagMap.put(sessionId, isHonor);

        notificationIdByAddress.put(remoteDevice.getSummary(), nextNotificationId++);
    }

    public void setTransferSessionId(String sessionId_) {
        transferSessionId = sessionId_;
    }

    public void setForceShowCapsule(boolean forceShowCapsule_) {
        forceShowCapsule = forceShowCapsule_;
    }

    /**
     * Only records the id; cancelling the previous capsule is left to updateCapsuleForIosStatus.
     */
    public void setIosConnectedNotificationId(int id_, String log) {
        ElneDorLog.logWarn(mLogTag, log + " setIOSConnectedNotificationId, old: "
            + iosConnectedNotificationId + ", new: " + id_);
        this.iosConnectedNotificationId = id_;
    }

    public void setCapsuleCardId(int id_) {
        iosCardId = id_;
    }

    public String getTransferSessionId() {
        return transferSessionId;
    }

    /**
     * Turning display off removes the current capsule, unless the current device is one-touch, in
     * which case the steps below still run. With nothing sending, a linked IOS device gets its
     * connected capsule shown again. While sending, a capsule in SENDER_WAIT_RECEIVER is shown
     * again.
     */
    public void setNeedShowCapsule(boolean needShowCapsule_) {
        this.needShowCapsule = needShowCapsule_;

        if (!needShowCapsule_ && !isOneTouchDevice(currentDevice)) {
            removeCurrentCapsule();
            return;
        }
        if (!WidgetService.isSending) {
            ElneDorLog.logInfo(mLogTag, "setIsNeedShowCapsule but no device is sending");
            if (LinkWithIosDeviceManager.getInstance().getConnectedDevice() != null) {
                ElneDorLog.logWarn(mLogTag, "connect with ios device. show notification.");
                reshowIosCapsuleIfNeeded("app background");
            }
            return;
        }
        if (currentStatus == CapsuleStatus.SENDER_WAIT_RECEIVER) {
            showCapsuleNotification(ElneDorApplication.getAppContext(), currentStatus, currentDevice, isHonorShare);
        }
    }

    /**
     * Capsule states. The SENDER_* and RECEIVER_* constants follow a transfer and the IOS_*
     * constants a link session; the switches in this class choose layout, channel, texts and
     * actions for each constant.
     */
    public enum CapsuleStatus {
        SENDER_WAIT_RECEIVER,
        SENDER_SENDING,
        SENDER_SUCCESS,
        RECEIVER_REJECT,
        RECEIVER_CANCEL,
        SENDER_OTHER_FAILED,
        RECEIVER_RECEIVING,
        RECEIVER_SUCCESS,
        SENDER_CANCEL,
        RECEIVER_SHARE_AGAIN,
        RECEIVER_OTHER_FAILED,
        RECEIVER_NO_SPACE_FAILED,
        IOS_CONNECT_START,
        IOS_CONNECTING,
        IOS_CONNECT_SUCCESS,
        IOS_DISCONNECT,
    }

    /**
     * Per-device display data. sizeUnit uses the codes of convertFileSize, fileType may stay null
     * when updateAllFilesType returns early, and colorRes 0 leaves the icon circle black.
     */
    private static class CapsuleInfo {
        private long fileCount;
        private long totalSize;
        private int sizeUnit;
        private String avatarPath;
        private int deviceType;
        private String deviceName;
        private CapsuleType fileType;
        private CapsuleThumbnail thumbnail;
        private int colorRes;
        private int manufacturer;
    }

    /**
     * Searched first for progress taps and asked to disconnect on every send cancel; devices are
     * looked up by the deviceId extra.
     */
    public interface SendDeviceProvider {
        NearByDeviceEx findDevice(String deviceId);
        void disconnectDevice(String deviceId);
    }

    /**
     * Used only when a tap's businessType is 1, as a second lookup and to drop the device on
     * cancel.
     */
    public interface FileDeviceProvider {
        NearByDeviceEx findDevice(String deviceId);
        void removeDevice(String deviceId);
    }
}
