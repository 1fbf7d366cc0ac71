/*
 * A short-lived activity that carries out one notification action from the intent that launched it
 * and then finishes. onCreate first offers the action to handleAction, which handles resetting
 * counters, opening a received file or folder, and sharing received files again. Any other action
 * goes to handleNotificationAction, which passes accept, reject or cancel to the progress listener
 * held by PreviewSessionManager. Several paths end in handleFromWhere, which clears a capsule by
 * id according to the "fromWhere" extra. Every return path in onCreate calls finish.
 */
package com.hihonor.android.elnedor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.capsule.CapsuleManager;
import app.file.FileUtils;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.OneStepShareUtils;
import app.elnedor.utils.ShareUiUtils;

import com.hihonor.android.elnedor.common.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiverNotificationActivity extends Activity {
    private static final String TAG = "ReceiverNotificationActivity";

    /**
     * Assigned to this activity in onCreate before any helper runs; the helpers use it to start
     * activities and to get PreviewSessionManager, so they depend on that assignment having
     * happened.
     */
    private Context mContext;

    /**
     * Cancels only a single transfer: when the "progress_type" extra is true, nothing is reported,
     * the listener is not told and the notification stays in place.
     */
    private void handleCancelReceive(Context context, Intent intent,
        PreviewSessionManager.ShareProgressListener shareCallback, String sessionId, int notifyId) {
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(context);
        // A missing "progress_type" extra counts as false, so by default the transfer is treated
        // as cancellable.
        boolean isGroupShare = IntentUtils.getBooleanExtra(intent, "progress_type", false);
        if (!isGroupShare) {
            DataReport.reportCustomEvent(14);
            shareCallback.onCancel(sessionId);
            notificationManager.removeNotify(sessionId);
        }
    }

    /**
     * Broadcasts the path to the packages that getBroadcastTargets returns; when the list is empty
     * it falls back to prepareJumpToHidisk and reports event 13, as handleAction does when extras
     * are missing.
     */
    private void openPath(Context context, String filePath) {
        List<String> targetPkgs = ShareUiUtils.getBroadcastTargets(context, filePath);
        if (targetPkgs.isEmpty()) {
            ElneDorLog.detailLog(TAG, "jumpToHidisk");
            ShareUiUtils.prepareJumpToHidisk();
            DataReport.reportCustomEvent(13);
        } else {
            ShareUiUtils.sendShareBroadcast(context, filePath, targetPkgs);
        }
    }

    /**
     * With "fromWhere" 1 the capsule and its timer are removed by id; with 2 the notification is
     * removed by system tag; any other value, including the default 0, changes nothing. A missing
     * "capsuleId" passes -1 on.
     */
    private void handleFromWhere(Intent intent) {
        int fromWhere = intent.getIntExtra("fromWhere",
            0);
        if (fromWhere == 1) {
            int capsuleId = intent.getIntExtra("capsuleId",
                -1);
            CapsuleManager.getInstance().removeCapsuleById(capsuleId);
            CapsuleManager.getInstance().removeTimerAfterUserOp(capsuleId);
        } else if (fromWhere == 2) {
            int capsuleId = intent.getIntExtra("capsuleId",
                -1);
            CapsuleManager.getInstance().removeNotificationBySystemTag(capsuleId);
        } else {
            ElneDorLog.detailLog(TAG, "no need handle fromWhere");
        }
    }

    /**
     * Turns each path into a content Uri and skips paths that return null. type keeps the MIME
     * type of the last path that gave a Uri. For example, with [a.jpg, b.txt] where b.txt has no
     * Uri, one Uri remains and the type comes from a.jpg.
     */
    private void shareFiles(ReceiverNotificationManager notificationManager, Intent intent) {
        String[] pathList = intent.getStringArrayExtra("pathList");
        // A null or empty list returns before the notification is cancelled or any capsule is
        // cleared.
        if (pathList == null || pathList.length == 0) {
            return;
        }
        ArrayList<Uri> arr = new ArrayList<>();
        String type = null;
        for (String p : pathList) {
            Uri shareUri = OneStepShareUtils.getUriForFile(p);
            if (shareUri == null) {
                ElneDorLog.logWarn(TAG, "can not get file content uri " + p);
                continue;
            }
            type = FileUtils.getMimeType(p);
            arr.add(shareUri);
        }
        if (arr.isEmpty()) {
            ElneDorLog.logWarn(TAG, "no file content uri to share");
            return;
        }
        Intent shareIntent = new Intent();
        if (arr.size() == 1) {
            shareIntent.setAction("android.intent.action.SEND");
            shareIntent.putExtra("android.intent.extra.STREAM", arr.get(0));
            if (type != null) {
                shareIntent.setType(type);
            } else {
                shareIntent.setType("*/*");
            }
        } else if (arr.size() > 1) {
            shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
            shareIntent.putExtra("android.intent.extra.STREAM", arr);
            shareIntent.setType("*/*");
        }
        Intent chooser = Intent.createChooser(shareIntent, "");
        // The read grant lets the chosen app open the content Uris. NEW_TASK starts the chooser in
        // its own task, apart from this activity, which finishes right after.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
        // The notification is cancelled and the capsule cleared only once the chooser has started;
        // both early returns leave them in place.
        notificationManager.cancelReceiveNotify();
        handleFromWhere(intent);
    }

    /**
     * Returns true only for the three actions handled here, so onCreate skips the session-based
     * dispatch; any other action returns false.
     */
    private boolean handleAction(String action, ReceiverNotificationManager notificationManager, Intent intent) {
        if ("com.hihonor.instantshare.action.clear_receive_counter".equals(action)) {
            notificationManager.resetCounters();
            return true;
        }
        if ("com.hihonor.instantshare.action.open_directory".equals(action)) {
            String sessionId = intent.getStringExtra("session_id");
            String filePath = intent.getStringExtra("file_path");
            int fileType = intent.getIntExtra("file_type", -1);
            // When the session id or path is missing, a generic jump to the file manager replaces
            // opening the specific file.
            if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(filePath)) {
                ElneDorLog.detailLog(TAG, "jumpToHidisk");
                ShareUiUtils.prepareJumpToHidisk();
                DataReport.reportCustomEvent(13);
            } else {
                ElneDorLog.detailLog(TAG, "fileType is " + fileType);
                // fileType 0 only starts a media scan. fileType 1 stores the path on the session
                // and opens JumpToAppInstallActivity, passing the session id as "previewAppInfo".
                // Any other value, including the default -1, goes through openPath.
                if (fileType == 0) {
                    OneStepShareUtils.scanMediaFile(filePath);
                } else if (fileType == 1) {
                    PreviewSessionManager.getInstance(mContext).setAppFilePath(sessionId, filePath);
                    Intent jumpIntent = new Intent(mContext, JumpToAppInstallActivity.class);
                    jumpIntent.putExtra("previewAppInfo", sessionId);
                    jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(jumpIntent);
                } else {
                    openPath(mContext, filePath);
                }
            }
            // Runs after both the fallback branch and the file branches.
            notificationManager.cancelReceiveNotify();
            handleFromWhere(intent);
            return true;
        }
        if ("action.re_share".equals(action)) {
            shareFiles(notificationManager, intent);
            // Here a missing "fromWhere" is reported as 2, while handleFromWhere reads it as 0 and
            // clears nothing.
            DataReport.reportReShare(intent.getIntExtra("fromWhere",
                2));
            return true;
        }
        ElneDorLog.detailLog(TAG, "not handle action");
        return false;
    }

    /**
     * Does something only when both "session_id" and a "notification_id" other than -1 are
     * present. It also stops if PreviewSessionManager has no progress listener registered.
     */
    private void handleNotificationAction(Intent intent, String action, ReceiverNotificationManager notificationManager) {
        String sessionId = IntentUtils.getStringExtra(intent, "session_id");
        int notifyId = IntentUtils.getIntExtra(intent, "notification_id", -1);
        ElneDorLog.debugLog(TAG, "receiverNotificationManager id = ", notifyId, ", sessionId = ", sessionId);
        if (notifyId != -1 && sessionId != null) {
            PreviewSessionManager receiveInfoManager = PreviewSessionManager.getInstance(mContext);
            PreviewSessionManager.ShareProgressListener shareCallback = receiveInfoManager.getProgressListener();
            if (shareCallback == null) {
                ElneDorLog.detailLog(TAG, "mNotificationManager callback is null !");
                return;
            }
            // Accept cancels the system notification by its id only, while reject calls
            // removeNotify with the session id.
            if ("com.hihonor.instantshare.action.accept_receive".equals(action)) {
                DataReport.reportCustomEvent(11);
                shareCallback.onAccept(sessionId);
                notificationManager.getNotificationManager().cancel(notifyId);
            } else if ("com.hihonor.instantshare.action.reject_receive".equals(action)) {
                DataReport.reportCustomEvent(12);
                shareCallback.onReject(sessionId);
                notificationManager.removeNotify(sessionId);
            } else if ("com.hihonor.instantshare.action.cancal_receive".equals(action)) {
                ElneDorLog.detailLog(TAG, "ACTION_CANCAL");
                handleCancelReceive(mContext, intent, shareCallback, sessionId, notifyId);
            } else {
                ElneDorLog.detailLog(TAG, "Invalid action, Don't deal with anything");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        if (intent == null) {
            ElneDorLog.logWarn(TAG, "intent is null,return");
            finish();
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            ElneDorLog.logWarn(TAG, "action is null, return");
            finish();
            return;
        }
        ElneDorLog.detailLog(TAG, "ReceiverNotificationActivity action = ", action);
        // handleAction runs first; only actions it returns false for reach
        // handleNotificationAction.
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(this);
        if (handleAction(action, notificationManager, intent)) {
            finish();
            return;
        }
        handleNotificationAction(intent, action, notificationManager);
        finish();
    }
}
