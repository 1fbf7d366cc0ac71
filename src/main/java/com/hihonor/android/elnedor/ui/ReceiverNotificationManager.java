/*
 * Posts the Android notifications for incoming file shares. Each session gets a preview with
 * accept and reject actions, then progress updates under its own notification id; a single summary
 * under id 0 reports the results of finished shares. Session ids come from getNotifyId, which maps
 * each session id to an increasing int. Progress calls store the session's preview info so
 * showSavingNotification can later swap the progress notice for a saving notice. Success and fail
 * totals build up across end calls until resetCounters. setFilePathAndSessionId leaves a session
 * and path that the next end call uses once and then clears.
 */
package com.hihonor.android.elnedor.ui;

import static app.elnedor.utils.ElneDorLog.detailLog;
import static app.elnedor.utils.ElneDorLog.logError;
import static app.elnedor.utils.ElneDorLog.logInfo;
import static app.elnedor.utils.ElneDorLog.logWarn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SparseArray;

import com.hihonor.android.app.NotificationEx;
import com.hihonor.android.elnedor.hnsync.FileInfo;
import com.hihonor.android.instantshare.R;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.MediaPreviewInfo;

import app.capsule.CapsuleManager;
import app.event.TalroRelInterfaceProxy;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.ShareUiUtils;

import java.util.HashMap;
import java.util.Map;

public class ReceiverNotificationManager {
    /**
     * Channel for in-flight progress; low importance, so frequent updates post quietly.
     */
    private static final String CHANNEL_PROGRESS_RECEIVER_ID = "ProgressReceiverNotificationManager";

    /**
     * High-importance channel used for previews, end summaries, the saving notice and completed
     * progress.
     */
    private static final String CHANNEL_RECEIVER_ID = "ReceiverNotificationManager";

    /**
     * Guards creation of the singleton and every access to mNotifyIdMap and mPreviewHolders made
     * under it.
     */
    private static final Object sLock = new Object();

    private static final String TAG = "ReceiverNotificationManager";

    private static volatile ReceiverNotificationManager sInstance;

    /**
     * Running totals that showShareEnd and showCirculationEnd both add to. Only resetCounters,
     * directly or through cancelReceiveNotify, sets them back to zero. They pick the summary title
     * and decide whether preview data is attached.
     */
    private int mSuccessCounter = 0;

    private int mFailCounter = 0;

    private Context mContext;

    private NotificationManager mNotificationManager;

    /**
     * Id most recently allocated by getNotifyId; unchanged when an existing session's id is
     * returned.
     */
    private int mLastNotifyId = 0;

    /**
     * Preview info saved by the progress methods, keyed by per-session notification id, so
     * showSavingNotification can rebuild a title after the progress notice is gone.
     */
    private SparseArray<PreviewHolder> mPreviewHolders = new SparseArray<>();

    /**
     * Per-session ids start at 1, which keeps them apart from id 0 used by the summary and saving
     * notifications.
     */
    private int mNextNotifyId = 1;

    /**
     * Session id to notification id; only removeNotify deletes entries, so cancelNotify keeps a
     * session's id for reuse.
     */
    private Map<String, Integer> mNotifyIdMap = new HashMap<String, Integer>();

    /**
     * Holds the "session_id" and "file_path" pair from setFilePathAndSessionId until an end method
     * uses it and clears it.
     */
    private Map<String, String> mPreviewParams = new HashMap<String, String>(2);

    /**
     * Preview info attached to one session's progress notification, stored in mPreviewHolders
     * under that notification's id.
     */
    private static class PreviewHolder {
        private BaseFilePreviewInfo previewInfo;

        private long lastUpdateTime = 0;
    }

    /**
     * Channels are created once, when the single instance is built.
     */
    private ReceiverNotificationManager(Context context) {
        mContext = context;
        createNotificationChannels();
    }

