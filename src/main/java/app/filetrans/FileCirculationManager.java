/*
 * Coordinates file circulation between devices. BusinessCallback.operate stores each
 * control-center command and dispatches it: operation 203 fetches the foreground app's files from
 * a bound collect service, 202 checks both devices and replies a preview, and 201 starts a send.
 * The shared fileInfo is filled by the 203 reply or by sendShareFiles, and the later preview,
 * capsule and send steps read it. Share-sheet sends run through sendShareFiles and
 * startCommonTrans, which track each session in sessionMap so transfer callbacks reach registered
 * listeners. While sharing is busy, sends are queued as FileCirculationTask objects and resumed
 * through onTaskFinished.
 */
package app.filetrans;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.hihonor.android.elnedor.common.FileTypeUtils;
import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.MemoryMonitor;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.instantshare.R;
import com.hihonor.controlcenter_aar.ControlCenterCallBack;
import com.hihonor.controlcenter_aar.DccAarApi;
import com.hihonor.controlcenter_aar.bean.ApplicationInfo;
import com.hihonor.controlcenter_aar.bean.CallBusinessCmd;
import com.hihonor.controlcenter_aar.bean.ConflictionResult;
import com.hihonor.controlcenter_aar.bean.DccResult;
import com.hihonor.controlcenter_aar.bean.ServiceInfo;
import com.hihonor.devicemanager.Device;

import app.capsule.CapsuleManager;
import app.file.FileUtils;
import gesture.IGetFilesCallback;
import gesture.IRequestFilesService;
import app.share.settings.SuperDeviceManager;
import share.task.ShareTask;
import share.task.ShareTaskManager;
import share.task.TaskCallback;
import thumbnail.CapsuleThumbnail;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.DataReport;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ThreadPoolUtil;
import app.elnedor.utils.ThumbNailUtils;
import app.elnedor.utils.VibratorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模块入口类，单例模式
 */
public class FileCirculationManager implements TaskCallback {
    private static final String TAG = "FileCirculationManager";

    // 当前支持的业务ID
    private static final String[] businessIds = {
        "DccFileCirculation"
    };

    /**
     * Static monitor held while the busy result is acted on in sendFileToRemote and
     * startCommonTrans. The busy flag itself is read just before each block.
     */
    private static final Object sendLock = new Object();

    /**
     * Set by initDccApi. Toasts, resource lookups, thumbnails and the service bind all use it, so
     * initDccApi has to run before any other entry point.
     */
    private Context context;

    /**
     * Latest command stored by BusinessCallback.operate. Async callbacks such as commCallback and
     * the transfer callback reply against whatever command is stored when they fire.
     */
    private CallBusinessCmd cmd;

    /**
     * Shared description of the files to send, and its slots hold values other than their names
     * suggest. errorCode holds the file count, deviceId the total size as a decimal string,
     * deviceType 1 for a path list or 2 for an inline bitmap, sourceDevice the MIME type,
     * deviceName the bitmap string, appVersion the encoded thumbnail and pendingPaths the file
     * names.
     */
    private TransferTaskInfo fileInfo;

    /**
     * Foreground package and activity taken from the 203 command. requestCurrentFiles copies both
     * into the bundle sent to the collect service.
     */
    private String pkgName;

    private String activityName;

    private final Object lock = new Object();

    /**
     * Binder proxy set in onServiceConnected and cleared in onServiceDisconnected.
     * requestCurrentFiles is only called from onServiceConnected, so the proxy is set when it
     * runs.
     */
    private IRequestFilesService remoteService = null;

    private ServiceConnection serviceConnection = null;

    private SuperDeviceManager deviceManager;

    private FileTransWrapper fileTransWrapper;

    /**
     * Share-sheet sessions keyed by sessionId, added in startCommonTrans and removed in
     * finishSendTask. Transfer callbacks whose sessionId is absent are not reported to listeners.
     * Sends started by a 201 command never add an entry, so they do not reach listeners, and
     * hasSendingTask reports true while any entry remains.
     */
    private ConcurrentHashMap<String, FileTransferMessage> sessionMap;

    /**
     * A copy-on-write set, so listener callbacks may register or unregister while
     * processSendFeedback or notifyTransProgress iterate it.
     */
    private CopyOnWriteArraySet<TransStateListener> listeners;

    /**
     * Tasks offered to ShareTaskManager while sharing was busy, keyed by sessionId. onTaskFinished
     * removes an entry when its task starts, and resetStatus does nothing while any entry remains.
     */
    private Map<String, FileCirculationTask> taskMap;

    /**
     * Task whose send was started last. cancelSend compares its taskId to choose between
     * cancelling the live transfer and removing a queued task.
     */
    private FileCirculationTask currentTask;

    /**
     * Result of the last bindService call. unbindRequestService only unbinds while it is true, and
     * clears it afterwards.
     */
    private boolean bound = false;

    private boolean initialized = false;

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully constructed object.
     */
    private static volatile FileCirculationManager instance;

    /**
     * Baselines for rate reporting: the byte count and elapsedRealtime at the previous rate
     * sample. Both are reset when a session reports type 11.
     */
    private long lastProgressBytes = 0L;

    private long lastProgressTime = 0L;

    /**
     * Receives the collect service's reply to requestCurrentFiles and fills a fresh fileInfo. It
     * answers the stored command with 21 and the file count, or with 22 on any rejection, and
     * unbinds the service on every exit.
     */
    private IGetFilesCallback commCallback = new IGetFilesCallback.Stub() {
        @Override
        public void onGetFilesFinished(int resultCode, Bundle bundle) {
            // A non-zero resultCode or a missing bundle ends the request. Each failure exit
            // replies 22 and unbinds, so the next 203 command can bind again.
            if (resultCode != 0 || bundle == null) {
                ElneDorLog.logError(TAG, "onGetFilesFinished result error!");
                replyResultToDcc(cmd, null, 22);
                unbindRequestService(context);
                return;
            }
            fileInfo = new TransferTaskInfo();
            fileInfo.setProgress(1);
            int filesType = bundle.getInt("filesType");
            ElneDorLog.logWarn(TAG, "filesType" + filesType);
            // filesType 1 delivers a list of path or URI strings, and filesType 2 delivers one
            // bitmap as a string. For any other value neither branch's fields are set, yet the
            // reply below still goes out with code 21.
            if (1 == filesType) {
                fileInfo.setDeviceType(1);
                ArrayList<String> filePathList = bundle.getStringArrayList("filePathList");
                if (filePathList == null || filePathList.size() == 0) {
                    ElneDorLog.logError(TAG, "filePathList is null,return");
                    replyResultToDcc(cmd, null, 22);
                    unbindRequestService(context);
                    return;
                }
                boolean isExceedLimit = bundle.getBoolean("exceedLimit", false);
                // Exactly 100 paths together with the exceedLimit flag means the list hit the
                // limit. The toast formats the same 100 into its message and the request is
                // refused. 99 paths with the flag set, or 100 paths without it, pass.
                if (100 == filePathList.size() && isExceedLimit) {
                    String msgText = context.getResources()
                            .getString(R.string.exceed_limit, 100);
                    new Handler(Looper.getMainLooper()).post(() -> showToast(msgText));
                    replyResultToDcc(cmd, null, 22);
                    unbindRequestService(context);
                    return;
                }
                fileInfo.setFilePaths(filePathList);
                fileInfo.setErrorCode(filePathList.size());
                long totalSize = 0;
                // Sizes are summed per entry and stored as a decimal string in the deviceId slot;
                // files of 1000, 2000 and 500 bytes give "3500". setCapsuleInfo later parses this
                // string back with Long.parseLong.
                for (String filePathUri : fileInfo.getFilePaths()) {
                    totalSize += FileUtils.getFileSize(Uri.parse(filePathUri), context);
                }
                fileInfo.setDeviceId(String.valueOf(totalSize));
                String mimetype = bundle.getString("mimetype");
                if (mimetype != null) {
                    fileInfo.setSourceDevice(mimetype);
                }
            } else if (2 == filesType) {
                fileInfo.setDeviceType(2);
                String bitmap = bundle.getString("bitmap");
                if (bitmap == null) {
                    ElneDorLog.logError(TAG, "bitmap is null, return");
                    replyResultToDcc(cmd, null, 22);
                    unbindRequestService(context);
                    return;
                }
                // The bitmap string goes into the deviceName slot, and its character length stands
                // in for the size. A 4096-character string reports a size of "4096".
                fileInfo.setDeviceName(bitmap);
                fileInfo.setErrorCode(1);
                fileInfo.setDeviceId(String.valueOf(bitmap.length()));
            }

            // On JSONException msg stays null, and replyResultToDcc then also sends the bare code.
            String msg = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("fileNum", fileInfo.getErrorCode());
                msg = jsonObject.toString();
            } catch (JSONException e) {
                ElneDorLog.logInfo(TAG, "startServiceAndFinish create jsonObject error");
            }

            // The thumbnail and name updates run as two separate pool tasks, and the reply below
            // is sent without waiting for either. A preview requested right away may therefore
            // find no thumbnail yet; buildPreviewInfo covers that case with a default drawable.
            ThreadPoolUtil.getInstance().execute(() -> runUpdateThumbnail());
            ThreadPoolUtil.getInstance().execute(() -> runUpdateFileName());
            replyResultToDcc(cmd, msg, 21);
            unbindRequestService(context);
        }

        private void showToast(String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

        private void runUpdateThumbnail() {
            updateThumbnail();
        }

        private void runUpdateFileName() {
            updateFileName();
        }
    };

