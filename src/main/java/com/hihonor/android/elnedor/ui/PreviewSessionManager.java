/*
 * Tracks incoming share sessions on the receiving side and decides where their preview, progress
 * and end results are shown. A session is registered by storing its file preview info in a holder
 * keyed by the notification id that ReceiverNotificationManager gives for the session id; the
 * received URIs and an app install path are kept in separate maps keyed by session id. Progress
 * and end calls look the holder and URIs up again, so registration and setUriList must come before
 * them or those calls return early. Each result goes to a registered ReceiveResultCallback, a
 * notification, a rebroadcast, a capsule or an activity, depending on capsule support, keyguard
 * state and the OneTouch target. The callback reference is read and written under sLock in most
 * methods.
 */
package com.hihonor.android.elnedor.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.ShareAdapter;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.hnsync.FileInfo;
import com.hihonor.android.elnedor.ui.hnsync.UiUtil;
import com.hihonor.android.instantshare.R;
import com.hihonor.nearbysdk.DTCP.IDTCPReceiver;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseFilePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.BasePreviewInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.BaseShareInfo;
import com.hihonor.nearbysdk.DTCP.fileinfo.MediaPreviewInfo;
import com.hihonor.nearbysdk.NearbyDevice;

import app.capsule.CapsuleManager;
import app.event.OneTouchRecvFileManager;
import app.event.TalroRelInterfaceProxy;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.OneStepShareUtils;
import app.elnedor.utils.ShareUiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// Singleton that manages the
// preview transfer session state.
public class PreviewSessionManager {
    public static final String TAG = "ReceiveInfoManager";

    /**
     * Created lazily in getInstance, which synchronizes on the class, so only one instance is ever
     * built.
     */
    private static PreviewSessionManager sInstance;

    /**
     * Guards mReceiveResultCallback in its getter and setter and in the progress and end dispatch
     * methods, so the callback cannot change between its null check and its use there.
     */
    private static final Object sLock = new Object();

    private Context mContext;

    // HashMap for session ID to URI Lists
    private HashMap<String, String[]> mUriListMap;

    // sessionID to app file path for app install.
    private HashMap<String, String> mAppFilePathMap;

    private ShareProgressListener mProgressListener;

    private ReceiveResultCallback mReceiveResultCallback;

    private ShareAdapter mEventListener;

    private BaseFilePreviewInfo mFilePreviewInfo;

    /**
     * Keyed by notification id rather than session id; every lookup first maps the session id
     * through getNotifyId.
     */
    private SparseArray<PreviewHolder> mPreviewHolders = new SparseArray<>();

    /**
     * The most recently registered session; getFileSize reads it, and showShareEnd and
     * showCirculationEnd set it back to null.
     */
    private String mSessionId;

    /**
     * Gates the progress dialog that showPreviewProgressChanged opens at progress 0 on the capsule
     * path; notifyAccepted sets it to true.
     */
    private boolean mAllowProgressDialog = true;

    private KeyguardManager mKeyguardManager;

    /**
     * Receives the application context from getInstance, so the stored context does not tie the
     * singleton to an activity.
     */
    private PreviewSessionManager(Context context) {
        mContext = context;
        mUriListMap = new HashMap<>();
        // Capacity 1 fits setAppFilePath, which clears the map before each put and so keeps a
        // single entry.
        mAppFilePathMap = new HashMap<>(1);
        mKeyguardManager = mContext.getSystemService(KeyguardManager.class);
    }

    /**
     * Returns null if the first call passes a null context; once the instance exists, later calls
     * return it whatever context they pass.
     */
    public static synchronized PreviewSessionManager getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new PreviewSessionManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * User decisions on an incoming share; the notify methods forward to it only when a listener
     * is set and do nothing otherwise.
     */
    public interface ShareProgressListener {
        void onCancel(String id);

        void onAccept(String id);

        void onReject(String id);
    }

    /**
     * Per-session entry; lastUpdateTime starts at 0, so the first progress update for a new holder
     * is never throttled.
     */
    private static class PreviewHolder {
        private BaseFilePreviewInfo previewInfo;

        private long lastUpdateTime = 0L;

        PreviewHolder() {
        }
    }