    /**
     * If the system service is unavailable, mNotificationManager stays null and every show method
     * later logs and returns without posting. Both channels share a display name but differ in
     * importance, so alerting depends on which channel createBuilder picks.
     */
    private void createNotificationChannels() {
        mNotificationManager = mContext.getSystemService(NotificationManager.class);
        if (mNotificationManager == null) {
            logError(TAG, "createNotificationChannel failed, mNotificationManager is null.");
            return;
        }
        NotificationChannel receiverNotificationChannel =
            new NotificationChannel(CHANNEL_RECEIVER_ID,
                "ReceiverNotification Channel", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel progressNotificationChannel =
            new NotificationChannel(CHANNEL_PROGRESS_RECEIVER_ID,
                "ReceiverNotification Channel", NotificationManager.IMPORTANCE_LOW);
        receiverNotificationChannel.setDescription("FileDrop ReceiverNotification");
        progressNotificationChannel.setDescription("FileDrop ReceiverNotification");
        mNotificationManager.createNotificationChannel(receiverNotificationChannel);
        mNotificationManager.createNotificationChannel(progressNotificationChannel);
    }

    /**
     * isSuccess picks the alerting channel with a dismissible notification. Otherwise the
     * notification is a progress one: ongoing and alert-once, so repeated updates under the same
     * id neither make a sound again nor can be swiped away. Its channel is the alerting one once
     * completed is true, else the quiet one. Example: showProgressChanged with isCompleted false
     * gives the low-importance, ongoing builder.
     */
    private Notification.Builder createBuilder(boolean isSuccess, boolean completed) {
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(ShareUiUtils.drawableToIcon(mContext, R.drawable.notification_small_icon));
        if (isSuccess) {
            builder.setChannelId(CHANNEL_RECEIVER_ID);
        } else {
            if (completed) {
                builder.setChannelId(CHANNEL_RECEIVER_ID);
            } else {
                builder.setChannelId(CHANNEL_PROGRESS_RECEIVER_ID);
            }
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
        }
        return builder;
    }

    /**
     * get instance
     *
     * @param context context
     * @return ReceiverNotificationManager
     */
    public static ReceiverNotificationManager getInstance(Context context) {
        // The lock is taken on every call. A null context before the first creation returns null.
        // The instance keeps the application context rather than the caller's.
        synchronized (sLock) {
            if (sInstance == null && context != null) {
                sInstance = new ReceiverNotificationManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * The body text has three cases. If the session is the current target and the file is one of
     * the two named temp files, the plural form is used with a count of 1 whatever getFileNum
     * returns. A single file shows sender and file name. Otherwise, for example with 3 files, the
     * plural form gets sender and 3. The sub-text is the total size formatted for display.
     */
    private void setPreviewContent(BaseFilePreviewInfo previewInfo, Notification.Builder builder, String sessionId) {
        int num = previewInfo.getFileNum();
        String previewContent;
        if (TalroRelInterfaceProxy.getInstance().isCurrentTarget(sessionId)
            && ("otShare_tmp_appdata.txt".equals(previewInfo.getFileName())
                || "otShare_tmp_link.txt".equals(previewInfo.getFileName()))) {
            previewContent =
                mContext.getResources().getQuantityString(R.plurals.notification_preview_content_detail, 1,
                    previewInfo.getSender(), 1);
        } else if (num == 1) {
            previewContent =
                mContext.getResources().getString(R.string.notification_preview_content, previewInfo.getSender(),
                    previewInfo.getFileName());
        } else {
            previewContent =
                mContext.getResources().getQuantityString(R.plurals.notification_preview_content_detail, num,
                    previewInfo.getSender(), num);
        }
        builder.setStyle(new Notification.BigTextStyle().bigText(previewContent));
        builder.setContentText(previewContent);
        builder.setSubText(Formatter.formatFileSize(mContext, previewInfo.getFileSize()));
    }

    /**
     * The request code is the session's notification id, so each session has its own
     * PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest progress extra. isImport picks which
     * extra key carries the progress, so PreviewInfoActivity can tell import from receive.
     */
    private void setPreviewIntent(Notification.Builder builder, String sessionID, int progress, int mNotifyId,
        boolean isImport) {
        detailLog(TAG, "Support PreviewInfo, sessionId is:", sessionID);
        Intent previewIntent = new Intent(mContext, PreviewInfoActivity.class);
        previewIntent.putExtra("previewSessionID", sessionID);
        if (isImport) {
            previewIntent.putExtra("importProgress", progress);
        } else {
            previewIntent.putExtra("previewProgress", progress);
        }
        previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent =
            PendingIntent.getActivity(mContext, mNotifyId,
            previewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
    }

    /**
     * Attaches preview extras only to the first result since the last reset. Counters already
     * include the current call when this runs. So it proceeds when the success total is exactly 1.
     * It also proceeds when the total is 2, the sender is "IOS" and a path is given, the
     * live-photo case. Any failure stops it. Example: a first iOS live photo reports successNum 2,
     * failNum 0, so it passes; a second single file makes the total 3, so it returns.
     */
    private void setPreviewData(Intent intent, BaseFilePreviewInfo previewInfo, String sessionId, String filePath,
        String senderInfo) {
        if (mSuccessCounter != 1) {
            if (mSuccessCounter != 2 || TextUtils.isEmpty(filePath)
                || TextUtils.isEmpty(senderInfo) || !senderInfo.equals("IOS")) {
                detailLog(TAG, "This is not the first time to share or single file sharing,return."
                    + "mSuccessCounter = " + mSuccessCounter + ", shareProtocol: " + senderInfo);
                return;
            } else {
                logInfo(TAG, "[IOSTag] setPreviewData: receive one livePhoto.");
            }
        }
        if (mFailCounter != 0) {
            detailLog(TAG, "This is not the first time to share or single file sharing,return.mFailCounter = "
                + mFailCounter);
            return;
        }
        intent.putExtra("session_id", sessionId);
        intent.putExtra("file_path", filePath);
        // Per-type counts are read only from peers at DTCP version 400 or later. An APK gives
        // file_type 1 ahead of media, then image or video gives 0, otherwise -1.
        if (previewInfo instanceof MediaPreviewInfo
            && previewInfo.getPeerDtcpVersion() >= 400) {
            MediaPreviewInfo mediaInfo = (MediaPreviewInfo) previewInfo;
            detailLog(TAG, "ReceiverNotification, apk num:", mediaInfo.getApkNum(), "image num :",
                mediaInfo.getImageNum(), "video num :", mediaInfo.getVideoNum());
            if (mediaInfo.getApkNum() > 0) {
                intent.putExtra("file_type", 1);
            } else if (mediaInfo.getImageNum() > 0 || mediaInfo.getVideoNum() > 0) {
                intent.putExtra("file_type", 0);
            } else {
                intent.putExtra("file_type", -1);
            }
        } else if (!TextUtils.isEmpty(senderInfo) && senderInfo.equals("IOS")) {
            if (CommTransUtils.isMediaFileType(filePath)) {
                intent.putExtra("file_type", 0);
            } else {
                intent.putExtra("file_type", -1);
            }
        } else {
            intent.putExtra("file_type", -1);
            detailLog(TAG, "setPreviewData,previewInfo is null,or PeerDtcpVersion donot support,"
                + "or is not MediaPreviewInfo ");
        }
    }

    /**
     * Both PendingIntents share the notification id as request code. They stay distinct because
     * their actions differ. The reject intent is also the delete intent, so swiping the preview
     * away has the same effect as pressing reject. The actions are added reject first, then
     * accept.
     */
    private void addRejectAcceptActions(String sessionId, int mNotifyId, Notification.Builder builder) {
        Intent rejectIntent = new Intent(mContext, ReceiverNotificationActivity.class);
        rejectIntent.setAction("com.hihonor.instantshare.action.reject_receive");
        rejectIntent.setPackage(mContext.getPackageName());
        rejectIntent.putExtra("session_id", sessionId);
        rejectIntent.putExtra("notification_id", mNotifyId);
        PendingIntent rejectPendingIntent =
            PendingIntent.getActivity(mContext, mNotifyId,
                rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action actReject =
            new Notification.Action.Builder(R.drawable.notification_small_icon,
            mContext.getResources().getString(R.string.notification_preview_button_reject), rejectPendingIntent)
            .build();
        builder.addAction(actReject);
        builder.setDeleteIntent(rejectPendingIntent);
        Intent acceptIntent = new Intent(mContext, ReceiverNotificationActivity.class);
        acceptIntent.setAction("com.hihonor.instantshare.action.accept_receive");
        acceptIntent.setPackage(mContext.getPackageName());
        acceptIntent.putExtra("session_id", sessionId);
        acceptIntent.putExtra("notification_id", mNotifyId);
        PendingIntent acceptPendingIntent =
            PendingIntent.getActivity(mContext, mNotifyId,
                acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action actAccept =
            new Notification.Action.Builder(R.drawable.notification_small_icon,
            mContext.getResources().getString(R.string.notification_preview_button_receive), acceptPendingIntent)
            .build();
        builder.addAction(actAccept);
    }

    /**
     * Chooses the summary title from the running totals. Exactly one success and no failure shows
     * the single-file title, with the file name as body. Example: 3 and 0 gives the all-success
     * plural with 3; 0 and 2 gives the all-fail plural; 2 and 1 gives the mixed string with both
     * numbers. Callers return before this point when both totals are zero.
     */
    private void setReceiveTitle(BaseFilePreviewInfo previewInfo, Notification.Builder builder) {
        String contentTitle;
        if (mSuccessCounter == 1 && mFailCounter == 0) {
            contentTitle =
                mContext.getResources().getString(R.string.notification_receive_single_file_new);
            builder.setStyle(new Notification.BigTextStyle().bigText(previewInfo.getFileName()));
            builder.setContentText(previewInfo.getFileName());
        } else if (mSuccessCounter > 1 && mFailCounter == 0) {
            contentTitle =
                mContext.getResources().getQuantityString(R.plurals.notification_receive_success_all,
                    mSuccessCounter, mSuccessCounter);
        } else if (mSuccessCounter == 0 && mFailCounter > 0) {
            contentTitle =
                mContext.getResources().getQuantityString(R.plurals.notification_receive_fail_all,
                    mFailCounter, mFailCounter);
        } else {
            contentTitle =
                mContext.getResources().getString(R.string.notification_receive_success_fail,
                    mSuccessCounter, mFailCounter);
        }
        builder.setContentTitle(contentTitle);
    }

    /**
     * One file puts sender and file name in the title; more use the plural form with sender and
     * count.
     */
    private void setTransferTitle(BaseFilePreviewInfo previewInfo, Notification.Builder builder) {
        String contentTitle;
        int num = previewInfo.getFileNum();
        if (num == 1) {
            contentTitle =
                mContext.getResources().getString(R.string.transfer_single_file, previewInfo.getSender(),
                    previewInfo.getFileName());
        } else {
            contentTitle =
                mContext.getResources()
                    .getQuantityString(R.plurals.transfer_multiple_files, num, previewInfo.getSender(), num);
        }
        builder.setContentTitle(contentTitle);
    }


    /**
     * Import mode titles by file count alone. Receive mode uses sender plus file name for one
     * file, or sender plus count for several.
     */
    private void setProgressTitle(BaseFilePreviewInfo previewInfo, Notification.Builder builder, boolean mImport) {
        String contentTitle;
        int num = previewInfo.getFileNum();
        if (mImport) {
            contentTitle =
            mContext.getResources().getQuantityString(
                R.plurals.importing_received_files, num,
                    num);
        } else if (num == 1) {
            contentTitle = mContext.getResources().getString(R.string.notification_progress_title,
            previewInfo.getSender(), previewInfo.getFileName());
        } else {
            contentTitle = mContext.getResources().getQuantityString(
                R.plurals.notification_progress_title_detail, num,
                    previewInfo.getSender(), num);
        }
        builder.setContentTitle(contentTitle);
    }

    /**
     * Callers have already checked the thumbnail is non-null. If decoding fails, the builder keeps
     * no large icon and posting still goes ahead.
     */
    private void setThumbnailIcon(MediaPreviewInfo mediaInfo, Notification.Builder builder, String logTag) {
        byte[] bytes = mediaInfo.getThumbnail();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            logWarn(TAG, "setThumbnailIcon, decode thumbnail failed");
            return;
        }
        detailLog(TAG, logTag, bitmap.getHeight(), bitmap.getWidth());
        builder.setLargeIcon(bitmap);
    }

    /**
     * Same decoding as setThumbnailIcon, for callers whose thumbnail comes as raw bytes and not
     * from MediaPreviewInfo.
     */
    private void setThumbnailIconFromBytes(byte[] bytes, Notification.Builder builder, String logTag) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            logWarn(TAG, "setThumbnailIconFromBytes, decode thumbnail failed");
            return;
        }
        detailLog(TAG, logTag, bitmap.getHeight(), bitmap.getWidth());
        builder.setLargeIcon(bitmap);
    }

    /**
     * show Share End
     *
     * @param filePreviewInfo filePreviewInfo
     * @param successNum success count
     * @param failNum fail count
     * @param result share result
     * @param pathList path list
     * @param shareProtocol protocol type
     */
    public void showShareEnd(BaseFilePreviewInfo filePreviewInfo, int successNum, int failNum, int result,
        String[] pathList, String shareProtocol) {
        if (filePreviewInfo == null) {
            logError(TAG, "showShareEnd, filePreviewInfo is null");
            return;
        }
        if (mNotificationManager == null) {
            logError(TAG, "showShareEnd, mNotificationManager is null");
            return;
        }
        detailLog(TAG, "showShareEnd ", successNum, failNum, mSuccessCounter, mFailCounter, result);
        // This result code returns before the counters change, so it leaves no mark on the totals.
        if (result == -2002) {
            return;
        }
        // Read before the totals are added, so it is true only on the first end call since the
        // last reset. That limits the share-again action to that first summary.
        boolean isFirstShareEnd = mSuccessCounter <= 0 && mFailCounter <= 0;
        logInfo(TAG, "isFirstShareEnd:" + isFirstShareEnd);
        mSuccessCounter += successNum;
        mFailCounter += failNum;
        // Example: a first call with 0 successes and 0 failures leaves both totals at zero, so the
        // summary slot is cleared and nothing is posted.
        if (mSuccessCounter == 0 && mFailCounter == 0) {
            mNotificationManager.cancel(0);
            return;
        }
        Notification.Builder builder = createBuilder(true, false);
        setReceiveTitle(filePreviewInfo, builder);
        if (filePreviewInfo instanceof MediaPreviewInfo) {
            MediaPreviewInfo mediaInfo = (MediaPreviewInfo) filePreviewInfo;
            if (mediaInfo.getThumbnail() != null) {
                setThumbnailIcon(mediaInfo, builder, "showShareEnd setLargeIcon:");
            }
        }

        // Dismissing the summary sends the clear_receive_counter action to
        // ReceiverNotificationActivity.
        Intent deleteIntent = new Intent(mContext, ReceiverNotificationActivity.class);
        deleteIntent.setAction("com.hihonor.instantshare.action.clear_receive_counter");
        deleteIntent.setPackage(mContext.getPackageName());
        PendingIntent deletePI =
            PendingIntent.getActivity(mContext, 0,
                deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(deletePI);
        Intent intent = new Intent(mContext, ReceiverNotificationActivity.class);
        intent.setAction("com.hihonor.instantshare.action.open_directory");
        // The stored pair is cleared once both values are present, even when setPreviewData
        // returns early. So the pair is used by one end call only.
        if (mPreviewParams != null) {
            String sessionId = mPreviewParams.get("session_id");
            String filePath = mPreviewParams.get("file_path");
            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(filePath)) {
                setPreviewData(intent, filePreviewInfo, sessionId, filePath, shareProtocol);
                clearPreviewParams();
            }
        }
        intent.setPackage(mContext.getPackageName());
        // Example: 501 paths give no share-again action, and the capsule shows RECEIVER_SUCCESS
        // instead of RECEIVER_SHARE_AGAIN.
        boolean showShareAgain = pathList != null && pathList.length <= 500;
        if (showShareAgain && isFirstShareEnd) {
            Intent reShareIntent = new Intent(mContext, ReceiverNotificationActivity.class);
            reShareIntent.setAction("action.re_share");
            reShareIntent.setPackage(mContext.getPackageName());
            reShareIntent.putExtra("pathList", pathList);
            PendingIntent reSharePi =
                PendingIntent.getActivity(mContext, 0,
                    reShareIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Action reShareAction =
                new Notification.Action.Builder(R.drawable.notification_small_icon,
                mContext.getResources().getString(R.string.capsule_info_share_again), reSharePi).build();
            builder.addAction(reShareAction);
        }

        // Request code 0 is also used by the delete and share-again intents; they stay separate
        // PendingIntents because their actions differ.
        PendingIntent contentIntent =
            PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);

        // On the capsule path the built notification is never posted; the capsule gets the
        // open-directory intent. A call reporting any failure returns here with nothing shown. The
        // check reads this call's failNum, not the running total.
        if (CapsuleManager.isCapsuleSupported()) {
            if (failNum > 0) {
                logInfo(TAG, "failCounter > 0, no need show share again");
                return;
            }
            CapsuleManager.getInstance().setReceiveNotificationIntent(intent);
            if (showShareAgain) {
                CapsuleManager.getInstance().
                    showReceiveEndNotification(mContext, CapsuleManager.CapsuleStatus.RECEIVER_SHARE_AGAIN,
                            true, true, true);
            } else {
                CapsuleManager.getInstance().
                    showReceiveEndNotification(mContext, CapsuleManager.CapsuleStatus.RECEIVER_SUCCESS,
                            true, false, true);
            }
        } else {
            // Posting under id 0 replaces any earlier summary, so the running totals always appear
            // as one notification.
            Notification notification = builder.build();
            mNotificationManager.notify(null, 0, notification);
        }
    }

    /**
     * remove Notify with session id
     *
     * @param sessionId session id
     */
    public void removeNotify(String sessionId) {
        // Drops both the id mapping and the stored preview, then cancels. A later getNotifyId for
        // the same session allocates a fresh id.
        synchronized (sLock) {
            if (mNotifyIdMap.get(sessionId) != null) {
                Integer notifyId = mNotifyIdMap.get(sessionId);
                mNotifyIdMap.remove(sessionId);
                mPreviewHolders.remove(notifyId);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(notifyId);
                }

            }
        }
    }

    /**
     * cancel Notify
     *
     * @param sessionId session id
     */
    public void cancelNotify(String sessionId) {
        // Only cancels the visible notification. The mapping and any stored preview stay, so later
        // updates reuse the id and showSavingNotification can still find the preview.
        synchronized (sLock) {
            if (mNotifyIdMap.containsKey(sessionId)) {
                Integer notifyId = mNotifyIdMap.get(sessionId);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(notifyId);
                }
            } else {
                detailLog(TAG, "cancelNotify not contain notify id");
            }
        }
    }

    /**
     * cancel receive Notify
     */
    public void cancelReceiveNotify() {
        // Resets the totals before clearing id 0, so the next end call counts as the first again.
        // The capsule is not touched here.
        resetCounters();
        if (mNotificationManager != null) {
            mNotificationManager.cancel(0);
        }
    }

    /**
     * 清除缓存的preview相关参数
     */
    public void clearPreviewParams() {
        // After clearing, end methods skip setPreviewData until setFilePathAndSessionId stores a
        // new pair.
        if (mPreviewParams != null) {
            mPreviewParams.clear();
        }
    }

    /**
     * 重置counters
     */
    public void resetCounters() {
        // Not locked; the end methods update these fields without sLock as well.
        mSuccessCounter = 0;
        mFailCounter = 0;
    }

    /**
     * 根据sessionId获取对应的通知id
     *
     * @param sessionId session id
     * @return notify Id
     */
    public int getNotifyId(String sessionId) {
        // Example: session "a" gets 1, then "b" gets 2, then "a" again returns 1 while
        // mLastNotifyId stays 2. HashMap accepts a null key, so a null session id is given an id
        // like any other.
        synchronized (sLock) {
            if (mNotifyIdMap.containsKey(sessionId)) {
                return mNotifyIdMap.get(sessionId);
            } else {
                int notifyId = mNextNotifyId++;
                mNotifyIdMap.put(sessionId, notifyId);
                mLastNotifyId = notifyId;
                return notifyId;
            }
        }
    }

    /**
     * 获取最新的通知Id
     *
     * @return last Notify Id
     */
    public int getLastNotifyId() {
        // Read outside sLock.
        return mLastNotifyId;
    }

    public NotificationManager getNotificationManager(){
        return mNotificationManager;
    }


    /**
     * Overwrites any earlier pair. It is used only when both values are non-empty at the time of
     * the next showShareEnd or showCirculationEnd.
     */
    public void setFilePathAndSessionId(String filePath, String sessionId) {
        detailLog(TAG, "setFilePathAndSessionId sessionId = " + sessionId);
        if (mPreviewParams != null) {
            mPreviewParams.put("session_id", sessionId);
            mPreviewParams.put("file_path", filePath);
        }
    }

    /**
     * show circulation Share End
     *
     * @param previewInfo file preview Info
     * @param successNum success count
     * @param failNum fail count
     * @param result result
     */
    public void showCirculationEnd(BaseFilePreviewInfo previewInfo, int successNum, int failNum, int result) {
        // Follows showShareEnd with some differences. previewInfo must be a FileInfo because it is
        // cast without a check. Share-again depends only on the file count, with no first-end
        // check. An explicit open-directory action is added. No sender protocol is passed, so the
        // iOS branch of setPreviewData is never taken.
        if (previewInfo == null) {
            logError(TAG, "showCirculationEnd, filePreviewInfo is null");
            return;
        }
        if (mNotificationManager == null) {
            logError(TAG, "showCirculationEnd, mNotificationManager is null");
            return;
        }
        detailLog(TAG, "showCirculationEnd ", successNum, failNum, mSuccessCounter, mFailCounter, result);
        if (result == -2002) {
            return;
        }
        mSuccessCounter += successNum;
        mFailCounter += failNum;
        if (mSuccessCounter == 0 && mFailCounter == 0) {
            mNotificationManager.cancel(0);
            return;
        }
        Notification.Builder builder = createBuilder(true, false);
        // The app name and small icon set here replace the defaults that createBuilder gives.
        NotificationEx.Builder.setAppName(builder, mContext.getResources().getString(R.string.default_content));
        builder.setSmallIcon(
            ShareUiUtils.drawableToIcon(mContext, R.drawable.notification_file_circulation_small_icon));
        setReceiveTitle(previewInfo, builder);
        FileInfo fileInfo = (FileInfo) previewInfo;
        // An empty thumbnail array is skipped here as well as a null one.
        if (fileInfo.getThumbnail() != null && fileInfo.getThumbnail().length != 0) {
            setThumbnailIconFromBytes(fileInfo.getThumbnail(), builder, "showCirculationEnd setLargeIcon:");
        }
        Intent deleteIntent = new Intent(mContext, ReceiverNotificationActivity.class);
        deleteIntent.setAction("com.hihonor.instantshare.action.clear_receive_counter");
        deleteIntent.setPackage(mContext.getPackageName());
        PendingIntent deletePI =
            PendingIntent.getActivity(mContext, 0,
                deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setDeleteIntent(deletePI);
        Intent intent = new Intent(mContext, ReceiverNotificationActivity.class);
        intent.setAction("com.hihonor.instantshare.action.open_directory");
        if (mPreviewParams != null) {
            String sessionId = mPreviewParams.get("session_id");
            String filePath = mPreviewParams.get("file_path");
            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(filePath)) {
                setPreviewData(intent, previewInfo, sessionId, filePath, "");
                clearPreviewParams();
            }
        }
        intent.setPackage(mContext.getPackageName());
        PendingIntent contentIntent =
            PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(contentIntent);
        // The action reuses the content intent, so tapping the button and tapping the body both
        // open the directory.
        Notification.Action actOpenDir =
            new Notification.Action.Builder(R.drawable.notification_small_icon,
                mContext.getResources().getString(R.string.notification_click_to_view), contentIntent).
            build();
        builder.addAction(actOpenDir);
        // Example: 500 files still offer share-again; 501 switch the capsule to RECEIVER_SUCCESS.
        boolean showShareAgain = previewInfo.getFileNum() <= 500;
        if (CapsuleManager.isCapsuleSupported()) {
            if (failNum > 0) {
                logWarn(TAG, "showCirculationEnd： failCounter > 0, no need show share again");
                return;
            }
            CapsuleManager.getInstance().setReceiveNotificationIntent(intent);
            if (showShareAgain) {
                CapsuleManager.getInstance().
                    showReceiveEndNotification(mContext, CapsuleManager.CapsuleStatus.RECEIVER_SHARE_AGAIN,
                            true, true, false);
            } else {
                CapsuleManager.getInstance().
                    showReceiveEndNotification(mContext, CapsuleManager.CapsuleStatus.RECEIVER_SUCCESS,
                            true, false, false);
            }
        } else {
            Notification notification = builder.build();
            mNotificationManager.notify(null, 0, notification);
        }
    }

    /**
     * show Preview receive
     *
     * @param sessionId sessionID
     * @param filePreviewInfo filePreviewInfo
     * @param previewOnly is only preview
     */
    public void showPreviewReceive(String sessionId, BaseFilePreviewInfo filePreviewInfo, boolean previewOnly) {
        if (filePreviewInfo == null) {
            logError(TAG, "showPreviewReceive, filePreviewInfo is null");
            return;
        }
        if (mNotificationManager == null) {
            logError(TAG, "showPreviewReceive, mNotificationManager is null");
            return;
        }
        // Allocates the session's id on its first preview. Later progress notices reuse the id and
        // so replace this preview.
        int mNotifyId = getNotifyId(sessionId);
        Notification.Builder builder = createBuilder(true, false);
        builder.setContentTitle(mContext.getResources().getString(R.string.notification_preview_title));
        setPreviewContent(filePreviewInfo, builder, sessionId);
        // A preview-only notice carries no accept or reject actions and no delete intent.
        if (!previewOnly) {
            addRejectAcceptActions(sessionId, mNotifyId, builder);
        }

        if (filePreviewInfo instanceof MediaPreviewInfo) {
            MediaPreviewInfo mediaInfo = (MediaPreviewInfo) filePreviewInfo;
            if (mediaInfo.getThumbnail() != null) {
                setThumbnailIcon(mediaInfo, builder, "setLargeIcon:");
            }
        }

        Notification notification = builder.build();
        mNotificationManager.notify(null, mNotifyId, notification);
    }

    /**
     * show Progress Changed
     *
     * @param sessionId          sessionID
     * @param previewInfo        previewInfo
     * @param progress           progress
     * @param isCompleted        isCompleted
     */
    public void showProgressChanged(String sessionId, BaseFilePreviewInfo previewInfo, int progress, boolean isCompleted) {
        // Each call rebuilds and reposts the session's notification under the same id, so it
        // replaces the previous update. The preview holder is replaced too. Example: progress 40
        // gives a bar at 40 of 100 with a 40-percent sub-text.
        if (previewInfo == null) {
            logError(TAG, "showProgressChanged, filePreviewInfo is null");
            return;
        }
        if (mNotificationManager == null) {
            logError(TAG, "showProgressChanged, mNotificationManager is null");
            return;
        }
        Notification.Builder builder = createBuilder(false, isCompleted);
        NotificationEx.Builder.setAppName(builder, mContext.getResources().getString(R.string.default_content));

        builder.setSmallIcon(ShareUiUtils.drawableToIcon(mContext,
            R.drawable.notification_file_circulation_small_icon));
        setTransferTitle(previewInfo, builder);
        builder.setProgress(100, progress, false);
        builder.setSubText(mContext.getResources().getString(R.string.notification_progress_percent, progress));
        int mNotifyId = getNotifyId(sessionId);
        putPreviewHolder(mNotifyId, previewInfo);
        Intent progressIntent = new Intent(mContext, ReceiverNotificationActivity.class);
        progressIntent.setAction("com.hihonor.instantshare.action.cancal_receive");
        progressIntent.setPackage(mContext.getPackageName());
        progressIntent.putExtra("session_id", sessionId);
        progressIntent.putExtra("notification_id", mNotifyId);
        // This path always marks the cancel request as a receive, never an import.
        progressIntent.putExtra("progress_type", false);
        PendingIntent progressPendingIntent =
            PendingIntent.getActivity(mContext, mNotifyId,
                progressIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action actCancel =
            new Notification.Action.Builder(R.drawable.notification_small_icon,
            mContext.getResources().getString(R.string.notification_progress_button_cancal),
            progressPendingIntent).build();
        builder.addAction(actCancel);
        Notification notification = builder.build();
        mNotificationManager.notify(null, mNotifyId, notification);
        detailLog(TAG, "Progress change notify success");
    }

    /**
     * show Progress Changed
     *
     * @param sessionId          sessionID
     * @param previewInfo        previewInfo
     * @param progress           progress
     * @param isCompleted        isCompleted
     * @param isImport           isImport
     */
    public void showImportProgress(String sessionId, BaseFilePreviewInfo previewInfo, int progress, boolean isCompleted,
        boolean isImport) {
        // Like showProgressChanged, but the title comes from setProgressTitle and the default app
        // name and icon are kept. The cancel action follows isImport: an import cancel opens
        // PreviewInfoActivity in a new task; a receive cancel goes to
        // ReceiverNotificationActivity.
        if (previewInfo == null) {
            logError(TAG, "showProgressChanged, filePreviewInfo is null");
            return;
        }
        if (mNotificationManager == null) {
            logError(TAG, "showProgressChanged, mNotificationManager is null");
            return;
        }
        Notification.Builder builder = createBuilder(false, isCompleted);
        setProgressTitle(previewInfo, builder, isImport);
        builder.setProgress(100, progress, false);
        builder.setSubText(mContext.getResources().getString(R.string.notification_progress_percent, progress));
        int mNotifyId = getNotifyId(sessionId);
        putPreviewHolder(mNotifyId, previewInfo);
        PendingIntent cancelPendingIntent;
        if (isImport) {
            Intent progressIntent = new Intent(mContext, PreviewInfoActivity.class);
            progressIntent.setAction("com.hihonor.instantshare.action.cancel_import");
            progressIntent.putExtra("previewSessionID", sessionId);
            progressIntent.putExtra("cancelImport", true);
            progressIntent.putExtra("notification_id", mNotifyId);
            progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cancelPendingIntent =
                PendingIntent.getActivity(mContext, mNotifyId, progressIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent progressIntent = new Intent(mContext, ReceiverNotificationActivity.class);
            progressIntent.setAction("com.hihonor.instantshare.action.cancal_receive");
            progressIntent.setPackage(mContext.getPackageName());
            progressIntent.putExtra("session_id", sessionId);
            progressIntent.putExtra("notification_id", mNotifyId);
            progressIntent.putExtra("progress_type", isImport);
            cancelPendingIntent =
                PendingIntent.getActivity(mContext, mNotifyId,
                    progressIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        Notification.Action actCancel =
            new Notification.Action.Builder(R.drawable.notification_small_icon,
            mContext.getResources().getString(R.string.notification_progress_button_cancal), cancelPendingIntent)
            .build();
        builder.addAction(actCancel);
        // Tapping the body opens the preview screen only for peers at DTCP version 400 or later;
        // otherwise the notification has no content intent.
        if (previewInfo.getPeerDtcpVersion() >= 400) {
            setPreviewIntent(builder, sessionId, progress, mNotifyId, isImport);
        }
        Notification notification = builder.build();
        mNotificationManager.notify(null, mNotifyId, notification);
        detailLog(TAG, "Progress change notify success");
    }

    /**
     * Keeps the preview of the session's progress notification, which the saving notification
     * reads when it replaces it.
     */
    private void putPreviewHolder(int notifyId, BaseFilePreviewInfo previewInfo) {
        // A new holder replaces any earlier one for this id, so the latest update's preview info
        // is kept.
        PreviewHolder holder = new PreviewHolder();
        holder.previewInfo = previewInfo;
        synchronized (sLock) {
            mPreviewHolders.put(notifyId, holder);
        }
    }

    /**
     * show Saving Notification
     *
     * @param sessionID sessionID
     */
    public void showSavingNotification(String sessionID) {
        detailLog(TAG, "showSavingNotification ", sessionID);
        // For a session with no id yet, this allocates one, finds no holder and only logs.
        int mNotifyId = getNotifyId(sessionID);
        PreviewHolder holder = mPreviewHolders.get(mNotifyId);
        if (holder != null && holder.previewInfo != null) {
            if (mNotificationManager == null) {
                logError(TAG, "showSavingNotification, mNotificationManager is null");
                return;
            }
            // Cancels the progress notice and drops its mapping and holder first; the preview was
            // already read into holder, so it is still usable below.
            removeNotify(sessionID);
            BaseFilePreviewInfo previewInfo = holder.previewInfo;
            Notification.Builder builder = createBuilder(true, false);
            setProgressTitle(previewInfo, builder, false);
            // Shows 100 percent as text only, with no progress bar. Posting under id 0 replaces
            // any end summary shown at that moment.
            builder.setSubText(mContext.getResources().getString(R.string.notification_progress_percent, 100));
            builder.setStyle(
                new Notification.BigTextStyle().bigText(mContext.getResources().getString(R.string.untar_state_tips)));
            builder.setContentText(mContext.getResources().getString(R.string.untar_state_tips));
            Intent deleteIntent = new Intent(mContext, ReceiverNotificationActivity.class);
            deleteIntent.setAction("com.hihonor.instantshare.action.clear_receive_counter");
            deleteIntent.setPackage(mContext.getPackageName());
            PendingIntent deletePI =
                PendingIntent.getActivity(mContext, 0,
                    deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setDeleteIntent(deletePI);
            Notification notification = builder.build();
            mNotificationManager.notify(null, 0, notification);

        } else {
            detailLog(TAG, holder == null ? "holder is null,return" : "previewInfo is null,return");
        }
    }
}