    /**
     * Bridges FileTransWrapper events into this manager. Per-session state and progress go to
     * listeners only for sessions in sessionMap. Finished sends or receives advance the share
     * queue and then attempt resetStatus. Result reports drive the conflict toasts and DCC
     * statistics.
     */
    private FileTransWrapper.TransferCallback fileTransCallback = new FileTransWrapper.TransferCallback() {

        @Override
        public void reportState(int type, int result, String sessionId) {
            // Sessions not registered in sessionMap are dropped, which filters out events from
            // sends started by a 201 command.
            if (TextUtils.isEmpty(sessionId) || !sessionMap.containsKey(sessionId)) {
                return;
            }
            ElneDorLog.logInfo(TAG, "[MagicRingTag] onCommTransSendStatus: sendStatus: " + type + ", resultCode: " + result);
            processSendFeedback(sessionId, type, result);
        }

        @Override
        public boolean shouldResetStatus() {
            // Lets the wrapper reset only when no shared task is queued.
            return ShareTaskManager.getInstance().isTaskQueueEmpty();
        }

        @Override
        public void onReceiveTaskFinished(int errCode, String sessionId) {
            ElneDorLog.logInfo(TAG, "onReceiveStatus " + errCode);
            // The next queued task is dispatched before resetStatus, which returns early while
            // taskMap still holds queued circulation tasks.
            ShareTaskManager.getInstance().dispatchNextTask();
            resetStatus();
        }

        @Override
        public void onSendTaskFinished(int errCode, String sessionId) {
            ElneDorLog.logInfo(TAG, "onSendStatus: " + errCode);
            ShareTaskManager.getInstance().dispatchNextTask();
            String msg = null;
            try {
                JSONObject jsonObject = new JSONObject();
                // The finish code is sent to DCC under the key progress, with code 21.
                jsonObject.put("progress", errCode);
                msg = jsonObject.toString();
            } catch (JSONException e) {
                ElneDorLog.logInfo(TAG, "getPreviewInfo create jsonObject error");
            }
            FileCirculationManager.this.replyResultToDcc(FileCirculationManager.this.cmd, msg, 21);
            resetStatus();
        }

        @Override
        public void reportTransferTime(String sessionId, long costTime, int fileCount) {
            DataReport.reportFileCirculPerformance(sessionId, costTime, fileCount);
        }

        @Override
        public void onProgress(long resultTime, long duration, String sessionId) {
            if (TextUtils.isEmpty(sessionId) || !sessionMap.containsKey(sessionId)) {
                return;
            }
            onTransProgress(sessionId, resultTime, duration);
        }

        @Override
        public void reportTransferResult(int result, int stage, int netType, int errCode, String sessionId, int businessType) {
            ElneDorLog.logInfo(TAG, "reportFileTransResult: businessType: " + businessType + ", stage: " + stage
                    + ", result: " + result + ", errCode: " + errCode);
            // Stages 1 and 2 with code 401025 show the local hotspot toast. The toast is posted to
            // the main looper because Toast needs a looper thread.
            if ((stage == 1 || stage == 2) && errCode == 401025) {
                ElneDorLog.detailLog(TAG, "reportFileTransResult: show source hotspot conflict toast");
                new Handler(Looper.getMainLooper()).post(() -> showCloseApTips());
            }
            // At stage 2, any code except 401013 triggers a running-service check. That check may
            // show a conflict toast naming the local or the remote device.
            if ((2 == stage) && cmd != null && 401013 != errCode) {
                checkRunningServices(cmd.getRemoteDeviceId(), cmd.getLocalDeviceId());
            }
            // This block runs for sessions missing from sessionMap, such as sends started by a 201
            // command, unless businessType is 1. Code 401013 shows the peer hotspot toast, and the
            // result is reported under the stored command's timestamp.
            if (businessType != 1 && (TextUtils.isEmpty(sessionId) || !sessionMap.containsKey(sessionId))) {
                if ((stage == 1 || stage == 2) && errCode == 401013) {
                    ElneDorLog.detailLog(TAG, "reportFileTransResult: show hotspot conflict toast");
                    new Handler(Looper.getMainLooper()).post(() -> showClosePeerApTips());
                }
                if (cmd == null) {
                    ElneDorLog.logWarn(TAG, "mCmd is null.");
                    return;
                }
                DataReport.reportFileCirculResult(cmd.getTimestamp(), result, stage, netType, errCode);
            }
        }

        private void showCloseApTips() {
            Toast.makeText(context, R.string.close_ap_tips, Toast.LENGTH_LONG).show();
        }

        private void showClosePeerApTips() {
            Toast.makeText(context, R.string.close_peer_ap_tips, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Private, so getInstance is the only way to create the manager. taskMap is wrapped as
     * synchronized because queueing runs on pool threads.
     */
    private FileCirculationManager() {
        this.remoteService = null;
        this.bound = false;
        this.serviceConnection = null;
        this.initialized = false;
        this.taskMap = Collections.synchronizedMap(new HashMap<String, FileCirculationTask>());
        this.sessionMap = new ConcurrentHashMap<>();
        this.listeners = new CopyOnWriteArraySet();
        this.lastProgressBytes = 0L;
        this.lastProgressTime = 0L;
    }

    /**
     * Double-checked locking. The first check avoids locking once the instance exists, and the
     * second check inside the class lock stops two racing callers from both constructing one.
     */
    public static FileCirculationManager getInstance() {
        if (instance == null) {
            synchronized (FileCirculationManager.class) {
                if (instance == null) {
                    instance = new FileCirculationManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化dcc
     * @param context 上下文
     */
    public void initDccApi(Context context) {
        // The context is stored before registering because callbacks delivered through
        // BusinessCallback use it. The init result is only logged.
        this.context = context;
        ElneDorLog.logInfo(TAG, "initDccApi result: " + DccAarApi.init(context, businessIds, new BusinessCallback()));
    }

    /**
     * 注销dcc
     * @param context 上下文
     */
    public void deInitDccApi(Context context) {
        ElneDorLog.logInfo(TAG, "deInitDccApi, deinitResult: " + DccAarApi.unInit(context));
    }

    /**
     * 初始化传输模块
     */
    public void initFileTransWrapper() {
        ElneDorLog.logWarn(TAG, "init file trans wrapper");
        // Repeated calls keep the existing wrapper; only deInitFileTransWrapper clears the flag,
        // so that a later call builds a new one. Both send paths call this before a direct send,
        // so the wrapper is created on first use if nothing initialised it earlier.
        if (this.initialized) {
            ElneDorLog.logWarn(TAG, "already init,return");
            return;
        } else {
            this.fileTransWrapper = new FileTransWrapper(context, fileTransCallback);
            this.fileTransWrapper.init(
                    context,
                    "com.hihonor.android.instantshare.filecirculation.Control",
                    "com.hihonor.android.instantshare.filecirculation.File");
            // Captured here because checkDeviceAndStart rejects commands with 22 while
            // deviceManager is still null.
            this.deviceManager = SuperDeviceManager.getInstance();
            this.initialized = true;
        }
    }

    /**
     * 反初始化传输模块
     */
    public void deInitFileTransWrapper() {
        ElneDorLog.logInfo(TAG, "deInit file trans wrapper");
        // Requires an earlier initFileTransWrapper. The wrapper reference is kept after deInit;
        // only the flag is cleared.
        this.fileTransWrapper.deInit();
        this.initialized = false;
    }

    /**
     * 查询传输模块状态
     * @return boolean 传输模块未初始化时返回false
     */
    public boolean isFileTransferring() {
        FileTransWrapper wrapper = this.fileTransWrapper;
        if (wrapper != null) {
            return wrapper.isTransferring();
        }
        return false;
    }

    /**
     * 获取前台应用的名称和包名
     * @return boolean 获取结果
     */
    public boolean handleGetLocalFile() {
        // Reads the command stored by operate, so cmd must already be set. Returning true only
        // means that binding started. The file list arrives later in commCallback, which sends the
        // actual 21 or 22 reply.
        ApplicationInfo applicationInfo = this.cmd.getApplicationInfo();
        this.pkgName = applicationInfo.getPackageName();
        this.activityName = applicationInfo.getActivityName();
        // Two activities of this one package are rejected up front with 22, without binding the
        // service. Other activities of the same package proceed.
        if ("com.tencent.mm".equals(pkgName)) {
            if ("com.tencent.mm.ui.LauncherUI".equals(activityName)
                    || "com.tencent.mm.pluginsdk.ui.tools.MiniQBReaderUI".equals(activityName)) {
                ElneDorLog.logError(TAG, "getLocalFile weixin not support");
                replyResultToDcc(this.cmd, null, 22);
                return false;
            }
        }
        bindRequestService(context);
        deviceManager = SuperDeviceManager.getInstance();
        return true;
    }

    /**
     * 复位传输模块状态
     */
    public void resetStatus() {
        // Queued circulation tasks keep the busy marks in place. Only when taskMap is empty are
        // currentTask and the busy marks cleared.
        if (this.taskMap != null && !this.taskMap.isEmpty()) {
            return;
        }
        ElneDorLog.logInfo(TAG, "resetFileCirculationStatus");
        currentTask = null;
        ShareLifeManager.getInstance().resetMagicRingSharing();
        MemoryMonitor.getInstance().markMagicRingIdle();
    }

    /**
     * 取消向指定设备的发送
     * @param nearByDeviceEx nearByDeviceEx
     */
    public void onMagicRingSendCancel(NearByDeviceEx nearByDeviceEx) {
        if (nearByDeviceEx == null) {
            return;
        }
        // Scans the sessions for one whose stored udid equals the device address. If several
        // match, the last one seen in iteration wins. Entries with an empty address or udid never
        // match.
        String sessionId = "";
        for (String tempId : this.sessionMap.keySet()) {
            FileTransferMessage messageBean = this.sessionMap.get(tempId);
            if (messageBean == null) {
                continue;
            }
            if (TextUtils.isEmpty(nearByDeviceEx.getAddress()) || TextUtils.isEmpty(messageBean.getUdid())) {
                continue;
            }
            if (nearByDeviceEx.getAddress().equals(messageBean.getUdid())) {
                sessionId = tempId;
            }
        }

        if (TextUtils.isEmpty(sessionId)) {
            ElneDorLog.detailLog(TAG, "[MagicRingTag] onMagicRingSendCancel: "
                + CommTransUtils.maskName(nearByDeviceEx.getDeviceName()) + ", can not get sessionId.");
            return;
        }
        // A copy of the device is built with the found sessionId as the third constructor
        // argument. cancelSend then reports type 6, which ends the tracked session.
        NearByDeviceEx tmp = new NearByDeviceEx(nearByDeviceEx.getDeviceName(), nearByDeviceEx.getDeviceType(),
            sessionId, nearByDeviceEx.getDeviceId());
        ElneDorLog.logInfo(TAG, "[MagicRingTag] onMagicRingSendCancel: "
            + CommTransUtils.maskName(nearByDeviceEx.getDeviceName()) + ", sessionId: "
            + CommTransUtils.maskNodeId(sessionId));
        this.fileTransWrapper.cancelSendToDevice(tmp);
        cancelSend(sessionId);
    }

    /**
     * 执行排队的文件流转任务
     * @param shareTask shareTask
     */
    @Override
    public void onTaskFinished(ShareTask shareTask) {
        ElneDorLog.logInfo(TAG, "executeTask");
        // Other ShareTask kinds are ignored. A circulation task becomes currentTask, leaves
        // taskMap and starts its send with the session, device ids and fileInfo captured when it
        // was queued, not with the current fileInfo field.
        if (!(shareTask instanceof FileCirculationTask)) {
            ElneDorLog.logInfo(TAG, "executeTask, not FileCirculationTask");
            return;
        }
        currentTask = (FileCirculationTask)shareTask;
        if (currentTask == null || this.taskMap == null) {
            ElneDorLog.logInfo(TAG, "executeTask mTask or taskMap is null ");
            return;
        }
        if (this.taskMap.containsKey(currentTask.getTaskId())) {
            this.taskMap.remove(currentTask.getTaskId());
        }
        this.fileTransWrapper.sendFile(currentTask.getSessionId(), currentTask.getLocalDeviceId(),
                currentTask.getRemoteDeviceId(), currentTask.getFileInfo());
    }

    /**
     * 注册监听接口
     * @param listener listener
     */
    public void registerTransListener(TransStateListener listener) {
        // Null is ignored. Because a set keeps one entry per listener, registering the same
        // listener twice still delivers each event once.
        if (listener == null) {
            ElneDorLog.logWarn(TAG, "registerCommTransStateListener: param is null.");
            return;
        }
        this.listeners.add(listener);
        ElneDorLog.logInfo(TAG, "registerCommTransStateListener: listener num = " + this.listeners.size());
    }

    /**
     * 批量相册投送
     * @param context 上下文
     * @param nearByDeviceEx nearByDeviceEx
     * @param sendAlbum sendAlbum
     * @param sendBean sendBean
     */
    public void sendAlbumsFromShare(Context context, NearByDeviceEx nearByDeviceEx,
                                    ConcurrentHashMap<String, ArrayList<Uri>> sendAlbum, SendBean sendBean) {
        if (context == null || nearByDeviceEx == null || TextUtils.isEmpty(nearByDeviceEx.getDeviceId())
                || sendAlbum == null || sendAlbum.isEmpty()) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendAlbumsFromShare: param is null.");
            return;
        }
        long getPathStartTime = System.currentTimeMillis();
        ArrayList<String> filePathList;
        ConcurrentHashMap<String, ArrayList<String>> sendAlbumPath = new ConcurrentHashMap();
        ArrayList<String> totalPathList = new ArrayList();
        ArrayList<Uri> totalUriList = new ArrayList();
        // Each album's media URIs are converted to paths. An album that yields no path is left out
        // of sendAlbumPath and out of both combined lists.
        for (String key : sendAlbum.keySet()) {
            ArrayList<Uri> uriList = sendAlbum.get(key);
            if (uriList != null && !uriList.isEmpty()) {
                filePathList = CommTransUtils.getPathByMediaUri(context, uriList);
                if (filePathList.isEmpty()) {
                    ElneDorLog.logWarn(TAG, "[MagicRingTag] sendAlbumsFromShare: filePathList is empty.");
                    continue;
                }
                sendAlbumPath.put(key, filePathList);
                totalPathList.addAll(filePathList);
                totalUriList.addAll(uriList);
            } else {
                ElneDorLog.logWarn(TAG, "[MagicRingTag] sendAlbumsFromShare: uriList is empty.");
            }
        }
        ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendAlbumsFromShare: getPath speedTime: "
                + (System.currentTimeMillis() - getPathStartTime));
        if (sendAlbumPath.isEmpty()) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendAlbumsFromShare: filePathList is empty.");
            return;
        }
        // The count and size come from sendBean rather than from the collected lists, so they keep
        // the caller's values even when some albums were skipped. Summary type 8 and the album map
        // mark this as an album send.
        TransferFilesInfo filesInfo = new TransferFilesInfo();
        filesInfo.setFileNum((int) sendBean.getTotalNum());
        filesInfo.setTotalSize(sendBean.getTotalSize());
        filesInfo.setSummaryType(8);
        filesInfo.setUris(totalUriList);
        sendShareFiles(nearByDeviceEx, filesInfo, false, totalPathList, true, sendAlbumPath);
    }

    /**
     * 多文件投送
     * @param context 上下文
     * @param nearByDeviceEx nearByDeviceEx
     * @param uriList uriList
     * @param isFromGallery isFromGallery
     */
    public void sendFilesFromShare(Context context, NearByDeviceEx nearByDeviceEx,
                                   ArrayList<Uri> uriList, boolean isFromGallery) {
        if (context == null || nearByDeviceEx == null || TextUtils.isEmpty(nearByDeviceEx.getDeviceId())
                || uriList == null || uriList.isEmpty()) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendFilesFromShare: param is null.");
            return;
        }
        long getPathStartTime = System.currentTimeMillis();
        ArrayList<String> filePathList = new ArrayList();
        // Gallery sends resolve all URIs in one media lookup. Other sends resolve each URI and
        // drop those that give an empty path, so filePathList can end up shorter than uriList.
        if (!isFromGallery) {
            for (Uri uri : uriList) {
                String filePath = CommTransUtils.getFilePathByUri(context, uri);
                if (TextUtils.isEmpty(filePath)) {
                    continue;
                }
                filePathList.add(filePath);
            }
        } else {
            filePathList = CommTransUtils.getPathByMediaUri(context, uriList);
        }
        ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendFilesFromShare: getPath speedTime: "
                + (System.currentTimeMillis() - getPathStartTime) + ", isFromGallery: " + isFromGallery);
        // A lone .apk whose URI path starts with /share/ is replaced by the path of a renamed
        // copy. A single URI with path /share/app.apk triggers this; two files, or a different
        // prefix, do not.
        if (uriList.size() == 1 && filePathList.size() == 1 && filePathList.get(0).endsWith(".apk")) {
            String path = uriList.get(0).getPath();
            if (!TextUtils.isEmpty(path) && path.startsWith("/share/")) {
                String mPath = CommTransUtils.renameApkFile(context, filePathList.get(0));
                filePathList.clear();
                filePathList.add(mPath);
            }
        }
        if (filePathList.isEmpty()) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendFilesFromShare: filePathList is empty.");
            return;
        }
        // fromFilePaths yields the summary used for the file count and size. An empty Optional
        // aborts the send with only a log.
        Optional<TransferFilesInfo> filesInfoOpt = TransferFilesInfo.fromFilePaths(filePathList);
        if (!filesInfoOpt.isPresent()) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendFilesFromShare: getFilesInfo failed.");
            return;
        }
        filesInfoOpt.get().setUris(uriList);
        sendShareFiles(nearByDeviceEx, filesInfoOpt.get(), false, filePathList, false, null);
    }