    /**
     * Registers the session and chooses how the preview is offered, checking in this order: circle
     * mode, an iOS sender, a OneTouch receiver, a special-type foreground app or a DTCP version
     * below 400, and finally the full preview activity.
     */
    public void showPreviewReceiveFromShare(String sessionId, BaseShareInfo baseShareInfo,
        IDTCPReceiver senderDtcpRecv, boolean isCircMode) {
        if (baseShareInfo == null) {
            ElneDorLog.logWarn(TAG, "showPreviewReceive,BaseShareInfo is null !");
            return;
        }
        mSessionId = sessionId;
        BasePreviewInfo previewInfo = baseShareInfo.getPreviewInfo();
        // Here mSessionId is already set but no holder is stored, so later progress and end calls
        // for this session find no holder and return.
        if (!(previewInfo instanceof BaseFilePreviewInfo)) {
            // Only file previews are tracked here
            return;
        }
        mFilePreviewInfo = (BaseFilePreviewInfo) previewInfo;
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(mContext);
        int notifyId = notificationManager.getNotifyId(sessionId);
        PreviewHolder previewHolder = new PreviewHolder();
        previewHolder.previewInfo = mFilePreviewInfo;
        ElneDorLog.debugLog(TAG, "showPreviewReceive BaseShareInfo =", baseShareInfo, "|sessionID = ", sessionId);
        mPreviewHolders.put(notifyId, previewHolder);

        int dtcpVersion = mFilePreviewInfo.getPeerDtcpVersion();
        boolean isForeAppGame = ShareUtils.isTopFrontAppSpecialType(mContext);
        boolean isFromIOS = isFromIOSDevice(senderDtcpRecv);
        boolean isOneTouch = TalroRelInterfaceProxy.getInstance().isOneTouchReceiver(senderDtcpRecv);
        ElneDorLog.debugLog(TAG, "peerDtcpVersion =", dtcpVersion,
                "isForeAppGame =", isForeAppGame,
                "isFromIOS =", isFromIOS,
                "isFromOneTouch =", isOneTouch);

        // In circle mode no confirmation is shown; acceptance is left to OneTouch only when
        // sendPreviewInfo reports true, otherwise the session is accepted at once.
        if (isCircMode) {
            // pass circle auth
            boolean isSendPreviewToOneTouch = false;
            if (isOneTouch) {
                isSendPreviewToOneTouch =
                    TalroRelInterfaceProxy.getInstance().sendPreviewInfo(mContext, sessionId,
                        mFilePreviewInfo, false, senderDtcpRecv, true);
            }
            ElneDorLog.logInfo(TAG, "pass truth circle auth, send to one touch: " + isSendPreviewToOneTouch);
            if (!isSendPreviewToOneTouch) {
                notifyAccepted(sessionId);
            }
            // Cancels the id returned by getLastNotifyId, which need not be the notifyId computed
            // for this session above.
            notificationManager.getNotificationManager().cancel(notificationManager.getLastNotifyId());
            return;
        }
        // The IOS will skip the confirm dialog.
        if (isFromIOS) {
            // The session is accepted before OneTouch gets the preview, and OneTouch receives it
            // with the true flag here, while the non-iOS OneTouch branch passes false.
            ElneDorLog.logInfo(TAG, "[IOSTag] showPreviewReceive: skip the confirm dialog for ios.");
            notifyAccepted(sessionId);
            notificationManager.getNotificationManager().cancel(notificationManager.getLastNotifyId());
            // Send the preview info to oneTouch as well
            if (isOneTouch) {
                TalroRelInterfaceProxy.getInstance().sendPreviewInfo(mContext, sessionId,
                    mFilePreviewInfo, true, senderDtcpRecv, isCircMode);
            }
            return;
        }
        // send previewInfo to onetouch
        if (isOneTouch) {
            ElneDorLog.logInfo(TAG, "mIsFormOneTouch");
            TalroRelInterfaceProxy.getInstance().sendPreviewInfo(mContext, sessionId,
                mFilePreviewInfo, false, senderDtcpRecv, isCircMode);
        } else if (isForeAppGame || dtcpVersion < 400) {
            ElneDorLog.logInfo(TAG, "showPreviewReceive: show default");
            notificationManager.showPreviewReceive(sessionId, mFilePreviewInfo, false);
        } else {
            // On a locked screen the notification is posted with the true flag in addition to
            // launching the activity, which still happens.
            if (isKeyguardLocked()) {
                notificationManager.showPreviewReceive(sessionId, mFilePreviewInfo, true);
            }
            ElneDorLog.logInfo(TAG, "showPreviewReceive: show original preview dialog");
            Intent intent = new Intent(mContext, PreviewInfoActivity.class);
            intent.putExtra("previewSessionID", sessionId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    public void showProfilePicture(byte[] bitmap) {
        ElneDorLog.logInfo(TAG, "show profile picture");
        TalroRelInterfaceProxy.getInstance().sendProfilePicture(bitmap);
    }

    /**
     * Registers a holder for the session without showing anything; FileInfo is stored as the
     * session's BaseFilePreviewInfo, and a null argument leaves all state unchanged.
     */
    public void showPreviewReceive(String sessionID, FileInfo mFileInfo) {
        if (mFileInfo == null) {
            ElneDorLog.logWarn(TAG, "showPreviewReceive,BaseShareInfo is null !");
            return;
        }
        mSessionId = sessionID;
        mFilePreviewInfo = mFileInfo;
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(mContext);
        int notifyId = notificationManager.getNotifyId(sessionID);
        PreviewHolder previewHolder = new PreviewHolder();
        previewHolder.previewInfo = mFilePreviewInfo;
        ElneDorLog.debugLog(TAG, "showPreviewReceive previewInfo =", mFileInfo, "|sessionID = ", sessionID);
        mPreviewHolders.put(notifyId, previewHolder);
    }

    /**
     * Drops updates arriving within 500 ms of the last shown one unless progress is 100; e.g. last
     * shown at 1000 ms, an update of 40 at 1300 ms is dropped because 1500 > 1300, one at 1600 ms
     * is shown.
     */
    public void throttleShowPreviewProgress(String sessionID, int progress, boolean isPreviewEndProgress) {
        int notifyId = ReceiverNotificationManager.getInstance(mContext).getNotifyId(sessionID);
        PreviewHolder holder = mPreviewHolders.get(notifyId);
        if (holder == null || holder.previewInfo == null) {
            ElneDorLog.debugLog(TAG, "hold or previewInfo is null");
            return;
        }
        boolean isThrottleShow = holder.lastUpdateTime + 500L
                > System.currentTimeMillis();
        if (isThrottleShow && progress != 100) {
            return;
        }

        // The timestamp lives in the holder, so this method and throttleShowProgress share one 500
        // ms window per session.
        holder.lastUpdateTime = System.currentTimeMillis();
        // isRealFinish is false, so on the non-capsule path the notification is redrawn only when
        // no callback is registered or the screen is locked.
        showPreviewProgressChanged(sessionID, progress, holder.previewInfo, isPreviewEndProgress, false);
    }

    /**
     * Same 500 ms throttle as throttleShowPreviewProgress, but for file progress; an update of 100
     * is never dropped.
     */
    public void throttleShowProgress(String sessionID, int progress) {
        int notifyId = ReceiverNotificationManager.getInstance(mContext).getNotifyId(sessionID);
        PreviewHolder holder = mPreviewHolders.get(notifyId);
        if (holder == null || holder.previewInfo == null) {
            ElneDorLog.debugLog(TAG, "hold or previewInfo is null");
            return;
        }
        boolean isThrottleShow = holder.lastUpdateTime + 500L
                > System.currentTimeMillis();
        if (isThrottleShow && progress != 100) {
            return;
        }

        holder.lastUpdateTime = System.currentTimeMillis();
        showProgressChanged(sessionID, progress, holder.previewInfo, false);
    }

    public void setUriList(String sessionId, String[] uriList) {
        // Null or empty lists are never stored, so showShareEnd and showCirculationEnd treat a
        // missing entry and an empty one alike.
        if (uriList == null || uriList.length == 0) {
            ElneDorLog.logWarn(TAG, "invalid uri");
            return;
        }
        mUriListMap.put(sessionId, uriList);
    }

    public void removeUriList(String sessionId) {
        mUriListMap.remove(sessionId);
    }

    /**
     * Clearing before the put keeps only the latest session's path; a lookup for any earlier
     * session then returns null.
     */
    public void setAppFilePath(String sessionId, String appFilePath) {
        if (mAppFilePathMap == null) {
            mAppFilePathMap = new HashMap<>(1);
        } else {
            mAppFilePathMap.clear();
        }
        mAppFilePathMap.put(sessionId, appFilePath);
    }

    public String getAppFilePath(String sessionId) {
        ElneDorLog.debugLog(TAG, "getAppFilePath sessionId = ", sessionId);
        if (mAppFilePathMap == null || sessionId == null) {
            return null;
        }
        return mAppFilePathMap.get(sessionId);
    }

    public void setEventListener(ShareAdapter adpt) {
        mEventListener = adpt;
    }

    /**
     * Returns null when no holder is stored under the session's notification id, for example when
     * the preview was not a file preview.
     */
    public BaseFilePreviewInfo getPreviewInfo(String sessionId) {
        BaseFilePreviewInfo filePreviewInfo = null;
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(mContext);
        if (notificationManager == null) {
            return null;
        }
        int id = ReceiverNotificationManager.getInstance(mContext).getNotifyId(sessionId);
        PreviewHolder previewHolder = mPreviewHolders.get(id);
        if (previewHolder != null) {
            filePreviewInfo = previewHolder.previewInfo;
        }
        return filePreviewInfo;
    }

    public void setProgressListener(ShareProgressListener listener) {
        this.mProgressListener = listener;
    }

    public ShareProgressListener getProgressListener() {
        return mProgressListener;
    }

    /**
     * Reports the size for mSessionId, the last registered session, and returns 0 when no holder
     * matches it.
     */
    public long getFileSize() {
        PreviewSessionManager receiveInfoManager = PreviewSessionManager.getInstance(mContext);
        if (receiveInfoManager == null) {
            ElneDorLog.debugLog(TAG, "receiveInfoManager is null !");
            return 0;
        }
        BaseFilePreviewInfo baseFilePreviewInfo = receiveInfoManager.getPreviewInfo(mSessionId);
        if (baseFilePreviewInfo == null) {
            ElneDorLog.debugLog(TAG, "baseFilePreviewInfo is null !");
            return 0;
        }
        long fileSize = baseFilePreviewInfo.getFileSize();
        ElneDorLog.debugLog(TAG, "baseFilePreviewInfo is:", fileSize);
        return fileSize;
    }

    public ReceiveResultCallback getReceiveResultCallback() {
        synchronized (sLock) {
            return mReceiveResultCallback;
        }
    }

    public boolean hasProgressListener() {
        return mProgressListener != null;
    }

    /**
     * True only when the sender's share protocol equals "IOS" exactly; a null receiver, a missing
     * device or protocol, and a RemoteException all give false.
     */
    boolean isFromIOSDevice(IDTCPReceiver senderDtcpRecv) {
        if (senderDtcpRecv == null) {
            ElneDorLog.logWarn(TAG, "[IOSTag] isFromIOSDevice: dtcpRecv is null.");
            return false;
        }
        try {
            NearbyDevice device = senderDtcpRecv.getSenderDevice();
            if (device == null || TextUtils.isEmpty(device.getShareProtocol())) {
                ElneDorLog.logWarn(TAG, "[IOSTag] isFromIOSDevice: can not get device info.");
                return false;
            }
            ElneDorLog.logInfo(TAG, "[IOSTag] isFromIOSDevice: ShareProtocol: " + device.getShareProtocol());
            return "IOS".equals(device.getShareProtocol());
        } catch (RemoteException e) {
            ElneDorLog.logError(TAG, "[IOSTag] isFromIOSDevice: catch RemoteException.");
            return false;
        }
    }

    /**
     * Without a KeyguardManager the screen is treated as unlocked, so callers take their unlocked
     * branch.
     */
    public boolean isKeyguardLocked() {
        if (mKeyguardManager == null) {
            return false;
        }
        return mKeyguardManager.isKeyguardLocked();
    }

    public void notifyCancelled(String sessionId) {
        if (hasProgressListener()) {
            mProgressListener.onCancel(sessionId);
        }
    }

    /**
     * The progress dialog flag is set only when a listener exists; without one the accept is
     * dropped entirely.
     */
    public void notifyAccepted(String sessionId) {
        if (hasProgressListener()) {
            mAllowProgressDialog = true;
            mProgressListener.onAccept(sessionId);
        }
    }

    public void notifyDeclined(String sessionId) {
        if (hasProgressListener()) {
            mProgressListener.onReject(sessionId);
        }
    }

    /**
     * Without capsule support, no callback or an end update only redraws the notification and
     * skips the callback; with a callback, a locked screen keeps the notification updated and an
     * unlocked one cancels it, leaving progress to the callback. With capsule support only the
     * callback is told.
     */
    public void showProgressChanged(String sessionID, int progress, BaseFilePreviewInfo previewInfo,
        boolean isPreviewEndProgress) {
        synchronized (sLock) {
            if (!CapsuleManager.isCapsuleSupported()) {
                if (mReceiveResultCallback == null || isPreviewEndProgress) {
                    ReceiverNotificationManager.getInstance(mContext).showProgressChanged(sessionID, previewInfo,
                        progress, isKeyguardLocked());
                    ElneDorLog.debugLog(TAG, "mReceiveResultCallback is null or isPreviewFinish = "
                        + isPreviewEndProgress + ". showProgressChanged");
                    return;
                } else if (isKeyguardLocked()) {
                    ReceiverNotificationManager.getInstance(mContext).showProgressChanged(sessionID, previewInfo,
                        progress, true);
                } else {
                    ReceiverNotificationManager.getInstance(mContext).cancelNotify(sessionID);
                }
            }
            if (mReceiveResultCallback != null) {
                mReceiveResultCallback.onProgress(progress);
            }
        }
    }

    /**
     * showPreviewProgressChanged
     * <p>
     * Shows the progress of receiving the previewInfo.
     */
    public void showPreviewProgressChanged(String sessionId, int progress, BaseFilePreviewInfo previewInfo,
            boolean previewFinish, boolean isRealFinish) {
        synchronized (sLock) {
            // Mirrors showProgressChanged but posts import progress; isRealFinish rather than
            // previewFinish decides the notification-only return.
            if (!CapsuleManager.isCapsuleSupported()) {
                if (mReceiveResultCallback == null || isRealFinish) {
                    ReceiverNotificationManager.getInstance(mContext).showImportProgress(sessionId, previewInfo,
                            progress, isKeyguardLocked(), previewFinish);
                    ElneDorLog.debugLog(TAG, "mReceiveResultCallback is null or isPreviewFinish = " + isRealFinish
                            + ". showProgressChanged");
                    return;
                } else if (isKeyguardLocked()) {
                    ReceiverNotificationManager.getInstance(mContext).showImportProgress(sessionId, previewInfo,
                            progress, true, previewFinish);
                } else {
                    ReceiverNotificationManager.getInstance(mContext).cancelNotify(sessionId);
                }
            } else if (TalroRelInterfaceProxy.getInstance().isCurrentTarget(sessionId)) {
                TalroRelInterfaceProxy.getInstance().dispatchShare(sessionId,
                    106, progress, null);
            } else {
                boolean isForeground = UiUtil.isAppInForeground(mContext);
                if (isForeground && progress == 0 && mAllowProgressDialog) {
                    ElneDorLog.logWarn(TAG, "isForeground show progress dialog");
                    Intent intent = new Intent(mContext, PreviewInfoActivity.class);
                    intent.putExtra("previewSessionID", sessionId);
                    intent.putExtra("previewProgress", progress);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            }
            if (mReceiveResultCallback != null) {
                // previewFinish selects which callback method receives the value: onProgress while
                // receiving, onPreviewProgress once the preview is done.
                if (!previewFinish) {
                    mReceiveResultCallback.onProgress(progress);
                } else {
                    mReceiveResultCallback.onPreviewProgress(progress);
                }
            }
        }
    }

    /**
     * A single URI that has broadcast targets is rebroadcast and its capsule removed instead of
     * posting the end notification; multiple URIs, a single URI without targets, or no URIs all
     * get the end notification.
     */
    private void  showReceiveFiles(String[] uriArr, PreviewHolder holder,
                                  int stopType, int processedFilesCount, int failedFileCount, String sessionID,
                                  String senderDeviceShareProtocol){
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(mContext);
        if (uriArr == null || uriArr.length == 0) {
            notificationManager.showShareEnd(holder.previewInfo, stopType,
                    processedFilesCount, failedFileCount, uriArr, senderDeviceShareProtocol);
        }else {
            int size = uriArr.length;
            List<String> broadcastTargets = new ArrayList<>();
            // Targets are looked up only for a single URI, so a list of several URIs always keeps
            // the empty list and reaches the notification branch.
            if (size == 1) {
                broadcastTargets = ShareUiUtils.getBroadcastTargets(mContext, uriArr[0]);
            }
            if (!broadcastTargets.isEmpty()) {
                // if notepad, share it again
                ShareUiUtils.sendShareBroadcast(mContext, uriArr[0], broadcastTargets);
                CapsuleManager.getInstance().removeCapsuleBySessionId(sessionID);
            }else {
                notificationManager.showShareEnd(holder.previewInfo, stopType,
                        processedFilesCount, failedFileCount, uriArr, senderDeviceShareProtocol);
            }

        }
    }

    /**
     * Order: clear the session, find the holder and URIs (returning early without them), remove
     * the notification, report, then route under sLock. OneTouch-owned files end with capsule
     * removal; with a callback, onFinished runs first; with neither, the notification path is
     * used.
     */
    public void showShareEnd(String sessionID, int stopType, int processedFilesCount, int failedFileCount,
        String senderDeviceShareProtocol) {
        mSessionId = null;
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(mContext);
        int id = notificationManager.getNotifyId(sessionID);
        ElneDorLog.logInfo(TAG, "showShareEnd, sessionId is " + sessionID + ", id is " + id + ", shareProtocol: "
            + senderDeviceShareProtocol);
        PreviewHolder holder = mPreviewHolders.get(id);
        if (holder == null || holder.previewInfo == null) {
            ElneDorLog.debugLog(TAG, "holder or previewInfo is null, return");
            return;
        }

        String[] uriArr = mUriListMap.get(sessionID);
        // Returning here leaves both the notification and the holder in place.
        if (uriArr == null || uriArr.length == 0) {
            ElneDorLog.debugLog(TAG, "uriList is invalid, return");
            return;
        }
        notificationManager.removeNotify(sessionID);
        DataReport.reportRecvKitShare(holder.previewInfo.getSource(), 0, stopType);

        synchronized (sLock) {
            int size = uriArr.length;
            if (TalroRelInterfaceProxy.getInstance().isCurrentTarget(sessionID)) {
                // When OneTouch is the target but these files are not its own, control falls
                // through to the keyguard and file-count handling below without calling
                // onFinished.
                if (OneTouchRecvFileManager.getInstance().isTalroRelFile(mContext, uriArr)) {
                    CapsuleManager.getInstance().removeCapsuleBySessionId(sessionID);
                    if (CapsuleManager.isCapsuleSupported()) {
                        ElneDorLog.logWarn(TAG, "reshowIosCapsuleNotificationIfNeeded when receive end");
                        CapsuleManager.getInstance().reshowIosCapsuleIfNeeded("receive End");
                    }
                    return;
                }
            } else if (mReceiveResultCallback != null) {
                mReceiveResultCallback.onFinished();
            } else {
                if (size == 1) {
                    // Only a single received file is recorded with the notification manager
                    // together with its session.
                    notificationManager.setFilePathAndSessionId(uriArr[0], sessionID);
                }
                showReceiveFiles(uriArr,holder,stopType,processedFilesCount,failedFileCount,sessionID,senderDeviceShareProtocol);
                ElneDorLog.debugLog(TAG, "mReceiveResultCallback is null. showReceiveFiles");
                return;
            }

            // On a locked screen the result is shown through the notification path instead of
            // opening a file or showing a toast.
            if (isKeyguardLocked()){
                showReceiveFiles(uriArr,holder,stopType,processedFilesCount,failedFileCount,sessionID,senderDeviceShareProtocol);
                return;
            }
            else if (size == 1) {
                showSingleFile(uriArr[0], sessionID);
            } else {
                ShareUiUtils.prepareJumpToHidisk();
                // size is passed as both the plural quantity and the format argument; e.g. 3 files
                // selects the plural form for 3 and inserts 3 into the toast text.
                String numberOfFilesStr =
                    mContext.getResources().getQuantityString(R.plurals.file_number, size, size, size);
                String showToastStr = mContext.getResources()
                    .getString(R.string.received_files_success, numberOfFilesStr);
                ShareUiUtils.showToastOnAnyThread(ElneDorApplication.getAppContext(), showToastStr);
            }
            // Reached after a single file is opened or a toast shown; the capsule for this session
            // is removed in either case.
            CapsuleManager.getInstance().removeCapsuleBySessionId(sessionID);
            if (CapsuleManager.isCapsuleSupported()) {
                ElneDorLog.logWarn(TAG, "reshowIosCapsuleNotificationIfNeeded when receive end");
                CapsuleManager.getInstance().reshowIosCapsuleIfNeeded("receive End");
            }
        }
    }

    /**
     * Removes the notification before checking for a holder, then drops the holder after
     * reporting, so any later lookup for this session finds nothing.
     */
    public void showShareFailedEnd(String sessionID, int stopType, int processedFilesCount, int failedFileCount) {
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(mContext);
        int id = notificationManager.getNotifyId(sessionID);
        notificationManager.removeNotify(sessionID);
        ElneDorLog.logInfo(TAG, "showShareFailedEnd, sessionId is " + sessionID + ", id is " + id);

        PreviewHolder holder = mPreviewHolders.get(id);
        if (holder == null || holder.previewInfo == null) {
            ElneDorLog.debugLog(TAG, "holder or previewInfo is null, return");
            return;
        }
        // Passes -1 and the processed count, whereas showShareEnd passes 0 and the stop type.
        DataReport.reportRecvKitShare(holder.previewInfo.getSource(), -1, processedFilesCount);
        mPreviewHolders.remove(id);

        // 接收文件或文件预览失败结束
        boolean isRecFile = false;
        // A failed count of 0 or 1 counts as a file-receive end: only onFinished is called when a
        // callback exists, and no end notification is posted.
        if (failedFileCount == 0 || failedFileCount == 1) {
            isRecFile = true;
        }

        synchronized (sLock) {
            if (isRecFile) {
                if (mReceiveResultCallback != null) {
                    mReceiveResultCallback.onFinished();
                }
                return;
            }

            // No callback means the failure is reported only through the end notification, with no
            // URIs and an empty protocol.
            if (mReceiveResultCallback == null) {
                notificationManager.showShareEnd(holder.previewInfo, stopType,
                        processedFilesCount, failedFileCount, null,"");
                ElneDorLog.debugLog(TAG, "mReceiveResultCallback is null. showShareEnd by Notification");
                return;
            }
            ElneDorLog.logInfo(TAG, "mReceiveResultCallback is not null");

            // A locked screen gets both onFinished and the end notification; unlocked, only
            // onFailed is called with the failed count.
            if (isKeyguardLocked()) {
                mReceiveResultCallback.onFinished();
                ReceiverNotificationManager.getInstance(mContext).showShareEnd(holder.previewInfo,
                    stopType, processedFilesCount, failedFileCount,
                    null,
                    "");
            } else {
                mReceiveResultCallback.onFailed(failedFileCount);
            }
        }
    }

    /**
     * Uses the session's preview info only when it is a MediaPreviewInfo from a peer version of at
     * least 400; otherwise media files are scanned and other files handed to showFiles.
     */
    private void showSingleFile(String uriStr, String sessionId) {
        if (mFilePreviewInfo == null || mFilePreviewInfo.getPeerDtcpVersion() < 400
            || !(mFilePreviewInfo instanceof MediaPreviewInfo)) {
            if (CommTransUtils.isMediaFileType(uriStr)) {
                OneStepShareUtils.scanMediaFile(uriStr);
            } else {
                ElneDorLog.debugLog(TAG,
                    "singleFileShare,mFilePreviewInfo is null,or PeerDtcpVersion donot support,"
                        + "or is not MediaPreviewInfo");
                showFiles(mContext, uriStr);
            }
            return;
        }

        MediaPreviewInfo mediaPreviewInfo = (MediaPreviewInfo) mFilePreviewInfo;
        ElneDorLog.debugLog(TAG, "singleFileShare, apk num:", mediaPreviewInfo.getApkNum(),
            "image num :", mediaPreviewInfo.getImageNum(), "video num :", mediaPreviewInfo.getVideoNum());
        // For an APK, the path is stored under the session id via setAppFilePath and the installer
        // activity is started with that session id as its extra.
        if (mediaPreviewInfo.getApkNum() > 0) {
            setAppFilePath(sessionId, uriStr);
            Intent newIntent = new Intent(mContext, JumpToAppInstallActivity.class);
            newIntent.putExtra("previewAppInfo", sessionId);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(newIntent);
        } else if (mediaPreviewInfo.getImageNum() > 0 || mediaPreviewInfo.getVideoNum() > 0) {
            OneStepShareUtils.scanMediaFile(uriStr);
        } else {
            showFiles(mContext, uriStr);
        }
    }

    /**
     * A path with broadcast targets is rebroadcast to them; without targets the file manager jump
     * is prepared instead.
     */
    private void showFiles(Context context, String path) {
        List<String> broadcastTargets = ShareUiUtils.getBroadcastTargets(context, path);
        if (broadcastTargets.isEmpty()) {
            ShareUiUtils.prepareJumpToHidisk();
        } else {
            ShareUiUtils.sendShareBroadcast(context, path, broadcastTargets);
        }
    }

    /**
     * The notification for the session is removed on every path that follows. Unlike showShareEnd,
     * onFinished does not stop the rest: the end UI is still shown after the callback runs.
     */
    public void showCirculationEnd(String sessionId, int reason, int totalCount, int failedCount) {
        mSessionId = null;
        ReceiverNotificationManager notificationManager = ReceiverNotificationManager.getInstance(mContext);
        int id = notificationManager.getNotifyId(sessionId);
        ElneDorLog.logInfo(TAG, "showCirculationEnd, sessionId is " + sessionId + ", id is " + id);
        PreviewHolder holder = mPreviewHolders.get(id);
        if (holder == null || holder.previewInfo == null) {
            notificationManager.removeNotify(sessionId);
            ElneDorLog.debugLog(TAG, "holder or previewInfo is null, return");
            return;
        }

        String[] uriArr = mUriListMap.get(sessionId);
        if (uriArr == null || uriArr.length == 0) {
            ElneDorLog.debugLog(TAG, "uriList is invalid, return");
            notificationManager.removeNotify(sessionId);
            return;
        }
        notificationManager.removeNotify(sessionId);
        synchronized (sLock) {
            int size = uriArr.length;
            if (mReceiveResultCallback != null) {
                mReceiveResultCallback.onFinished();
            }
            if (size == 1) {
                notificationManager.setFilePathAndSessionId(uriArr[0], sessionId);
            }
            if (uriArr.length == 0) {
                ReceiverNotificationManager.getInstance(mContext).showCirculationEnd(holder.previewInfo,
                    reason, totalCount, failedCount);
                return;
            }

            // As in showReceiveFiles, only a single URI is checked for broadcast targets; any
            // other count shows the circulation end notification.
            List<String> broadcastTargets = new ArrayList<>();
            if (size == 1) {
                broadcastTargets = ShareUiUtils.getBroadcastTargets(mContext, uriArr[0]);
            }
            if (!broadcastTargets.isEmpty()) {
                // Receive notepad file
                ElneDorLog.debugLog(TAG, "[MagicRingTag] showCirculationEnd: receive notepad file.");
                ShareUiUtils.sendShareBroadcast(mContext, uriArr[0], broadcastTargets);
                CapsuleManager.getInstance().removeCapsuleBySessionId(sessionId);
            } else {
                ReceiverNotificationManager.getInstance(mContext).showCirculationEnd(holder.previewInfo,
                    reason, totalCount, failedCount);
                ElneDorLog.debugLog(TAG, "showCirculationEnd: showReceiveFiles");
            }
        }
    }

    /**
     * The local is named isForeground but holds the same special-type top-app check used for
     * isForeAppGame; when it is true, or no callback is set, nothing is shown.
     */
    public void notifyCallbackInBackground() {
        boolean isForeground = ShareUtils.isTopFrontAppSpecialType(mContext);
        synchronized (sLock) {
            if (mReceiveResultCallback == null) {
                ElneDorLog.debugLog(TAG, "Callback is null.");
            } else if (isForeground) {
                ElneDorLog.debugLog(TAG, "Foreground app game.");
            } else {
                mReceiveResultCallback.onShowNotification(mContext);
            }
        }
    }

    /**
     * Passing null clears the callback, which sends later progress and end results back to the
     * notification paths.
     */
    public void setReceiveResultCallback(ReceiveResultCallback cb) {
        synchronized (sLock) {
            mReceiveResultCallback = new WeakReference<>(cb).get();
        }
    }

    /**
     * Receives progress and end results when registered; the dispatch methods above skip it
     * whenever it is null.
     */
    public interface ReceiveResultCallback {
        void onFinished();

        void onShowNotification(Context context);

        void onProgress(int progress);

        void onFailed(int errorCode);

        void onPreviewProgress(int progress);
    }
}