    /**
     * 单文件投送
     * @param context 上下文
     * @param nearByDeviceEx nearByDeviceEx
     * @param filePath filePath
     */
    public void sendSingleFileFromShare(Context context, NearByDeviceEx nearByDeviceEx, String filePath) {
        if (context == null || nearByDeviceEx == null || TextUtils.isEmpty(nearByDeviceEx.getDeviceId())
                || TextUtils.isEmpty(filePath)) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendSingleFileFromShare: param is null.");
            return;
        }
        ArrayList<String> filePathList = new ArrayList();
        filePathList.add(filePath);
        Optional<TransferFilesInfo> filesInfoOpt = TransferFilesInfo.fromFilePaths(filePathList);
        if (!filesInfoOpt.isPresent()) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendSingleFileFromShare: getFilesInfo failed.");
            return;
        }
        // Passes isSingleGraphText true, so updateShareThumbnail uses the text icon instead of
        // reading a URI. No URIs are set on filesInfo here.
        sendShareFiles(nearByDeviceEx, filesInfoOpt.get(), true, filePathList, false, null);
    }

    /**
     * 对端版本过低提示
     * @param nearByDeviceEx nearByDeviceEx
     */
    public void sendLowVersionTip(NearByDeviceEx nearByDeviceEx) {
        FileTransferMessage messageBean = new FileTransferMessage();
        messageBean.setMsgType("SEND_SHARE_FILE");
        messageBean.setUdid(nearByDeviceEx.getDeviceId());
        messageBean.setDeviceName(nearByDeviceEx.getDeviceName());
        messageBean.setDeviceType(nearByDeviceEx.getDeviceType());
        // Listeners get status type 5 with value 1002 directly, not through processSendFeedback,
        // so no session is added or removed.
        for (TransStateListener listener : this.listeners) {
            listener.onSendStatus(messageBean, 5, 1002);
        }
        // The format argument 500 is inserted into the message text, and the toast is posted to
        // the main looper.
        String msgText = context.getResources().getString(R.string.text_low_version, 500);
        new Handler(Looper.getMainLooper()).post(() -> showLowVersionToast(msgText));
    }

    /**
     * 取消发送
     * @param taskId taskId
     */
    public void cancelSend(String taskId) {
        ElneDorLog.logInfo(TAG, "cancel send file " + DataMasker.maskMiddle(taskId));
        // Three cases. The current task is cancelled on the wrapper. With no current task and the
        // id not queued, the id is taken as a receive and also cancelled on the wrapper. A queued
        // id is removed from ShareTaskManager instead. Type 6 is then reported, which ends the
        // session through finishSendTask if it is tracked.
        if (currentTask != null && currentTask.getTaskId().equals(taskId)) {
            ElneDorLog.logInfo(TAG, "cancel current sending task: " + CommTransUtils.maskNodeId(taskId));
            fileTransWrapper.cancelTransport(taskId);
        } else if (currentTask == null && !taskMap.containsKey(taskId)) {
            ElneDorLog.logInfo(TAG, "cancel current receiving task: " + CommTransUtils.maskNodeId(taskId));
            fileTransWrapper.cancelTransport(taskId);
        } else if (taskMap != null && taskMap.containsKey(taskId)) {
            ShareTaskManager.getInstance().removeShareTask(taskMap.get(taskId));
        }
        processSendFeedback(taskId, 6, 0);
    }

    /**
     * 是否有正在发送的任务
     * @return boolean
     */
    public boolean hasSendingTask() {
        // True while any share-sheet session is tracked. Sends started by 201 commands are not
        // counted.
        return !this.sessionMap.isEmpty();
    }

    /**
     * 取消监听
     * @param listener listener
     */
    public void unregisterTransListener(TransStateListener listener) {
        if (listener == null) {
            ElneDorLog.logWarn(TAG, "unregisterCommTransStateListener: param is null.");
            return;
        }
        this.listeners.remove(listener);
        ElneDorLog.logInfo(TAG, "unregisterCommTransStateListener: listener num = " + this.listeners.size());
    }


    /**
     * 文件路径与文件名更新
     */
    public void updateFileName() {
        if (this.fileInfo == null) {
            ElneDorLog.logError(TAG, "updateFileName mFileInfo is null,return");
            return;
        }
        ArrayList<String> temp = this.fileInfo.getFilePaths();
        ElneDorLog.logInfo(TAG, "updateFileName start: dataSource: " + this.fileInfo.getVersion()
                + ", filePath Num:" + (temp != null ? temp.size() : 0));
        if (temp != null) {
            ArrayList<String> filePaths = new ArrayList<>();
            for (String uri : temp) {
                if (uri.startsWith(MediaStore.AUTHORITY_URI.toString())) {
                    String path = FileUtils.getFilePathForMedia(this.context, uri);
                    filePaths.add(path);
                } else {
                    filePaths.add(uri);
                }
            }
            this.fileInfo.setFilePaths(filePaths);
        }
        ArrayList<String> temp2 = new ArrayList<>();
        // pendingPaths receives one file name per path, in the same order. setCapsuleInfo shows a
        // name only when exactly one is present.
        if (this.fileInfo.getFilePaths() != null && !this.fileInfo.getFilePaths().isEmpty()) {
            for (String path : this.fileInfo.getFilePaths()) {
                String fileName = FileUtils.getFileNameByPath(path);
                temp2.add(fileName);
            }
        }
        this.fileInfo.setPendingPaths(temp2);
        ElneDorLog.logInfo(TAG, "updateFileName end");
    }

    /**
     * 缩略图更新
     */
    public void updateThumbnail() {
        if (this.fileInfo == null) {
            ElneDorLog.logError(TAG, "updateThumbnail mFileInfo is null,return");
            return;
        }
        if (this.context == null) {
            ElneDorLog.logError(TAG, "updateThumbnail mContext is null,return");
            return;
        }
        ElneDorLog.logInfo(TAG, "updateThumbnail start");
        ArrayList<String> temp = this.fileInfo.getFilePaths();
        // Path-list transfers use only the first entry. With a MIME type, media URIs are used as
        // they are, and plain paths are looked up as video or image URIs. Video and image
        // thumbnails are JPEG-encoded; anything else falls back to the icon for the path, encoded
        // as PNG.
        if (1 == this.fileInfo.getDeviceType()) {
            String path = temp.get(0);
            String mimetype = this.fileInfo.getSourceDevice();
            Bitmap bitmap;
            Bitmap.CompressFormat rule;
            if (mimetype != null) {
                Uri uri = null;
                if (path.startsWith(MediaStore.AUTHORITY_URI.toString())) {
                    uri = Uri.parse(path);
                } else if (mimetype.contains("video")) {
                    uri = FileUtils.getMediaVideoUriByFilePath(context, path);
                } else if (mimetype.contains("image")) {
                    uri = FileUtils.getMediaImageUriByFilePath(context, path);
                }
                if (mimetype.contains("video")) {
                    bitmap = ThumbNailUtils.getVideoThumb(context, uri);
                    rule = Bitmap.CompressFormat.JPEG;
                } else if (mimetype.contains("image")) {
                    bitmap = ThumbNailUtils.getBitmapByUri(context, uri);
                    rule = Bitmap.CompressFormat.JPEG;
                } else {
                    int fileIconId = ThumbNailUtils.getFileIconResId(path);
                    bitmap = ThumbNailUtils.drawableToBitmap(context.getDrawable(fileIconId));
                    rule = Bitmap.CompressFormat.PNG;
                }
            } else {
                int fileIconId = ThumbNailUtils.getFileIconResId(path);
                bitmap = ThumbNailUtils.drawableToBitmap(context.getDrawable(fileIconId));
                rule = Bitmap.CompressFormat.PNG;
            }
            this.fileInfo.setAppVersion(ThumbNailUtils.bitmapToString(bitmap, rule));
        } else if (2 == this.fileInfo.getDeviceType()) {
            // Inline-bitmap transfers reuse the bitmap string itself as the thumbnail.
            this.fileInfo.setAppVersion(this.fileInfo.getDeviceName());
        } else {
            ElneDorLog.logInfo(TAG, "updateThumbnail error");
        }
        ElneDorLog.logInfo(TAG, "updateThumbnail end");
    }

    private void bindRequestService(Context context) {
        if (context == null) {
            ElneDorLog.logWarn(TAG, "bind RequestCurrentFilesService, context is null");
            return;
        }
        // An earlier binding is released first. Unbinding also nulls serviceConnection, so a fresh
        // connection object is created below.
        if (bound) {
            ElneDorLog.logWarn(TAG, "Service is bounded, first unbind service");
            unbindRequestService(this.context);
        }
        Intent serviceIntent = new Intent();
        ComponentName serviceName = new ComponentName("com.hihonor.collectcenter",
                "com.hihonor.collectcenter.gesturecollect.RequestCurrentFilesService");
        serviceIntent.setComponent(serviceName);
        if (serviceConnection == null) {
            // onServiceConnected triggers the file request. onServiceDisconnected only drops the
            // proxy and leaves bound unchanged.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ElneDorLog.logInfo(TAG, "onServiceConnected");
                    remoteService = IRequestFilesService.Stub.asInterface(service);
                    requestCurrentFiles();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    ElneDorLog.logInfo(TAG, "onServiceDisconnected");
                    remoteService = null;
                }
            };
        }
        // The file request is sent from onServiceConnected, and the result arrives in
        // commCallback.
        bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * 取消绑定文件获取服务
     * @param context 上下文
     */
    private void unbindRequestService(Context context) {
        if (context == null || serviceConnection == null) {
            ElneDorLog.logWarn(TAG, "unbindRequestCurrentFilesService, context is null");
            return;
        }
        if (bound) {
            ElneDorLog.logInfo(TAG, "unbind RequestCurrentFilesService");
            try {
                // serviceConnection is nulled only after a successful unbind. After a
                // SecurityException the old connection is kept but bound is still cleared, so the
                // next bind reuses that connection.
                context.unbindService(serviceConnection);
                serviceConnection = null;
            } catch (SecurityException e) {
                ElneDorLog.logWarn(TAG, "unbind RequestCurrentFilesService security exception");
            }
            bound = false;
        } else {
            ElneDorLog.logWarn(TAG, "Service not bound, cannot unbind");
        }
    }

    // 调用手势获取当前文件对象
    private void requestCurrentFiles() {
        // The bundle carries the package and activity from the 203 command plus a fixed fileScope
        // of 96. Any exception from the call replies 22 and unbinds, matching the failure exits of
        // commCallback; this includes runtime ones such as BadParcelableException.
        Bundle bundle = new Bundle();
        bundle.putString("pkgName", this.pkgName);
        bundle.putString("activityName", this.activityName);
        bundle.putInt("fileScope", 96);
        try {
            this.remoteService.getCurrentFiles(bundle, this.commCallback);
        } catch (RemoteException e) {
            ElneDorLog.logInfo(TAG, "RemoteException");
            replyResultToDcc(cmd, null, 22);
            unbindRequestService(context);
        } catch (BadParcelableException e) {
            ElneDorLog.logInfo(TAG, "BadParcelableException");
            replyResultToDcc(cmd, null, 22);
            unbindRequestService(context);
        } catch (Exception e) {
            ElneDorLog.logInfo(TAG, "Exception");
            replyResultToDcc(cmd, null, 22);
            unbindRequestService(context);
        }
    }

    private void processSendFeedback(String sessionId, int type, int result) {
        FileTransferMessage messageBean = this.sessionMap.get(sessionId);
        if (messageBean == null) {
            return;
        }
        ElneDorLog.logInfo(TAG, "[MagicRingTag] processMagicRingSendFeedback: sendStatus: " + type
                + ", resultCode: " + result + ", sessionId: " + CommTransUtils.maskNodeId(sessionId));
        // Listeners see every status first, including types that no case below handles.
        for (TransStateListener listener : this.listeners) {
            listener.onSendStatus(messageBean, type, result);
        }
        switch (type) {
            case 0:
                VibratorUtil.vibrateSuccessLight(context);
                ElneDorLog.logInfo(TAG, "[MagicRingTag] processMagicRingSendFeedback: SEND_FILE_START.");
                break;
            // Type 11 stamps the start time used for costTime and resets the progress baselines,
            // so the first rate sample measures from here. The put stores the same object again.
            case 11: {
                // 记录传输开始时间并重置进度统计
                messageBean.setTaskStartTime(System.currentTimeMillis());
                this.sessionMap.put(sessionId, messageBean);
                lastProgressBytes = 0L;
                lastProgressTime = SystemClock.elapsedRealtime();
                ShareLifeManager.getInstance().setMagicRingSharing();
                MemoryMonitor.getInstance().markMagicRingBusy();
                break;
            }
            // These types end the session. Other types, such as 0, leave it tracked.
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 12:
                finishSendTask(messageBean, sessionId, type, result);
                break;
            default:
                break;
        }
    }

    private void onTransProgress(String sessionId, long resultTime, long duration) {
        FileTransferMessage messageBean = this.sessionMap.get(sessionId);
        if (messageBean == null) {
            return;
        }
        // Samples not above the last recorded byte count are dropped; a repeat of 5000 after 5000
        // is dropped. The rest is posted to the main looper, where notifyTransProgress reads and
        // updates the baselines.
        if (resultTime <= lastProgressBytes) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> notifyTransProgress(resultTime, duration, messageBean));
    }

    private void notifyTransProgress(long resultTime, long duration, FileTransferMessage messageBean) {
        long now = SystemClock.elapsedRealtime();
        long bytesDiff = resultTime - lastProgressBytes;
        long durationMs = now - lastProgressTime;
        // Percent is resultTime*100/duration, so 50000 of 200000 gives 25. The rate is the byte
        // difference per second since the last sample: 30000 more in 500 ms gives 60000. No rate
        // is sent at 100 percent. Baselines move only when time has passed, so two samples in the
        // same millisecond add up into the next rate.
        int progress = (int) (resultTime * 100 / duration);
        for (TransStateListener listener : listeners) {
            listener.onProgress(messageBean, 8, progress);
        }
        if (durationMs > 0) {
            for (TransStateListener listener : listeners) {
                if (progress != 100) {
                    listener.onProgress(messageBean, 9, (int)(bytesDiff * 1000 / durationMs));
                }
            }
            lastProgressBytes = resultTime;
            lastProgressTime = now;
        }
    }

    private void finishSendTask(FileTransferMessage messageBean, String sessionId, int type, int result) {
        // Type 1 gives the success vibration and type 5 the failure one. Other ending types end
        // without vibration.
        if (1 == type) {
            VibratorUtil.vibrateSuccessMedium(context);
        } else if (5 == type) {
            VibratorUtil.vibrateFail(context);
        }
        this.sessionMap.remove(sessionId);
        // The busy marks are cleared only when the last tracked session ends, so parallel sessions
        // keep sharing marked busy.
        if (this.sessionMap.isEmpty()) {
            ShareLifeManager.getInstance().resetMagicRingSharing();
            MemoryMonitor.getInstance().markMagicRingIdle();
        }
        long costTime = 0L;
        // costTime stays 0 when type 11 never arrived for this session.
        if (messageBean.getTaskStartTime() > 0) {
            costTime = System.currentTimeMillis() - messageBean.getTaskStartTime();
        }
        DataReport.reportShareWithMagicRingResult(messageBean.getDeviceType(), type, result,
                messageBean.getFilesInfo(), costTime);
    }

    private boolean handleSendFile(CallBusinessCmd cmd) {
        ElneDorLog.logInfo(TAG, "isStartSendFile");
        // Returns true at once. The send work, including the conflict check, runs on a pool
        // thread.
        ThreadPoolUtil.getInstance().execute(() -> sendFileToRemote(cmd));
        return true;
    }

    private void sendFileToRemote(CallBusinessCmd cmd) {
        long timestamp = cmd.getTimestamp();
        String remoteDeviceId = cmd.getRemoteDeviceId();
        String localDeviceId = cmd.getLocalDeviceId();
        // The session id is the local device id with the command timestamp appended: "dev1" and 42
        // give "dev142". The same value also serves as the task id.
        String sessionId = localDeviceId + timestamp;
        // A conflict stops here. showConflictToast has already replied the failure to DCC or shown
        // a toast.
        if (hasBusinessConflict(remoteDeviceId, localDeviceId)) {
            return;
        }
        setCapsuleInfo(context, sessionId, remoteDeviceId, fileInfo);
        // This path sets 0, where startCommonTrans sets 1.
        fileInfo.setTotalCount(0);
        if (deviceManager == null) {
            ElneDorLog.logWarn(TAG, "isStartSendFile: mSuperDeviceManager is null.");
            deviceManager = SuperDeviceManager.getInstance();
        }
        boolean isShareBusy = ShareTaskManager.getInstance().isShareBusy();
        synchronized (sendLock) {
            ElneDorLog.logWarn(TAG, "local device send status: " + isShareBusy);
            // When busy, the task is queued and success is replied to DCC at once, and the sending
            // list is updated only if the wrapper exists. The task keeps a reference to the
            // current fileInfo object; a later 203 reply or share send assigns a new object and
            // leaves the queued one unchanged.
            if (isShareBusy) {
                FileCirculationTask task = new FileCirculationTask(sessionId, localDeviceId,
                    remoteDeviceId, sessionId, fileInfo);
                ShareTaskManager.getInstance().offerShareTask(task, context);
                taskMap.put(sessionId, task);
                if (fileTransWrapper == null) {
                    ElneDorLog.logWarn(TAG, "isStartSendFile fileTransWrapper is null");
                    return;
                }
                fileTransWrapper.addToSendingList(sessionId, remoteDeviceId,
                        fileInfo.getErrorCode(), fileInfo.getDeviceId(), false);
                DccAarApi.replySuccessResult(cmd.getTimestamp(), "DccFileCirculation");
                return;
            }
        }
        // Not busy: the wrapper is initialised if needed, and the send starts now with this task
        // as currentTask.
        initFileTransWrapper();
        fileTransWrapper.addToSendingList(sessionId, remoteDeviceId,
            fileInfo.getErrorCode(), fileInfo.getDeviceId(), false);
        currentTask = new FileCirculationTask(
            sessionId, localDeviceId, remoteDeviceId, sessionId, fileInfo);
        fileTransWrapper.sendFile(sessionId, localDeviceId, remoteDeviceId, fileInfo);
    }

    private boolean dispatchCheckDevice(CallBusinessCmd cmd) {
        // Returns true immediately. The checks and the preview reply run on a pool thread.
        ThreadPoolUtil.getInstance().execute(() -> checkDeviceAndStart(cmd));
        return true;
    }

    private void checkDeviceAndStart(CallBusinessCmd cmd) {
        ApplicationInfo applicationInfo = cmd.getApplicationInfo();
        // Each failed check replies 22 and stops. deviceManager stays null until
        // initFileTransWrapper or a 203 command has run.
        if (applicationInfo == null) {
            ElneDorLog.logError(TAG, "applicationInfo == null");
            this.replyResultToDcc(cmd, null, 22);
            return;
        }
        String remoteDeviceId = cmd.getRemoteDeviceId();
        if (TextUtils.isEmpty(remoteDeviceId)) {
            ElneDorLog.logError(TAG, "remoteDeviceId is empty");
            this.replyResultToDcc(cmd, null, 22);
            return;
        }
        String pkgName = applicationInfo.getPackageName();
        if (TextUtils.isEmpty(pkgName)) {
            ElneDorLog.logError(TAG, "pkgName is empty");
            this.replyResultToDcc(cmd, null, 22);
            return;
        }
        if (this.deviceManager == null) {
            ElneDorLog.logError(TAG, "deviceManager is null");
            this.replyResultToDcc(cmd, null, 22);
            return;
        }
        String localDeviceType = cmd.getLocalDeviceType();
        String remoteDeviceType = cmd.getRemoteDeviceType();
        // A printer target with a supported local type skips the switch and version checks. The
        // preview is replied first, then handlePrinterSend replies again with the print outcome.
        if ("Printer".equals(remoteDeviceType)
                && DeviceTypes.supportedTypes.contains(localDeviceType)) {
            // 打印预览场景
            this.replyPreviewInfo(cmd);
            handlePrinterSend(remoteDeviceType, remoteDeviceId);
            return;
        } else {
            if (DeviceTypes.supportedTypes.contains(localDeviceType)
                    && DeviceTypes.supportedTypes.contains(remoteDeviceType)) {
                // The local service switch, the remote device's switch and the remote version must
                // all allow DccFileCirculation before the preview is replied.
                if (!this.deviceManager.isServiceSwitchOn("DccFileCirculation")) {
                    ElneDorLog.logError(TAG, "local switch state is off");
                    this.replyResultToDcc(cmd, null, 22);
                    return;
                }
                if (!this.deviceManager.isDeviceSwitchOn(remoteDeviceId, "DccFileCirculation")) {
                    ElneDorLog.logError(TAG, "remote switch state is off");
                    this.replyResultToDcc(cmd, null, 22);
                    return;
                }
                if (!this.deviceManager.isSinkVersionSupported(remoteDeviceId, "DccFileCirculation")) {
                    ElneDorLog.logError(TAG, "remote version is not support");
                    this.replyResultToDcc(cmd, null, 22);
                    return;
                }
                this.replyPreviewInfo(cmd);
                return;
            } else {
                ElneDorLog.logError(TAG,
                    "device type not support, " + "localDeviceType:" + localDeviceType +
                    " remoteDeviceType:" + remoteDeviceType);
                this.replyResultToDcc(cmd, null, 22);
            }
        }
    }

    private void replyPreviewInfo(CallBusinessCmd cmd) {
        String msg = buildPreviewInfo();
        // A null preview, caused by a missing fileInfo or a JSON error, becomes a 22 reply.
        if (msg == null) {
            this.replyResultToDcc(cmd, null, 22);
            return;
        }
        this.replyResultToDcc(cmd, msg, 21);
    }

    private String buildPreviewInfo() {
        String msg = null;
        if (this.fileInfo == null) {
            ElneDorLog.logError(TAG, "getPreviewInfo mFileInfo is null,return");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fileNum", this.fileInfo.getErrorCode());
            // With no thumbnail yet, the default drawable is JPEG-encoded and stored into
            // fileInfo, so later readers such as setCapsuleInfo get it too. The JSON carries
            // fileNum, thumbnail, fileSize and isValidPath true.
            if (this.fileInfo.getAppVersion() == null) {
                Drawable drawable = context.getDrawable(R.drawable.ic_file_circulation_default_thumbnail);
                if (drawable != null) {
                    Bitmap bitmap = ThumbNailUtils.drawableToBitmap(drawable);
                    fileInfo.setAppVersion(ThumbNailUtils.bitmapToString(bitmap, Bitmap.CompressFormat.JPEG));
                }
            }
            jsonObject.put("thumbnail", this.fileInfo.getAppVersion());
            jsonObject.put("fileSize", this.fileInfo.getDeviceId());
            jsonObject.put("isValidPath", true);
            msg = jsonObject.toString();
        } catch (JSONException e) {
            ElneDorLog.logInfo(TAG, "getPreviewInfo create jsonObject error");
        }
        return msg;
    }

    private void replyResultToDcc(CallBusinessCmd callBusinessCmd, String msg, int errorCode) {
        if (callBusinessCmd == null || callBusinessCmd.getDccAarCallBack() == null) {
            ElneDorLog.logWarn(TAG, "replyResultToDcc: param is null.");
            return;
        }
        DccResult dccResult = new DccResult();
        // With no message, the bare code is sent through the int overload, and the DccResult with
        // a null message is sent as well. With a message, only the DccResult is sent.
        if (msg == null) {
            callBusinessCmd.getDccAarCallBack().replyOperationResult(callBusinessCmd, errorCode);
        }
        dccResult.setRetCode(errorCode);
        dccResult.setMsg(msg);
        callBusinessCmd.getDccAarCallBack().replyOperationResult(callBusinessCmd, dccResult);
    }

    private void handlePrinterSend(String deviceType, String deviceId) {
        if (!"Printer".equals(deviceType)) {
            return;
        }
        if (this.fileInfo == null) {
            ElneDorLog.logError(TAG, "fileInfo is null,return");
            this.replyResultToDcc(this.cmd, null, 22);
            return;
        }
        // Printing needs the vendor print component to be enabled; otherwise the command gets 22.
        if (!PrintHelper.isVendorPrintEnabled(this.context)) {
            ElneDorLog.logError(TAG, "HonorPrint is not enabled");
            this.replyResultToDcc(this.cmd, null, 22);
            return;
        }
        FileCirculationManager manager = this;
        // Expired cache files are cleared on a pool thread.
        ThreadPoolUtil.getInstance().execute(() -> manager.clearCache());
        // Path lists are checked for printable types first. A rejected list replies 21 with
        // isValidPath false and also sends a fail result. An accepted list opens the preview with
        // the paths and replies success.
        if(this.fileInfo.getFilePaths() != null && this.fileInfo.getFilePaths().size() > 0) {
            ArrayList<String> pathList = this.fileInfo.getFilePaths();
            boolean  validpath = canSendFileTypes(pathList);
            if(!validpath) {
                String msg = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isValidPath", false);
                    msg = jsonObject.toString();
                } catch (JSONException e) {
                    ElneDorLog.logInfo(TAG, "OnSendProgress create jsonObject error");
                }
                this.replyResultToDcc(this.cmd, msg, 21);
                if (cmd == null) {
                    ElneDorLog.logWarn(TAG, "mCmd is null.");
                    return;
                }
                DccAarApi.replyFailResult(cmd.getTimestamp(), "DccFileCirculation", 100, "", "error at stage\uff1a5", 1, "");
                return;
            }
            PrintHelper.openPreviewWithPaths(context, pathList, deviceId);
            if (cmd == null) {
                ElneDorLog.logWarn(TAG, "mCmd is null.");
                return;
            }
            DccAarApi.replySuccessResult(cmd.getTimestamp(), "DccFileCirculation");
        }else if(this.fileInfo.getDeviceName() != null) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Bitmap bitmap = ThumbNailUtils.base64ToBitmap(this.fileInfo.getDeviceName());
            String filename = System.currentTimeMillis() + ".jpg";
            String filepath = FileUtils.getFileCirculationDirPath(context,
                ".filecirculation.cache/") + "/" + filename;
            // 保存图片
            FileUtils.saveBitmap(bitmap, filepath);
            // 添加Bitmap路径
            File file = new File(filepath);
            if (file.exists()) {
                Uri imgUri = FileProvider.getUriForFile(
                    ElneDorApplication.getContext(),"com.hihonor.android.instantshare.onestep.provider", file);
                uris.add(imgUri);
            }
            PrintHelper.openPreviewWithUris(context, uris, deviceId);
            if (cmd == null) {
                ElneDorLog.logWarn(TAG, "mCmd is null.");
                return;
            }
            DccAarApi.replySuccessResult(cmd.getTimestamp(), "DccFileCirculation");
        }
    }

    private void clearCache() {
        // Deletes expired files from the cache folder that handlePrinterSend writes bitmaps into.
        String filePath = FileUtils.getFileCirculationDirPath(this.context, ".filecirculation.cache/");
        FileUtils.deleteExpiredFiles(filePath);
    }

    private boolean canSendFileTypes(ArrayList<String> pathList) {
        Set<String> fileTypes = new HashSet<>();
        int sendFileNum = 0;
        int unSendFileNum = 0;

        // Paths without a MIME type are ignored. Documents count as sendable, images count in
        // neither tally, and every other type counts as unsendable.
        for (String path : pathList) {
            String fileType = FileUtils.getMimeType(path);
            if (fileType != null) {
                fileTypes.add(fileType);
                if (FileUtils.isDocument(fileType)) {
                    sendFileNum++;
                } else if (!fileType.contains("image")) {
                    unSendFileNum++;
                }
            }
        }
        // With one distinct type, a single path fails only when it is unsendable. Several paths
        // fail when all of them are documents or any is unsendable: three paths judged documents
        // give the second toast, while three images of one type pass. With several types, any
        // document or unsendable file fails.
        if (fileTypes.size() == 1) {
            if (pathList.size() == 1) {
                if (unSendFileNum == 1) {
                    new Handler(Looper.getMainLooper()).post(() -> showSingleUnsupportedPrintToast());
                    return false;
                }
            } else {
                if (pathList.size() == sendFileNum) {
                    new Handler(Looper.getMainLooper()).post(() -> showMediaOnlyUnsupportedToast());
                    return false;
                }
                if (unSendFileNum > 0) {
                    new Handler(Looper.getMainLooper()).post(() -> showMixedUnsupportedToast());
                    return false;
                }
            }
        } else if (fileTypes.size() > 1){
            // 有两种以上的文件类型
            if (sendFileNum >= 1 || unSendFileNum >= 1) {
                new Handler(Looper.getMainLooper()).post(() -> showMultiTypeUnsupportedToast());
                return false;
            }
        }
        // Lists with no known type pass, and so do lists whose types are all image types. Two
        // paths mapping to two different image types give a set of size 2 with both tallies at 0.
        return true;
    }
    private void showSingleUnsupportedPrintToast() {
        Toast.makeText(context, R.string.not_support_print_type1, Toast.LENGTH_LONG).show();
    }

    private void showMediaOnlyUnsupportedToast() {
        Toast.makeText(context, R.string.not_support_print_type2, Toast.LENGTH_LONG).show();
    }

    private void showMixedUnsupportedToast() {
        Toast.makeText(context, R.string.not_support_print_type1, Toast.LENGTH_LONG).show();
    }

    private void showMultiTypeUnsupportedToast() {
        Toast.makeText(context, R.string.not_support_print_type3, Toast.LENGTH_LONG).show();
    }

    private boolean checkRunningServices(String remoteDeviceId, String localDeviceId) {
        if (TextUtils.isEmpty(remoteDeviceId) || TextUtils.isEmpty(localDeviceId)) {
            ElneDorLog.logWarn(TAG, "checkRunningServiceInfo: param is null.");
            return false;
        }
        // Local services are queried first. Any conflicting local business shows the toast with
        // the local device name and returns without querying the remote device.
        List<ServiceInfo> localRunningServiceInfo = DccAarApi.queryRunningServiceInfo(context, true,
                new ArrayList<String>(Arrays.asList(localDeviceId)));
        ArrayList<String> localBusinessList = parseRunningServiceInfo(localRunningServiceInfo);
        if (localBusinessList != null && localBusinessList.size() > 0) {
            ElneDorLog.logInfo(TAG,
                    "checkRunningServiceInfo: localBusinessList.size = " + localBusinessList.size());
            Device localDevice = SuperDeviceManager.getInstance().getLocalDevice();
            if (localDevice == null) {
                return false;
            }
            showConflictToast(
                    "DccFileCirculation",
                    localDevice.getDeviceName(),
                    localBusinessList,
                    0);
            return true;
        }
        // The remote name is resolved through its node id. A missing node id, a missing device or
        // an empty name returns false without a toast.
        List<ServiceInfo> remoteRunningServiceInfo = DccAarApi.queryRunningServiceInfo(context, false,
                new ArrayList<String>(Arrays.asList(remoteDeviceId)));
        ArrayList<String> srcBusinessList = parseRunningServiceInfo(remoteRunningServiceInfo);
        if (srcBusinessList != null && srcBusinessList.size() > 0) {
            String nodeId = SuperDeviceManager.getInstance().getNodeId(remoteDeviceId);
            if (nodeId == null) {
                return false;
            }
            Device remoteDevice = SuperDeviceManager.getInstance().getDeviceByNodeId(nodeId);
            if (remoteDevice == null) {
                return false;
            }
            String remoteDeviceName = remoteDevice.getDeviceName();
            if (!TextUtils.isEmpty(remoteDeviceName) && srcBusinessList.size() > 0) {
                showConflictToast(
                    "DccFileCirculation",
                    remoteDeviceName,
                    srcBusinessList,
                    0);
                ElneDorLog.logInfo(TAG,
                        "checkRunningServiceInfo: srcBusinessList.size = " + srcBusinessList.size());
                return true;
            }
        }
        ElneDorLog.logWarn(TAG, "checkRunningServiceInfo: not has ConflictServiceInfo.");
        return false;
    }

    private boolean hasBusinessConflict(String remoteDeviceId, String localDeviceId) {
        if (TextUtils.isEmpty(remoteDeviceId) || TextUtils.isEmpty(localDeviceId)) {
            ElneDorLog.logWarn(TAG, "hasBusinessConflict: param is null.");
            return false;
        }
        // Asks DCC for conflicts between the two devices for this business, and ignores entries
        // with any empty field. Entries for the remote udid are collected and skipped. The first
        // entry not for the remote decides: a local match shows the local toast, otherwise
        // collected remote names are shown, otherwise the loop breaks. For results remote A then
        // local B, A is collected and B triggers the local toast.
        Set<ConflictionResult> conflictionResults =
                DccAarApi.checkConflictServiceInfo(context, remoteDeviceId, localDeviceId,
                        "DccFileCirculation",
                        1);
        if (conflictionResults == null || conflictionResults.isEmpty()) {
            ElneDorLog.logWarn(TAG, "hasBusinessConflict: conflictionResults is null.");
            return false;
        }
        ArrayList<String> localBusinessList = new ArrayList<>();
        ArrayList<String> srcBusinessList = new ArrayList<>();
        String deviceName = "";
        for (ConflictionResult result : conflictionResults) {
            if (result == null) {
                continue;
            }
            if (TextUtils.isEmpty(result.getDeviceName())
                    || TextUtils.isEmpty(result.getBusinessName())
                    || TextUtils.isEmpty(result.getDeviceUdid())) {
                continue;
            }
            if (result.getDeviceUdid().equals(remoteDeviceId)) {
                srcBusinessList.add(result.getBusinessName());
                deviceName = result.getDeviceName();
                continue;
            } else if (result.getDeviceUdid().equals(localDeviceId)) {
                localBusinessList.add(result.getBusinessName());
                deviceName = result.getDeviceName();
            }
            if (localBusinessList.size() > 0) {
                ElneDorLog.logInfo(TAG,
                        "hasBusinessConflict: localBusinessList.size = " + localBusinessList.size());
                showConflictToast(
                    "DccFileCirculation",
                    deviceName,
                    localBusinessList,
                    0);
                return true;
            }
            if (!TextUtils.isEmpty(deviceName) && srcBusinessList.size() > 0) {
                ElneDorLog.logInfo(TAG,
                        "hasBusinessConflict: srcBusinessList.size = " + srcBusinessList.size());
                showConflictToast(
                    "DccFileCirculation",
                    deviceName,
                    srcBusinessList,
                    0);
                return true;
            }
            ElneDorLog.logWarn(TAG, "hasBusinessConflict: not has ConflictServiceInfo.");
            break;
        }
        // Reached when every usable entry was for the remote device, or the loop broke; collected
        // remote businesses are shown here.
        if (!TextUtils.isEmpty(deviceName) && srcBusinessList.size() > 0) {
            showConflictToast("DccFileCirculation", deviceName, srcBusinessList, 0);
            return true;
        }
        return false;
    }

    private void showConflictToast(String businessId, final String deviceName,
                                   final List<String> conflictServiceList, int businessType) {
        if (TextUtils.isEmpty(deviceName) || conflictServiceList == null
            || conflictServiceList.isEmpty()) {
            ElneDorLog.logWarn(TAG, "showConflictToast, params invalid");
            return;
        }
        String text = "";
        int count = conflictServiceList.size();
        // One, two, or more names pick different strings. With three or more names, only the first
        // two are formatted in.
        if (count == 1) {
            text = context.getResources().getString(
                R.string.service_conflict_one, deviceName, conflictServiceList.get(0));
        } else if (count == 2) {
            text = context.getResources().getString(
                R.string.service_conflict_two, deviceName, conflictServiceList.get(0), conflictServiceList.get(1));
        } else {
            text = context.getResources().getString(
                R.string.service_conflict_more, deviceName, conflictServiceList.get(0), conflictServiceList.get(1));
        }
        ElneDorLog.logInfo(TAG, "showConflictToast, text" + text);
        final String toastText = text;
        boolean replyFailResult = false;
        // Every caller in this class passes the business id, so the failure is first replied to
        // DCC with the stored command's timestamp. The toast appears only if that reply returns
        // false.
        if (!TextUtils.isEmpty(businessId)) {
            replyFailResult = DccAarApi.replyFailResult(cmd.getTimestamp(), businessId,
                0, 20, toastText);
            ElneDorLog.logInfo(TAG, "showConflictToast, replyFailResult=" + replyFailResult);
        }
        if (!replyFailResult) {
            new Handler(Looper.getMainLooper()).post(() -> showToastText(toastText));
        }
    }

    private void showToastText(String toastText) {
        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
    }

    private void showLowVersionToast(String toastText) {
        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
    }

    ArrayList<String> parseRunningServiceInfo(List<ServiceInfo> serviceInfoList) {
        ArrayList<String> businessList = new ArrayList<>();
        // Returns an empty list, never null, for missing input.
        if (serviceInfoList == null || serviceInfoList.isEmpty()) {
            ElneDorLog.logWarn(TAG, "parseRunningServiceInfo: businessList is null.");
            return businessList;
        }
        for (ServiceInfo info : serviceInfoList) {
            if (info == null || TextUtils.isEmpty(info.getBusinessName())) {
                continue;
            }
            ElneDorLog.logInfo(TAG, "parseRunningServiceInfo: " + info.getBusinessName()
                + ", physicalConnectType: " + info.getPhysicalConnectType()
                + ", businessConnectType: " + info.getBusinessConnectType()
                + ", status: " + info.getStatus());
            // Keeps entries whose physical type has bit 2 set, or whose business type is 0.
            // Physical 3 passes; physical 1 with business type 1 is skipped.
            if ((info.getPhysicalConnectType() & 2) != 2
                    && info.getBusinessConnectType() != 0) {
                continue;
            }
            // Status must be 1 or 2, and this module's own business id is excluded, so only other
            // running businesses count as conflicts.
            if (info.getStatus() != 2
                    && info.getStatus() != 1) {
                continue;
            }
            if (info.getBusinessId().equals("DccFileCirculation")) {
                continue;
            }
            businessList.add(info.getBusinessName());
        }
        return businessList;
    }

    private void startCommonTransAsync(FileTransferMessage fileTransfer) {
        ElneDorLog.logInfo(TAG, "[MagicRingTag] startCommonTransFile.");
        ThreadPoolUtil.getInstance().execute(() -> startCommonTrans(fileTransfer));
    }

    private void startCommonTrans(FileTransferMessage fileTransfer) {
        long timestamp = System.currentTimeMillis();
        String remoteDeviceId = fileTransfer.getUdid();
        String localDeviceId = SuperDeviceManager.getInstance().getLocalDeviceUdid();
        // The session is registered in sessionMap before it is queued or sent, so that its early
        // state and progress callbacks are accepted.
        String sessionId = localDeviceId + timestamp;
        this.sessionMap.put(sessionId, fileTransfer);
        fileInfo.setTotalCount(1);
        boolean isShareBusy = ShareTaskManager.getInstance().isShareBusy();
        synchronized (sendLock) {
            ElneDorLog.logInfo(TAG, "[MagicRingTag] startCommonTransFile: isSendStatusBusy: " + isShareBusy);
            // When busy, the task is queued and added to the sending list. No DCC reply is sent,
            // because no command started this send.
            if (isShareBusy) {
                FileCirculationTask task = new FileCirculationTask(sessionId, localDeviceId, remoteDeviceId, sessionId, fileInfo);
                ShareTaskManager.getInstance().offerShareTask(task, context);
                taskMap.put(sessionId, task);
                if (fileTransWrapper == null) {
                    ElneDorLog.logWarn(TAG, "[MagicRingTag] startCommonTransFile: fileTransWrapper is null.");
                    return;
                }
                fileTransWrapper.addToSendingList(sessionId, remoteDeviceId, fileInfo.getErrorCode(), fileInfo.getDeviceId(), true);
                return;
            }
        }
        initFileTransWrapper();
        fileTransWrapper.addToSendingList(sessionId, remoteDeviceId, fileInfo.getErrorCode(), fileInfo.getDeviceId(), true);
        currentTask = new FileCirculationTask(sessionId, localDeviceId, remoteDeviceId, sessionId, fileInfo);
        fileTransWrapper.sendFile(sessionId, localDeviceId, remoteDeviceId, fileInfo);
    }

    private void setCapsuleInfo(Context context, String sessionId, String remoteDeviceId,
                                TransferTaskInfo fileTransFileInfo) {
        // Does nothing when capsules are unsupported or an input is missing. The size slot must
        // hold a decimal string, because Long.parseLong with radix 10 reads it and would throw on
        // anything else.
        if (!CapsuleManager.isCapsuleSupported()) {
            return;
        }
        if (context == null || TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(remoteDeviceId)
            || fileTransFileInfo == null || TextUtils.isEmpty(fileTransFileInfo.getDeviceId())) {
            ElneDorLog.logWarn(TAG, "setFileCirculationCapsuleInfo: param is null.");
            return;
        }
        Device device = null;
        if (deviceManager != null) {
            device = deviceManager.getDeviceByUdid(remoteDeviceId);
        } else {
            device = SuperDeviceManager.getInstance().getDeviceByUdid(remoteDeviceId);
        }
        if (device == null) {
            ElneDorLog.logWarn(TAG, "setFileCirculationCapsuleInfo: get device failed.");
            return;
        }
        String remoteDeviceName = device.getDeviceName();
        NearByDeviceEx tempDevice = new NearByDeviceEx(device, remoteDeviceName, sessionId, remoteDeviceId);
        long filesTotalSize = Long.parseLong(fileTransFileInfo.getDeviceId(), 10);
        // The thumbnail slot is Base64-decoded. An absent or empty result is replaced by the
        // unknown-file icon, which is JPEG-encoded and then decoded back to bytes.
        byte[] bytes = new byte[0];
        if (fileTransFileInfo.getAppVersion() != null) {
            bytes = Base64.decode(fileTransFileInfo.getAppVersion(), Base64.NO_WRAP);
        }
        if (bytes == null || bytes.length == 0) {
            Drawable unknownDrawable = context.getDrawable(R.drawable.hidisk_icon_unknown_grid_local);
            Bitmap bitmap = ThumbNailUtils.drawableToBitmap(unknownDrawable);
            if (bitmap != null) {
                String temp = ThumbNailUtils.bitmapToString(bitmap, Bitmap.CompressFormat.JPEG);
                bytes = Base64.decode(temp, Base64.NO_WRAP);
            }
        }
        String singleFileName = "";
        if (fileTransFileInfo.getPendingPaths() != null
            && fileTransFileInfo.getPendingPaths().size() == 1) {
            singleFileName = fileTransFileInfo.getPendingPaths().get(0);
        }
        CapsuleManager.getInstance().setSendInfoByThumb(tempDevice,
            fileTransFileInfo.getErrorCode(), singleFileName, bytes);
        CapsuleManager.getInstance().setSendTotalSizeFormatted(
            tempDevice.getNearbyDevice(), filesTotalSize);
        CapsuleManager.getInstance().setIosDeviceFlag(sessionId, 2);
        CapsuleManager.getInstance().setNotificationIdByDeviceId(
            sessionId, "setFileCirculationCapsuleInfo");
    }

    private void sendShareFiles(NearByDeviceEx nearByDeviceEx, TransferFilesInfo filesInfo,
                                boolean isSingleGraphText, ArrayList<String> filePathList,
                                boolean isSendAlbum, ConcurrentHashMap<String,
                                ArrayList<String>> sendAlbum) {
        if (nearByDeviceEx == null || filesInfo == null) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendShareFiles: param is null.");
            return;
        }
        if (isSendAlbum && (sendAlbum == null || sendAlbum.isEmpty())) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] sendShareFiles: sendAlbum param is null.");
            return;
        }
        ElneDorLog.logInfo(TAG, "[MagicRingTag] " +
            "sendShareFiles: fileNum: " + filesInfo.getFileNum() +
            ", fileType: "+ filesInfo.getSummaryType() +
            ", totalSize: "+ filesInfo.getTotalSize() +
            ", filePathsNum: "+ filePathList.size() +
            ", uriNum: "+ filesInfo.getUris().size() +
            ", deviceId: "+ CommTransUtils.maskNodeId(nearByDeviceEx.getDeviceId()) +
            ", isSendAlbum: "+ isSendAlbum);
        // Replaces the shared fileInfo with a new object. A task queued earlier keeps the object
        // it captured.
        fileInfo = new TransferTaskInfo();
        fileInfo.setProgress(1);
        fileInfo.setDeviceType(1);
        fileInfo.setFilePaths(filePathList);
        fileInfo.setErrorCode(filesInfo.getFileNum());
        fileInfo.setDeviceId(String.valueOf(filesInfo.getTotalSize()));
        if (isSendAlbum) {
            fileInfo.setFileMap(sendAlbum);
        }
        // Album sends get baseVersion and the per-album path map; other sends get defaultVersion.
        fileInfo.setVersion(isSendAlbum ? TransferTaskInfo.baseVersion : TransferTaskInfo.defaultVersion);
        CapsuleManager.getInstance().setSendTotalSizeFormatted(nearByDeviceEx.getNearbyDevice(),
            filesInfo.getTotalSize());
        CapsuleManager.getInstance().setIosDeviceFlag(nearByDeviceEx.getNearbyDevice().getSummary(), 1);
        CapsuleManager.getInstance().setNotificationIdByDeviceId(
            nearByDeviceEx.getNearbyDevice().getSummary(), "sendShareFiles");
        // The thumbnail is built on the calling thread before the transfer starts, so the send
        // sees it. File names are filled on a pool thread and may lag behind.
        updateShareThumbnail(context, filesInfo.getUris(), isSingleGraphText);
        ThreadPoolUtil.getInstance().execute(this::updateFileName);
        FileTransferMessage messageBean = new FileTransferMessage();
        messageBean.setMsgType("SEND_SHARE_FILE");
        messageBean.setUdid(nearByDeviceEx.getDeviceId());
        messageBean.setDeviceName(nearByDeviceEx.getDeviceName());
        messageBean.setDeviceType(nearByDeviceEx.getDeviceType());
        messageBean.setFilesInfo(filesInfo);
        startCommonTransAsync(messageBean);
    }

    private void updateShareThumbnail(Context context, ArrayList<Uri> uriList, boolean isOnlyText) {
        if (context == null || fileInfo == null) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] updateMagicRingShareThumbnail: param is null.");
            return;
        }
        // Text-only sends use the text icon and need no URI. Otherwise the first URI chooses an
        // image, video or generic thumbnail. A null result falls back to the unknown icon, and the
        // PNG-encoded string goes into the thumbnail slot.
        if (!isOnlyText && (uriList == null || uriList.isEmpty() || uriList.get(0) == null)) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] updateMagicRingShareThumbnail: uri is null.");
            return;
        }
        ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] updateMagicRingShareThumbnail start, isOnlyText: " + isOnlyText);
        long startTime = System.currentTimeMillis();
        Bitmap bitmap = null;
        if (!isOnlyText) {
            Uri uri = uriList.get(0);
            if (FileTypeUtils.isImageUri(context, uri)) {
                bitmap = CapsuleThumbnail.createImageThumbnail(uri, true);
            } else if (FileTypeUtils.isVideoUri(context, uri)) {
                bitmap = CapsuleThumbnail.createVideoThumbnail(uri, true);
            } else {
                bitmap = CapsuleThumbnail.createFileThumbnail(uri);
            }
        } else {
            bitmap = ThumbNailUtils.drawableToBitmap(context.getDrawable(R.drawable.hidisk_icon_text_grid_local));
        }
        if (bitmap == null) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] updateMagicRingShareThumbnail: use unknown icon.");
            bitmap = ThumbNailUtils.drawableToBitmap(context.getDrawable(R.drawable.hidisk_icon_unknown_grid_local));
        }
        if (bitmap == null) {
            ElneDorLog.logWarn(TAG, "[MagicRingTag] updateMagicRingShareThumbnail: failed.");
            return;
        }
        long getThumbnailTime = System.currentTimeMillis();
        fileInfo.setAppVersion(ThumbNailUtils.bitmapToString(bitmap, Bitmap.CompressFormat.PNG));
        long bitmapToStrTime = System.currentTimeMillis();
        ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] updateMagicRingShareThumbnail end, speedTime: " + (bitmapToStrTime - startTime)
            + ", getThumbnail speedTime: " + (getThumbnailTime - startTime)
            + ", bitmapToStr speedTime: " + (bitmapToStrTime - getThumbnailTime)
            + ", bitmapCount: " + bitmap.getByteCount()
            + ", bitmapSize: [" + bitmap.getWidth() + ", " + bitmap.getHeight() + "]");
    }

    /**
     * onProgress receives type 8 with a percent and type 9 with a per-second rate. onSendStatus
     * receives every status type passed to processSendFeedback, and also type 5 with 1002 from
     * sendLowVersionTip.
     */
    public interface TransStateListener {
        void onProgress(FileTransferMessage messageBean, int type, int value);
        void onSendStatus(FileTransferMessage messageBean, int type, int value);
    }

    /**
     * Queue entry for one send. It captures the session, both device ids and the fileInfo object
     * at creation. Both creators pass sessionId as taskId, and the manager singleton goes to
     * ShareTask as its third argument.
     */
    public class FileCirculationTask extends ShareTask {

        String sessionId;

        String localDeviceId;

        String remoteDeviceId;

        String taskId;

        TransferTaskInfo fileInfo;

        public FileCirculationTask(String sessionId, String localDeviceId, String remoteDeviceId,
                                   String taskId, TransferTaskInfo fileInfo) {
            super(null, null, FileCirculationManager.getInstance());
            this.sessionId = sessionId;
            this.localDeviceId = localDeviceId;
            this.remoteDeviceId = remoteDeviceId;
            this.taskId = taskId;
            this.fileInfo = fileInfo;
        }

        public TransferTaskInfo getFileInfo() {
            return this.fileInfo;
        }

        public String getLocalDeviceId() {
            return this.localDeviceId;
        }

        public String getRemoteDeviceId() {
            return this.remoteDeviceId;
        }

        public String getSessionId() {
            return this.sessionId;
        }

        public String getTaskId() {
            return this.taskId;
        }
    }

    /**
     * DCC entry point registered in initDccApi. checkBeforeOperation, connect and disConnect
     * accept every command; operate does the work.
     */
    class BusinessCallback implements ControlCenterCallBack {

        @Override
        public boolean checkBeforeOperation(CallBusinessCmd cmd) {
            return true;
        }

        @Override
        public boolean connect(CallBusinessCmd cmd) {
            ElneDorLog.logInfo(TAG, "connect is called. businessId: " + cmd.getLocalBusinessId());
            return true;
        }

        @Override
        public boolean disConnect(CallBusinessCmd cmd) {
            ElneDorLog.logInfo(TAG, "disConnect. businessId: " + cmd.getLocalBusinessId());
            return true;
        }

        @Override
        public boolean operate(CallBusinessCmd cmd) {
            if (cmd == null || TextUtils.isEmpty(cmd.getLocalBusinessId())) {
                ElneDorLog.logWarn(TAG, "callBusinessCmd or service id is null, operate break and return.");
                return false;
            }
            // The command is stored before dispatch, so a newer command replaces the one that
            // older async flows will reply to.
            FileCirculationManager.this.cmd = cmd;
            ElneDorLog.logInfo(TAG, "operate=" + FileCirculationManager.this.cmd.getOperation());
            switch (FileCirculationManager.this.cmd.getOperation()) {
                // 开始发送文件
                case 201:
                    return handleSendFile(FileCirculationManager.this.cmd);
                // 校验设备并回复预览信息
                case 202:
                    return dispatchCheckDevice(FileCirculationManager.this.cmd);
                // 获取本地文件
                case 203:
                    return handleGetLocalFile();
                // Unknown operations are logged and still return true.
                default:
                    ElneDorLog.logWarn(TAG,
                        "operate, unknown business id: " + FileCirculationManager.this.cmd.getLocalBusinessId());
                    return true;
            }
        }
    }

}
