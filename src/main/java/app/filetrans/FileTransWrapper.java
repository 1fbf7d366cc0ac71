/*
 * Runs one peer-to-peer file transfer at a time, as sender or receiver, over two named sessions: a
 * control session that carries JSON messages in an 8-byte framed envelope and a file session that
 * carries the files themselves. On the sending side, sendFile stores the task and queues
 * sendRequestMsg. The peer replies with a confirm message, and handleConfirmMsg then pushes the
 * files, albums or a bitmap payload. On the receiving side, onBodyReceived answers a request,
 * registers the session and drives the view. Listener callbacks report progress and results, and
 * onSessionClosed cleans up. Open sessions live in sessionEntries under CANCEL_LOCK; the cancel
 * flag sits under SESSION_MAP_LOCK and the rename counter under RENAME_LOCK.
 */
package app.filetrans;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.hihonor.android.elnedor.common.ElneDorApplication;
import com.hihonor.android.elnedor.common.MemoryMonitor;
import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.ShareLifeManager;
import com.hihonor.android.elnedor.common.ShareUtils;
import com.hihonor.android.elnedor.hnsync.HnSyncUtil;
import com.hihonor.android.elnedor.ui.FileCirculationViewManager;

import app.file.FileUtils;
import app.elnedor.utils.ByteUtils;
import app.elnedor.utils.CommTransUtils;
import app.elnedor.utils.ElneDorLog;
import app.elnedor.utils.ThreadPoolUtil;
import app.elnedor.utils.ThumbNailUtils;
import app.nearby.Session;
import app.nearby.SessionApi;
import app.nearby.TransferListener;
import app.share.settings.BusyBusinessManager;
import app.share.settings.SuperDeviceManager;
import channel.SessionAttribute;
import share.task.ShareTaskManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * File transfer.
 */
public class FileTransWrapper {
    private static final String TAG = "FileTransWrapper";
    /**
     * Guards isCancelled and the progress and failure notifications that depend on it, so a cancel
     * cannot slip between the check and the view update.
     */
    private static final Object SESSION_MAP_LOCK = new Object();
    /**
     * Guards every read and write of sessionEntries, which the listener threads, the pool thread
     * and the public methods all reach.
     */
    private static final Object CANCEL_LOCK = new Object();
    private static final Object RENAME_LOCK = new Object();
    /**
     * Joins a task id and a session name into a sessionEntries key, e.g. task "abc" with session
     * name "ctrl" gives "abc_ctrl".
     */
    private static final String COMPARE_IDS_SEPARATOR = "_";
    /**
     * Lease length handed to leaseSession when a session opens and each time a timer renews it.
     */
    private static final int SESSION_TIMEOUT_TH = 10;

    // 这些关闭错误码需要上报 binderDead
    private static final List<Integer> FATAL_ERROR_CODES =
            Arrays.asList(712004, 722004, 732004);
    /**
     * Task ids whose cancel was asked for before their control session was registered.
     * processWaitingCancel sends the deferred cancel once a session is available and then drops
     * the id.
     */
    private final CopyOnWriteArraySet<String> cancelWaitList = new CopyOnWriteArraySet<>();
    /**
     * Attributes for opening the control session; sendControlBytes writes controlQos into
     * attribute 1 before each open.
     */
    private final SessionAttribute controlSessionParams = new SessionAttribute(2);

    private final int[] controlQos = new int[] {
        3, 1, 2
    };

    /**
     * Attributes for opening the file session; sendFiles and sendAlbums write fileQos into
     * attribute 1 before each open.
     */
    private final SessionAttribute fileSessionParams = new SessionAttribute(4);

    private final int[] fileQos = new int[] {
        29, 1, 2
    };
    /**
     * Open sessions keyed by "<taskId>_<sessionName>", filled by registerSession and drained by
     * onSessionClosed. An empty map after a close means the whole task has finished.
     */
    private final Map<String, SessionEntry> sessionEntries = new HashMap<>();

    private Context context;
    private String controlSessionName;
    private String fileSessionName;
    private String remoteDeviceId;
    /**
     * Key of the peer on the sending side; onSessionClosed matches it against currentSessionId
     * with contains() to decide whether a client-side close belongs to this task.
     */
    private String peerSessionKey;

    /**
     * Control-session lease timers; each run renews the lease and then replaces the Timer with a
     * fresh one.
     */
    private Timer controlTimer;

    private TimerTask controlTimerTask;

    private Timer fileTimer;

    private TimerTask fileTimerTask;
    /**
     * Name generated when a non-file request arrives; it is appended to the announced name list
     * and used again as the file name when the bitmap body is saved.
     */
    private String thumbnailName;

    /**
     * Set by any cancel path and cleared when a new send or receive starts; while set, progress
     * updates and failure notices are not shown.
     */
    private boolean isCancelled = false;

    /**
     * Keeps an abnormal disconnect from being reported more than once per task; cleared by init,
     * by sendFile and by each incoming request.
     */
    private boolean isAlreadyDisconnected = false;

    /**
     * Counts rename batches within one receive so the view can number them; reset to 0 when a
     * receive completes or a session closes.
     */
    private int fileRenameCount = 0;
    private FileCirculationViewManager transferView;
    private TransferTaskInfo fileInfo;
    /**
     * Start of the current send, reset in sendFile; the finish handlers subtract it from the
     * current time to report the duration.
     */
    private Calendar startTime = Calendar.getInstance();
    private TransferCallback callback;
    // 初始化都是 空闲
    private int transferState = 302;
    /**
     * Task id shared by both sides: the sender sets it in sendFile, the receiver takes it from the
     * request or cancel JSON. It prefixes every sessionEntries key.
     */
    private String currentSessionId;
    /**
     * Handle transfer events such as progress and status.
     */
    private final TransferListener sessionListener = new TransferListener() {
        /**
         * 接收文件完成
         */
        @Override
        public void onFilesAdded(Session session, int errCode, List<String> fileNames, int fileCount) {
            // A non-zero code is only logged; the view still receives the completion together with
            // the code and the number of names delivered.
            if (errCode != 0) {
                ElneDorLog.logError(TAG, "receive file error ! errCode = " + errCode);
            }
            // A finished receive ends the rename sequence, so the next task counts rename batches
            // from 1 again.
            synchronized (RENAME_LOCK) {
                fileRenameCount = 0;
            }
            transferView.onReceiveFinished(currentSessionId, fileNames.size(), errCode);
        }

        /**
         * 接收大量文件完成
         */
        @Override
        public void onFilesRemoved(Session session, int id, int errCode, List<String> fileNames,
            int fileCount) {
            if (errCode != 0) {
                ElneDorLog.logError(TAG, "receive Massive file error ! errCode = " + errCode);
            }
            synchronized (RENAME_LOCK) {
                fileRenameCount = 0;
            }
            // Same completion path as onFilesAdded, used for the large-batch transfer mode.
            transferView.onReceiveFinished(currentSessionId, fileNames.size(), errCode);
        }

        /**
         * 发送中的文件 通知
         */
        @Override
        public void onBytesTransferred(Session session, long bytesDone, long totalBytes) {
            // Both flags are checked under the lock so that no progress reaches the view or the
            // callback after a cancel or a reported disconnect.
            synchronized (SESSION_MAP_LOCK) {
                ElneDorLog.logInfo(TAG, "onSendFileProgress mIsCancelled " + isCancelled);
                if (!isCancelled && !isAlreadyDisconnected) {
                    transferView.onSendProgress(bytesDone, totalBytes);
                    ElneDorLog.logInfo(TAG, "onSendFileProgress bytesUpload: "
                        + bytesDone + " bytesTotal: " + totalBytes);
                    callback.onProgress(bytesDone, totalBytes,
                        getSessionId());
                }
            }
        }

        /**
         * 发送中的大量文件 通知
         */
        @Override
        public void onProgressUpdate(Session session, int id, long bytesDone, long totalBytes) {
            synchronized (SESSION_MAP_LOCK) {
                ElneDorLog.logInfo(TAG, "onSendMassiveFileProgress mIsCancelled " + isCancelled);
                if (!isCancelled && !isAlreadyDisconnected) {
                    transferView.onSendProgress(bytesDone, totalBytes);
                    ElneDorLog.logInfo(TAG, "onSendMassiveFileProgress bytesUpload: "
                        + bytesDone + " bytesTotal: " + totalBytes);
                    callback.onProgress(bytesDone, totalBytes,
                        getSessionId());
                }
            }
        }

        /**
         * 发送结果
         */
        @Override
        public void onFilesChecked(Session session, int errCode, List<String> fileNames) {
            ElneDorLog.logInfo(TAG, "onSendFileFinished code: " + errCode);
            // The session is closed before any result is reported, so onSessionClosed can run
            // while the result below is still being reported.
            closeSession();
            // Failure path: the view is told only if the user did not cancel, but the callback
            // gets the failed result and state 5 in either case.
            if (errCode != 0) {
                synchronized (SESSION_MAP_LOCK) {
                    if (!isCancelled) {
                        transferView.onSendFailed(getSessionId());
                    }
                }
                callback.reportTransferResult(1,
                    3, 1, errCode, getSessionId(),
                    getBusinessType());
                callback.reportState(5,
                    errCode, getSessionId());
            } else {
                transferView.onSendFinished();
                callback.reportTransferResult(0,
                    0, 1, errCode, getSessionId(),
                    getBusinessType());
                callback.reportState(1,
                    0, getSessionId());

                // Duration is now minus startTime in milliseconds, e.g. a start at 1,000,000 and
                // an end at 1,004,500 report 4500.
                Date endTime = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endTime);
                long durationTime = calendar.getTimeInMillis() - startTime.getTimeInMillis();

                callback.reportTransferTime(fileInfo.getDeviceId(),
                    durationTime, 1);
            }
        }

        /**
         * 大量文件发送结果
         */
        @Override
        public void onItemsUpdated(Session session, int type, int errCode, List<String> filePaths) {
            // Mirror of onFilesChecked for transfers started with sendMassiveFile (more than 500
            // paths).
            ElneDorLog.logInfo(TAG, "onSendMassiveFileFinished code: " + errCode);
            closeSession();
            if (errCode != 0) {
                synchronized (SESSION_MAP_LOCK) {
                    if (!isCancelled) {
                        transferView.onSendFailed(getSessionId());
                    }
                }

                callback.reportTransferResult(1,
                    3, 1, errCode, getSessionId(),
                    getBusinessType());
                callback.reportState(5,
                    errCode, getSessionId());
            } else {
                transferView.onSendFinished();
                callback.reportTransferResult(0,
                    0, 1, errCode, getSessionId(),
                    getBusinessType());
                callback.reportState(1,
                    0, getSessionId());

                Date endTime = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endTime);
                long durationTime = calendar.getTimeInMillis() - startTime.getTimeInMillis();

                callback.reportTransferTime(fileInfo.getDeviceId(),
                    durationTime, 1);
            }
        }

        /**
         * 接收中的大量文件 通知
         */
        @Override
        public void onChunkProgress(Session session, int id, long bytesDone, long totalBytes) {
            // Receive progress goes only to the view, keyed by currentSessionId; unlike send
            // progress, it is not passed to the callback.
            synchronized (SESSION_MAP_LOCK) {
                ElneDorLog.logInfo(TAG, "onReceiveMassiveFileProgress isAlreadyDisconnected: " + isAlreadyDisconnected);
                if (!isCancelled && !isAlreadyDisconnected) {
                    transferView.onReceiveProgress(currentSessionId, bytesDone, totalBytes);
                }
            }
            ElneDorLog.logInfo(TAG, "onReceiveMassiveFileProgress bytesUpload: "
                + bytesDone + " bytesTotal: " + totalBytes);
        }

        /**
         * 接收中的文件 通知
         */
        @Override
        public void onSpeedUpdate(Session session, long bytesDone, long totalBytes) {
            synchronized (SESSION_MAP_LOCK) {
                ElneDorLog.logInfo(TAG, "onReceiveFileProgress isAlreadyDisconnected: " + isAlreadyDisconnected);
                if (!isCancelled && !isAlreadyDisconnected) {
                    transferView.onReceiveProgress(currentSessionId, bytesDone, totalBytes);
                }
            }
            ElneDorLog.logInfo(TAG, "onReceiveFileProgress bytesUpload: "
                + bytesDone + " bytesTotal: " + totalBytes);
        }

        /**
         * 发送字节结果
         */
        @Override
        public void onStateChanged(Session session, int errCode, int errType) {
            ElneDorLog.logInfo(TAG, "onSendBytesResult code: " + errType + " bytesId: " + errCode);
            // Acts only while status is 4, which handleConfirmMsg sets just before sending bitmap
            // bytes, so only the bitmap send ends here.
            if (fileInfo == null || 4 != fileInfo.getStatus()) {
                return;
            }
            ElneDorLog.logInfo(TAG, "onSendBytesResult send bitmap finished");
            // Passes the same parsed value as both done and total, so the view shows the send as
            // complete before success or failure is applied.
            transferView.onSendProgress(Long.parseLong(fileInfo.getDeviceId()),
                Long.parseLong(fileInfo.getDeviceId()));
            if (errType != 0) {
                synchronized (SESSION_MAP_LOCK) {
                    if (!isCancelled) {
                        transferView.onSendFailed(getSessionId());
                    }
                }
            } else {
                transferView.onSendFinished();
            }
            closeSession();
        }

        /**
         * 传输错误
         */
        @Override
        public void onResultCode(Session session, int errCode) {
            ElneDorLog.logError(TAG, "onTransError: " + errCode);
            // Transfer errors are only logged; failure handling happens in the finish callbacks
            // and in onSessionClosed.
            if (session == null) {
                ElneDorLog.logError(TAG, "onTransError, session is null");
                return;
            }
        }

        @Override
        public void onRetryAttempt(Session session, int id, int errType) {
            ElneDorLog.logError(TAG, "onMassiveTaskError: " + errType);
            if (session == null) {
                ElneDorLog.logError(TAG, "onMassiveTaskError, session is null");
            }
        }



        /**
         * 会话关闭
         */
        @Override
        public void onSessionClosed(Session session) {
            // Closing of sessions happens in two phases: detecting an abnormal disconnect, then
            // removing the entry and, once none remain, reporting that the task finished.
            if (session == null) {
                ElneDorLog.logError(TAG, "onSessionClosed, session is null");
                return;
            }
            // Each session type stops its own lease timer. A control session closed with the
            // specific code checked here returns at once, leaving shared resources, entries and
            // status untouched.
            if (session.getName().equals(controlSessionName)) {
                cancelControlTimer();
                if (session.getErrorCode() == 735001) {
                    ElneDorLog.logInfo(TAG, "onControlSessionClosed, no need deal,return!");
                    return;
                }
            } else if (session.getName().equals(fileSessionName)) {
                cancelFileTimer();
            }

            // Releases the resource that onBodyReceived requests for an incoming transfer.
            HnSyncUtil.releaseShareResource();
            synchronized (RENAME_LOCK) {
                fileRenameCount = 0;
            }

            ElneDorLog.logInfo(TAG, "onSessionClosed: " + session.getName() + " " + "will be closed," + " Flags "
                + session.getSessionType() + " routeType " + session.getStatus() + " errorCode " + session.getErrorCode()
                + " isServerSide " + session.isReady() + " isAlreadyDisconnected " + isAlreadyDisconnected);

            // Rebuilt the same way registerSession built it, so the matching entry can be found
            // and removed below.
            String sessionKey = String.join(COMPARE_IDS_SEPARATOR, currentSessionId, session.getName());
            int deviceRouteType = SuperDeviceManager.getInstance().getConnTypeByMagicLinkRouteType(session.getStatus());
            String udid = SuperDeviceManager.getInstance().getUdidByNodeId(session.getPeerDeviceId());

            // 服务端异常断开 客户端异常断开
            if (session.isReady()) {
                // Receiving side: the close counts as abnormal only if the task id contains the
                // peer's udid, no disconnect was reported yet, and the error code is neither -1000
                // nor 0.
                if (currentSessionId != null && currentSessionId.contains(SuperDeviceManager.getInstance()
                    .getUdidByNodeId(session.getPeerDeviceId())) && !isAlreadyDisconnected) {
                    if (session.getErrorCode() != -1000
                        && session.getErrorCode() != 0) {
                        ElneDorLog.logWarn(TAG, "onSessionClosed server session disconnected " + "abnormally");
                        handleAbnormalDisconnect(session, currentSessionId);
                        isAlreadyDisconnected = true;
                    }
                }
            } else {
                // Sending side: the same rule, but ownership is checked with peerSessionKey
                // instead of the peer udid.
                if (currentSessionId != null && currentSessionId.contains(peerSessionKey) && !isAlreadyDisconnected) {
                    if (session.getErrorCode() != -1000
                        && session.getErrorCode() != 0) {
                        ElneDorLog.logWarn(TAG, "onSessionClosed client session disconnected abnormally");
                        handleAbnormalDisconnect(session, currentSessionId);
                        isAlreadyDisconnected = true;
                    }
                }
            }

            // An entry is removed only when it exists and the task still matches the peer, and
            // only then is the device's business status reset.
            synchronized (CANCEL_LOCK) {
                if (session.isReady()) {
                    if (sessionEntries.containsKey(sessionKey) && currentSessionId != null && currentSessionId.contains(SuperDeviceManager.getInstance().getUdidByNodeId(session.getPeerDeviceId()))) {
                        sessionEntries.remove(sessionKey);
                        SuperDeviceManager.getInstance().resetBusinessStatus(deviceRouteType, udid,
                            "DccFileCirculation");
                    }
                } else {
                    if (sessionEntries.containsKey(sessionKey) && currentSessionId != null && currentSessionId.contains(peerSessionKey)) {
                        sessionEntries.remove(sessionKey);
                        SuperDeviceManager.getInstance().resetBusinessStatus(deviceRouteType, udid,
                            "DccFileCirculation");
                    }
                }
                // For the listed codes the business property is dropped and all share tasks are
                // cleared, whether or not an entry was removed.
                if (FATAL_ERROR_CODES.contains(session.getErrorCode())) {
                    SuperDeviceManager.getInstance().removeBusinessProperty(
                        "DccFileCirculation", "binderDead");
                    ShareTaskManager.getInstance().removeAllShareTask();
                }
            }

            synchronized (CANCEL_LOCK) {
                // Only the last close of a task gets here, once the file and control entries are
                // both gone. The idle state is restored only when the callback allows it, while
                // the finish callback fires either way.
                if (sessionEntries.isEmpty()) {
                    if (callback.shouldResetStatus()) {
                        ElneDorLog.logWarn(TAG, "task queue is empty and reset status");
                        transferState = 302;
                        ShareLifeManager.getInstance().shareFinish();
                        MemoryMonitor.getInstance().markElneDorIdle();
                    }
                    // isReady() picks the side: true reports a finished receive under
                    // currentSessionId, false a finished send under the task id.
                    if (session.isReady()) {
                        callback.onReceiveTaskFinished(100,
                            currentSessionId);
                    } else {
                        callback.onSendTaskFinished(100,
                            fileInfo.getTaskId());
                    }
                }
            }
        }


        @Override
        public void onDataWritten(Session session, byte[] data) {}

        @Override
        public void onDataRead(Session session, byte[] data) {}

        @Override
        public void onBodyReceived(Session session, byte[] message) {
            // Every frame starts with an 8-byte header: a short, a short package type at bytes
            // 2–3, and an int body length at bytes 4–7. Anything shorter cannot hold the header.
            if (message == null || message.length < 8) {
                ElneDorLog.logError(TAG, "onBytesReceived, message length invalid");
                return;
            }
            ElneDorLog.logInfo(TAG, "onBytesReceived, index: " + message[0]);
            // Held until onSessionClosed releases it.
            HnSyncUtil.applyShareResource(1800000L);
            ByteUtils.bytesToShort(ByteUtils.subBytes(message, 2));
            // ByteBuffer reads big-endian, matching how the senders in this class write the
            // header, so bytes 00 02 give type 2.
            short pkgType = ByteUtils.bytesToShort(ByteUtils.subBytes(message, 2, 4));
            ElneDorLog.logWarn(TAG, "pkgType" + pkgType);
            ByteUtils.bytesToInt(ByteUtils.subBytes(message, 4, 8));
            // Type 1 carries a JSON control message from byte 8 onward; type 2 carries a Base64
            // bitmap.
            if (1 == pkgType) {
                try {
                    String strData = new String(ByteUtils.subBytes(message, 8, message.length));
                    JSONObject jsonObject = new JSONObject(strData);
                    int msgType = jsonObject.getInt("msgType");
                    ElneDorLog.logInfo(TAG, "onReceiveStatus msgType:" + msgType);
                    // msgType drives the handshake: 1 request, 2 confirm, 10 busy, 6 cancel, 7
                    // cancel reply, 8 error report, 9 close. The handlers below reply with the
                    // next message in that chain.
                    switch (msgType) {
                        case 1:
                            // A request that arrives while this side is sending (300) or receiving
                            // (301) is refused with message 10 and left unregistered.
                            if (transferState == 301
                                || transferState == 300) {
                                ElneDorLog.logInfo(TAG, "device is Receiving or sending files");
                                session.sendBytes(buildControlMsg(10));
                                return;
                            }
                            // Marked busy before anything is parsed, so a second request arriving
                            // in the meantime is refused.
                            transferState = 301;
                            // Must run before registerSession: it sets currentSessionId, which
                            // registerSession needs to build the key.
                            handleRequestMsg(session,jsonObject);
                            registerSession(session);
                            int fileType = jsonObject.getInt("fileType");
                            ElneDorLog.logInfo(TAG, "jsonObject fileType: " + fileType);
                            isCancelled = false;
                            isAlreadyDisconnected = false;
                            // For file type 1 the names go to the view unchanged; any other type
                            // gets the generated thumbnail name appended so the view lists the
                            // bitmap saved later.
                            if (fileType == 1) {
                                transferView.onReceiveStart(currentSessionId,
                                    session.getPeerDeviceId(), jsonObject);
                            } else {
                                thumbnailName = System.currentTimeMillis() + ".jpg";
                                JSONArray fileNameList = jsonObject.getJSONArray("fileNameList");
                                fileNameList.put(thumbnailName);

                                jsonObject.put("fileNameList", fileNameList);
                                ElneDorLog.logInfo(TAG, "jsonObject fileNameList: " + jsonObject);

                                transferView.onReceiveStart(currentSessionId,
                                    session.getPeerDeviceId(), jsonObject);
                            }
                            break;
                        case 2:
                            handleConfirmMsg(session);
                            registerSession(session);
                            break;
                        case 10:
                            handleBusyMsg(session);
                            break;
                        case 6:
                            handleCancelMsg(session,jsonObject);
                            break;
                        case 7:
                            handleCancelReplyMsg(session,jsonObject);
                            break;
                        case 9:
                            closeSession();
                            break;
                        case 8:
                            // A code of -101 is what buildErrorMsg sends; the answer is message 9,
                            // on which the sender closes its sessions.
                            int ret = jsonObject.getInt("code");
                            ElneDorLog.logInfo(TAG, "code = " + ret);
                            if (ret == -101) {
                                session.sendBytes(buildControlMsg(9));
                            }
                            break;
                        default:
                            ElneDorLog.logError(TAG, "unknown msgType,return");
                            break;
                    }
                } catch (JSONException e) {
                    // A bad control message resets the peer's business status so the device is not
                    // left marked busy.
                    ElneDorLog.logError(TAG, "parse json error");
                    int deviceRouteType = SuperDeviceManager.getInstance().getConnTypeByMagicLinkRouteType(session.getStatus());
                    String udid = SuperDeviceManager.getInstance().getUdidByNodeId(session.getPeerDeviceId());
                    SuperDeviceManager.getInstance().resetBusinessStatus(deviceRouteType, udid,
                        "DccFileCirculation");
                }
            } else if (2 == pkgType) {
                // The body is decoded to a bitmap and saved under thumbnailName; the receive is
                // then reported as one finished item with code 0, whatever the save result.
                String tempBitMap = new String(ByteUtils.subBytes(message, 8, message.length));
                ElneDorLog.logError(TAG, "tempBitMap" + tempBitMap);
                Bitmap bitmap = ThumbNailUtils.base64ToBitmap(tempBitMap);
                boolean isSaveSuccess = FileUtils.saveBitmap(bitmap, ShareUtils.getFileSavedDir()
                    + "/" + thumbnailName);
                transferView.onReceiveFinished(currentSessionId, 1, 0);
                ElneDorLog.logError(TAG, "isSaveSuccess" + isSaveSuccess);
            } else {
                ElneDorLog.logInfo(TAG, "receiver pkgType error");
            }
        }

        @Override
        public void onHeaderReceived(Session session, byte[] header) {}


        /**
         * 接收文件名称
         */
        @Override
        public void onFilesMoved(Session session, int type, List<String> oldNames, List<String> newNames) {
            // A null new-name list becomes an empty list so the view always gets a list object.
            List<String> renameList = newNames;
            if (newNames == null) {
                renameList = new ArrayList<>();
            }
            // The incremented count is passed with the names so the view can tell rename batches
            // apart.
            synchronized (RENAME_LOCK) {
                fileRenameCount++;
            }
            ElneDorLog.logInfo(TAG, "onFileRenameList");
            transferView.onReceiveRename(currentSessionId, oldNames, renameList, fileRenameCount);
        }


        @Override
        public void onRangeRequested(Session session, int rangeId, int timeout) {}

        @Override
        public void onRangeCompleted(Session session, int rangeId, int result) {}

        @Override
        public void onRangeFailed(Session session, int rangeId, int errorCode) {}

        @Override
        public void onRangeResumed(Session session, int rangeId, int flags) {}

        @Override
        public void onPayloadSent(Session session, byte[] data) {
            ElneDorLog.logInfo(TAG, "mSessionListener onMessageReceived");
        }

        @Override
        public void onErrorOccurred(Session session, int errorId, String errorMsg, int extraInfo) {
            TransferListener.super.onErrorOccurred(session, errorId, errorMsg, extraInfo);
        }

        /**
         * 会话打开
         */
        @Override
        public int getState(Session session) {
            // Session-opened hook. It registers, leases and times each new session, marks the
            // device busy, and runs any cancel that was queued before the open finished.
            ElneDorLog.logInfo(TAG, "onSessionOpened, session: " + session);
            if (session == null) {
                ElneDorLog.logError(TAG, "onSessionOpened, but session is null");
                return 0;
            }
            // Sessions whose isReady() is false are registered for every name; when it is true,
            // only the file session is registered here, because incoming control sessions are
            // registered when their request arrives.
            if (!session.isReady()) {
                HnSyncUtil.setContext(ElneDorApplication.getContext());
                HnSyncUtil.initPowerKit();
                registerSession(session);
            }

            if (session.isReady() && session.getName().equals(fileSessionName)) {
                HnSyncUtil.setContext(ElneDorApplication.getContext());
                HnSyncUtil.initPowerKit();
                registerSession(session);
            }

            // The first lease is taken here; the timers started below renew it every 540000 ms for
            // as long as the session stays open.
            session.leaseSession(SESSION_TIMEOUT_TH);
            if (session.getName().equals(controlSessionName)) {
                startControlTimer(session);
            } else if (session.getName().equals(fileSessionName)) {
                startFileTimer(session);
            }
            int deviceRouteType = SuperDeviceManager.getInstance().getConnTypeByMagicLinkRouteType(session.getStatus());
            String udid = SuperDeviceManager.getInstance().getUdidByNodeId(session.getPeerDeviceId());
            SuperDeviceManager.getInstance().updateBusinessStatus(1, deviceRouteType,
                udid, "DccFileCirculation");

            // A queued cancel is checked only for the file session whose name equals the fixed
            // name here; the cancel is then sent over the control session.
            if (!TextUtils.isEmpty(session.getName())
                && "com.hihonor.android.instantshare.filecirculation.File".equals(session.getName())) {
                // 收到 sessionOpen 回调后，检查当前 sessionId 是否在取消列表中。
                // 若存在，则说明在 sessionOpen 回调完成前客户端发起了取消操作，
                // 此时需立即执行该取消动作以保证取消请求被及时响应。
                if (!TextUtils.isEmpty(currentSessionId) && cancelWaitList.contains(currentSessionId)) {
                    ElneDorLog.logWarn(TAG, "onSessionOpened: this task of "
                            + CommTransUtils.maskNodeId(currentSessionId) + " is canceling.");
                    processWaitingCancel(currentSessionId);
                }
            }
            ShareLifeManager.getInstance().startSharing();
            MemoryMonitor.getInstance().markElneDorBusy();
            // Returns 0 both for a null session and after normal handling.
            return 0;
        }
    };

    /**
     * Constructor for FileTransWrapper.
     *
     * @param context context
     * @param callback callback
     */
    public FileTransWrapper(Context context, TransferCallback callback) {
        // Non-application contexts are swapped for their application context, so the wrapper does
        // not hold a shorter-lived context; with null it uses the global application context.
        if (context != null) {
            ElneDorLog.logInfo(TAG, "init FileTransWrapper");
            if (context instanceof Application) {
                this.context = context;
            } else {
                this.context = context.getApplicationContext();
            }
        } else {
            this.context = ElneDorApplication.getContext();
        }
        this.callback = callback;

    }

    /**
     * Closing goes through SessionApi; the entry itself stays in sessionEntries until
     * onSessionClosed removes it.
     */
    private static void closeSessionEntry(SessionEntry sessionEntry) {
        if (sessionEntry == null) {
            Log.w(TAG, "closeSession sessionManager is null");
            return;
        }

        Session session = sessionEntry.getSession();
        if (session == null) {
            ElneDorLog.logInfo(TAG, "session has been removed");
            return;
        }

        SessionApi.closeSession(session);
    }

    /**
     * Creates the control server first; if it fails, the file server is not attempted. The file
     * server also needs the receive directory as its root, so an empty directory path fails with
     * -1.
     */
    private int createSessionServers() {
        int errCode = SessionApi.createSessionServer("com.hihonor.android.instantshare", controlSessionName, sessionListener);
        if (errCode != 0) {
            ElneDorLog.logError(TAG, "create control SessionServer error:" + errCode);
            return -1;
        }

        // 指定文件会话管理器路径
        String recDirPath = ShareUtils.getFileSavedDir();
        if (TextUtils.isEmpty(recDirPath)) {
            ElneDorLog.logError(TAG, "initSessionServer: recDirPath is null");
            return -1;
        }
        errCode = SessionApi.createSessionServerWithRoot("com.hihonor.android.instantshare", fileSessionName, sessionListener, recDirPath);
        if (errCode != 0) {
            ElneDorLog.logError(TAG, "create file SessionServer error:" + errCode);
            return -1;
        }
        return 0;
    }

    /**
     * Receiving side tells the view the receive failed. Sending side does so only when the user
     * did not cancel, and then also reports result 1 and state 5 with the session's error code.
     */
    private void handleAbnormalDisconnect(Session session, String sessionId) {
        if (session == null || TextUtils.isEmpty(sessionId)) {
            ElneDorLog.logWarn(TAG, "dealAbnormalDisconnect: param is null.");
            return;
        }
        ElneDorLog.logInfo(TAG, "dealAbnormalDisconnect: " + session.getSessionType() + ", sessionId:" + CommTransUtils.maskNodeId(sessionId));
        if (session.isReady()) {
            transferView.onReceiveFailed(sessionId);
        } else {
            synchronized (SESSION_MAP_LOCK) {
                if (!isCancelled) {
                    transferView.onSendFailed(sessionId);
                    callback.reportTransferResult(
                            1,
                            3, 1, session.getErrorCode(), getSessionId(),
                            getBusinessType());
                    callback.reportState(5,
                            session.getErrorCode(), getSessionId());
                }
            }
        }
    }

    /**
     * Handles a refusal from a busy peer: it reports result 1 with state 12, closes both sessions,
     * updates the view and shows the busy toast for the peer's udid.
     */
    private void handleBusyMsg(Session session) {
        ElneDorLog.logInfo(TAG, "dealBusyMsg");
        callback.reportTransferResult(1,
                3, 1, 0, getSessionId(),
                getBusinessType());
        callback.reportState(12,
                0, getSessionId());
        closeSession();
        transferView.onReceiverBusy();
        String udid = SuperDeviceManager.getInstance().getUdidByNodeId(session.getPeerDeviceId());
        BusyBusinessManager.getInstance().showAbnormalToast(context, 1013,
                "", udid);
    }

    /**
     * The canceller gets message 7 from the peer. Only the side whose isReady() is false closes
     * its sessions, on a new thread so the listener thread is not held while closing.
     */
    private void handleCancelReplyMsg(Session session,JSONObject jsonObject) {
        ElneDorLog.logInfo(TAG, "dealCancelReplyMsg" + jsonObject);
        synchronized (SESSION_MAP_LOCK) {
            isCancelled = true;
            if (!session.isReady()) {
                new Thread(this::closeSessionInThread).start();
            }
        }
    }

    /**
     * The peer asked to cancel: the task id is taken from the message, the cancel is acknowledged
     * with message 7, and then the sender closes and reports state 7 on a new thread while the
     * receiver just informs the view.
     */
    private void handleCancelMsg(Session session,JSONObject jsonObject) throws JSONException {
        ElneDorLog.logInfo(TAG, "dealCancelMsg" + jsonObject);
        synchronized (SESSION_MAP_LOCK) {
            isCancelled = true;
            currentSessionId = jsonObject.getString("sessionId");
            session.sendBytes(buildControlMsg(7));
            if (!session.isReady()) {
                new Thread(this::cancelTaskInThread).start();
            } else {
                transferView.onReceiveSenderCancel(currentSessionId);
            }
        }
    }

    private void handleConfirmMsg(Session session) {
        ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] start send file");
        if (fileInfo == null) {
            ElneDorLog.logInfo(TAG, "fileInfo is null,return");
            return;
        }
        ElneDorLog.logInfo(TAG, "dealConfirmMsg fileType" + fileInfo.getDeviceType());
        // Device type 1 sends files on the file session; type 2 sends the bitmap bytes over the
        // control session; any other type closes the sessions.
        if (1 == fileInfo.getDeviceType()) {
            // A cancel queued while waiting for the confirm is sent now and the send is skipped.
            if (!TextUtils.isEmpty(fileInfo.getTaskId()) && cancelWaitList.contains(fileInfo.getTaskId())) {
                ElneDorLog.logWarn(TAG, "dealConfirmMsg: this task of "
                        + CommTransUtils.maskNodeId(fileInfo.getTaskId()) + " is canceling.");
                processWaitingCancel(fileInfo.getTaskId());
                return;
            }
            ElneDorLog.logInfo(TAG, "mFileInfo fileType" + fileInfo.getFilePaths().toString());
            int sendRet;
            // Base-version tasks send the album map so names keep their album folder; otherwise
            // the flat path list is sent.
            if (fileInfo.getVersion() == TransferTaskInfo.baseVersion) {
                sendRet = sendAlbums(session.getPeerDeviceId(), fileInfo.getFileMap());
            } else {
                sendRet = sendFiles(session.getPeerDeviceId(), fileInfo.getFilePaths());
            }
            // A failed send tells the peer with message 8 (code -101); the peer answers 9, which
            // closes the sessions here.
            if (sendRet != 0) {
                session.sendBytes(buildErrorMsg(8));
                synchronized (SESSION_MAP_LOCK) {
                    if (!isCancelled) {
                        transferView.onSendFailed(getSessionId());
                    }
                }
            }
            Log.w(TAG, "sendFile ret: " + sendRet);
        } else if (2 == fileInfo.getDeviceType()) {
            if (!TextUtils.isEmpty(fileInfo.getTaskId()) && cancelWaitList.contains(fileInfo.getTaskId())) {
                ElneDorLog.logWarn(TAG, "dealConfirmMsg: this task of "
                         + CommTransUtils.maskNodeId(fileInfo.getTaskId()) + " is canceling.");
                processWaitingCancel(fileInfo.getTaskId());
                return;
            }
            // Status 4 marks the bitmap send, so onStateChanged treats the next send result as its
            // completion.
            fileInfo.setStatus(4);
            byte[] bitmapData = fileInfo.getDeviceName().getBytes();
            int length = bitmapData.length;
            ElneDorLog.logInfo(TAG, "bitMapSize" + length);
            // Type-2 frame: header short 1, type 2, body length, then the body. A 100-byte body
            // makes a 108-byte array.
            ByteBuffer byteBuffer = ByteBuffer.allocate(length + 8);
            byteBuffer.putShort((short) 1).putShort((short) 2)
                .putInt(length).put(bitmapData);
            int sendRet = session.sendBytes(byteBuffer.array());
            Log.w(TAG, "sendFile sendRet: " + sendRet);
            // Only the callback hears of the result here; the view is updated later in
            // onStateChanged.
            if (sendRet < 0) {
                callback.reportTransferResult(1,
                    5, 2, sendRet, getSessionId(),
                    getBusinessType());
            } else {
                callback.reportTransferResult(0,
                    0, 2, 0, getSessionId(),
                    getBusinessType());

                Date endTime = new Date();
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endTime);
                long durationTime = calendar.getTimeInMillis() - startTime.getTimeInMillis();

                callback.reportTransferTime(fileInfo.getDeviceId(),
                    durationTime, 2);
            }

        } else {
            ElneDorLog.logError(TAG, "dealConfirmMsg file type error");
            closeSession();
        }
    }

    /**
     * Receiver side of the request: it adopts the sender's task id and replies with confirm
     * message 2, which starts handleConfirmMsg on the sender.
     */
    private void handleRequestMsg(Session session,JSONObject jsonObject) throws JSONException {
        ElneDorLog.logInfo(TAG, "dealRequestMsg" + jsonObject);
        currentSessionId = jsonObject.getString("sessionId");
        ElneDorLog.logInfo(TAG, "dealRequestMsg sessionId " + currentSessionId);
        session.sendBytes(buildControlMsg(2));
    }

    /**
     * Returns the task id of the current send, or an empty string when there is no task or the id
     * is empty, so the callback never gets null.
     */
    private String getSessionId() {
        if (fileInfo == null) {
            return "";
        }
        String sessionId = fileInfo.getTaskId();
        return !TextUtils.isEmpty(sessionId) ? sessionId : "";
    }

    /**
     * Reports the task's total count as the business type, or 0 when there is no task.
     */
    private int getBusinessType() {
        return fileInfo == null ? 0 : fileInfo.getTotalCount();
    }

    private void closeSessionInThread() {
        closeSession();
    }

    /**
     * Runs on its own thread from handleCancelMsg: it closes the sessions, tells the view, and
     * reports state 7 under currentSessionId.
     */
    private void cancelTaskInThread() {
        closeSession();
        transferView.onReceiverCancel();
        callback.reportState(7, 0, currentSessionId);
    }

    /**
     * Runs on the pool thread from sendFile. It copies the task id into fileInfo, builds the
     * msgType-1 request and sends it over the control session.
     */
    private void sendRequestMsg() {
        fileInfo.setStatus(1);
        fileInfo.setTaskId(currentSessionId);
        callback.reportState(11,
            0, getSessionId());
        String resStr = null;
        try {
            JSONObject resData = new JSONObject();
            resData.put("msgType", fileInfo.getStatus());
            resData.put("fileNum", fileInfo.getErrorCode());
            resData.put("fileSize", fileInfo.getDeviceId());
            resData.put("fileType", fileInfo.getDeviceType());
            resData.put("ver", fileInfo.getProgress());
            resData.put("thumbnail", fileInfo.getAppVersion());
            // File requests with more than 500 entries list only the first 3 names and pad with
            // empty strings up to the count; e.g. 600 gives 3 names and 597 blanks.
            if (fileInfo.getDeviceType() == 1 && fileInfo.getErrorCode() > 500) {
                List<String> fileNameList = fileInfo.getPendingPaths();
                JSONArray nameArray = new JSONArray();
                int i = 0;
                while (i < fileInfo.getErrorCode()) {
                    if (i < 3 && i < fileNameList.size()) {
                        nameArray.put(fileNameList.get(i));
                    } else {
                        nameArray.put("");
                    }
                    i++;
                }
                resData.put("fileNameList", nameArray);
            } else if (fileInfo.getVersion() == TransferTaskInfo.baseVersion && !fileInfo.getPendingPaths().isEmpty()) {
                List<String> nameList = fileInfo.getPendingPaths().subList(0, fileInfo.getPendingPaths().size() -1);
                nameList.add("");
                resData.put("fileNameList", new JSONArray(nameList));
            } else {
                resData.put("fileNameList", new JSONArray(fileInfo.getPendingPaths()));
            }
            resData.put("sessionId", fileInfo.getTaskId());
            resData.put("businessType", fileInfo.getTotalCount());
            resStr = resData.toString();

        } catch (JSONException e) {
            ElneDorLog.logInfo(TAG, "dealRequestMsg create jsonObject error");
        }
        // If building the JSON failed, an empty body is still framed and sent, giving an 8-byte
        // message whose length field is 0.
        byte[] sendResByte = resStr != null ? resStr.getBytes(StandardCharsets.UTF_8) : new byte[0];
        int respLen = sendResByte.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(sendResByte.length + 8);
        byteBuffer.putShort((short) 1).putShort((short) 1)
            .putInt(respLen).put(sendResByte);

        int sendConRet = sendControlBytes(byteBuffer.array(), remoteDeviceId);
        // Only a negative send result counts here; a failure to open the session is already
        // handled inside sendControlBytes.
        if (sendConRet < 0) {
            ElneDorLog.logError(TAG, "request error");
            callback.reportTransferResult(1,
                4, fileInfo.getDeviceType(), sendConRet, getSessionId(),
                getBusinessType());
            synchronized (SESSION_MAP_LOCK) {
                if (!isCancelled) {
                    transferView.onSendFailed(currentSessionId);
                }
            }
        }
    }

    /**
     * Sends cancel message 6 over the control session registered for the task, then removes the id
     * from the wait list. The key uses a fixed control-session name, so the entry is found only
     * when the session was registered under that name.
     */
    private void processWaitingCancel(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            ElneDorLog.logWarn(TAG, "processWaitingCancelTask: sessionId is null.");
            return;
        }
        String sessionKey = String.join(COMPARE_IDS_SEPARATOR, sessionId, "com.hihonor.android.instantshare.filecirculation.Control");
        SessionEntry sessionEntry;
        synchronized (CANCEL_LOCK) {
            sessionEntry = sessionEntries.get(sessionKey);
        }
        if (sessionEntry == null) {
            ElneDorLog.logWarn(TAG, "processWaitingCancelTask: the sessionManager of "
                    + CommTransUtils.maskNodeId(sessionId) + " is null.");
            return;
        }

        if (cancelWaitList.contains(sessionId)) {
            ElneDorLog.logInfo(TAG, "processWaitingCancelTask: " + CommTransUtils.maskNodeId(sessionId)
                    + " is canceling.");
            if (sessionEntry.getSession() != null) {
                sessionEntry.getSession().sendBytes(buildMsgBytes(6, sessionId));
            }
            cancelWaitList.remove(sessionId);
        } else {
            ElneDorLog.logWarn(TAG, "processWaitingCancelTask: waitCancelList not contain "
                    + CommTransUtils.maskNodeId(sessionId));
        }
    }

    /**
     * Removes the control server, then the file server; if the first removal fails, the second is
     * not attempted.
     */
    private void removeSessionServers() {
        ElneDorLog.logInfo(TAG, "start removeSessionServer");
        int errCode = SessionApi.removeSessionServer("com.hihonor.android.instantshare", controlSessionName);
        if (errCode != 0) {
            ElneDorLog.logError(TAG, "remove control SessionServer failed result= " + errCode);
            return;
        }

        errCode = SessionApi.removeSessionServer("com.hihonor.android.instantshare", fileSessionName);
        if (errCode != 0) {
            ElneDorLog.logError(TAG, "remove control SessionServer failed result= " + errCode);
            return;
        }
        ElneDorLog.logWarn(TAG, "removeSessionServer success");
    }

    /**
     * Flattens the album map into parallel lists of paths and display names ("album/file", or just
     * the file name for an empty album name); empty albums are skipped with a warning.
     */
    private int sendAlbums(String deviceUdId, ConcurrentHashMap<String, ArrayList<String>> fileInfo) {
        int ret = -1;
        if (fileInfo == null || fileInfo.isEmpty() || TextUtils.isEmpty(deviceUdId)) {
            ElneDorLog.logError(TAG, "[MagicRingTag] sendAlbums: param is null.");
            return ret;
        }
        String deviceId = deviceUdId;
        fileSessionParams.setAttribute(1, fileQos);
        long startTime = System.currentTimeMillis();
        Session session = openSession(deviceId, fileSessionName, this.fileSessionParams);
        long startTime1 = System.currentTimeMillis();
        ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendAlbums: albumNum: " + fileInfo.size()
            + ", nodeId:" + DataMasker.maskMiddle(deviceId)
            + ", openSession speedTime: " + (startTime1 - startTime));
        // Only an open, alive session is used; otherwise the failure is reported with the service
        // status as the code.
        if (session != null && session.isAlive()) {
            List<String> pathList = new ArrayList<>();
            List<String> displayNames = new ArrayList<>();
            for (String albumName : fileInfo.keySet()) {
                ArrayList<String> filePaths = fileInfo.get(albumName);
                if (filePaths != null && !filePaths.isEmpty()) {
                    for (String path : filePaths) {
                        pathList.add(path);
                        if (TextUtils.isEmpty(albumName)) {
                            displayNames.add(FileUtils.getFileNameByPath(path));
                        } else {
                            displayNames.add(albumName.trim() + "/" + FileUtils.getFileNameByPath(path));
                        }
                    }
                } else {
                    ElneDorLog.logWarn(TAG, "[MagicRingTag] sendAlbums: pathList is null.");
                }
            }
            long startTime11 = System.currentTimeMillis();
            ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendAlbums: albumNum: " + fileInfo.size()
                + ", filePathNum:" + pathList.size() + ", process path speedTime: " + (startTime11 - startTime1));
            // More than 500 paths use the large-batch call, whose positive result is mapped to 0
            // so callers see 0 for success.
            if (pathList.size() > 500) {
                ret = session.sendMassiveFile(pathList, displayNames);
                ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendAlbums: sendMassiveFile res: "
                    + ret + ", speedTime: " + (System.currentTimeMillis() - startTime11));
                if (ret > 0) {
                    ret = 0;
                }

            } else {
                ret = session.sendFile(pathList, displayNames);
                ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendAlbums: sendFile res: "
                    + ret + ", speedTime: " + (System.currentTimeMillis() - startTime11));
            }
            // State 5 is reported on failure and state 0 on success; only a failure also reports a
            // transfer result.
            callback.reportState(ret < 0
                        ? 5 : 0, ret,
                getSessionId());

            if (ret < 0) {
                callback.reportTransferResult(1,
                    3, 1, ret, getSessionId(),
                    getBusinessType());
            }
        } else {
            ElneDorLog.logError(TAG, "sendFiles, session error: " + SessionApi.queryServerStatus());
            // If a cancel was queued for this task, it is sent before the open failure is
            // reported.
            if (!TextUtils.isEmpty(currentSessionId) && cancelWaitList.contains(currentSessionId)) {
                ElneDorLog.logWarn(TAG, "sendFiles: openSession failed, this task of "
                    + CommTransUtils.maskNodeId(currentSessionId) + " is canceling.");
                processWaitingCancel(currentSessionId);
            }
            callback.reportState(4, SessionApi.queryServerStatus(), getSessionId());
            callback.reportTransferResult(1,
                2, 1, SessionApi.queryServerStatus(),
                getSessionId(), getBusinessType());
        }
        return ret;
    }

    /**
     * Same flow as sendAlbums, but each display name is just the file name taken from the path.
     */
    private int sendFiles(String remoteDeviceId, ArrayList<String> sendFiles) {
        int res = -1;
        if (sendFiles == null || sendFiles.isEmpty() || TextUtils.isEmpty(remoteDeviceId)) {
            ElneDorLog.logError(TAG, "[MagicRingTag] sendFiles: param is null.");
            return res;
        }
        String deviceId = remoteDeviceId;
        fileSessionParams.setAttribute(1, fileQos);
        long startTime = System.currentTimeMillis();
        Session session = openSession(deviceId, fileSessionName, this.fileSessionParams);
        long startTime1 = System.currentTimeMillis();
        ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendFiles: fileNum: " + sendFiles.size()
            + ", nodeId:" + DataMasker.maskMiddle(deviceId)
            + ", openSession speedTime: " + (startTime1 - startTime));

        if (session != null && session.isAlive()) {
            List<String> displayNames = new ArrayList<>();
            for (String filePath : sendFiles) {
                displayNames.add(FileUtils.getFileNameByPath(filePath));
            }
            // Above 500 files the large-batch call is used and a positive result is normalised to
            // 0; the finish arrives through onItemsUpdated instead of onFilesChecked.
            if (sendFiles.size() > 500) {
                res = session.sendMassiveFile(sendFiles, displayNames);
                ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendFiles: sendMassiveFile res: "
                    + res + ", speedTime: " + (System.currentTimeMillis() - startTime1));
                if (res > 0) {
                    res = 0;
                }

            } else {
                res = session.sendFile(sendFiles, displayNames);
                ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendFiles: sendFile res: "
                    + res + ", speedTime: " + (System.currentTimeMillis() - startTime1));
            }

            callback.reportState(res < 0
                        ? 5 : 0, res,
                getSessionId());

            if (res < 0) {
                callback.reportTransferResult(1,
                    3, 1, res, getSessionId(),
                    getBusinessType());
            }


        } else {
            ElneDorLog.logError(TAG, "sendFiles, session error: " + SessionApi.queryServerStatus());
            if (!TextUtils.isEmpty(currentSessionId) && cancelWaitList.contains(currentSessionId)) {
                ElneDorLog.logWarn(TAG, "sendFiles: openSession failed, this task of "
                    + CommTransUtils.maskNodeId(currentSessionId) + " is canceling.");
                processWaitingCancel(currentSessionId);
            }
            callback.reportState(4, SessionApi.queryServerStatus(), getSessionId());
            callback.reportTransferResult(1,
                2, 1, SessionApi.queryServerStatus(),
                getSessionId(), getBusinessType());
        }

        return res;
    }

    /**
     * Builds a control message for the current task id.
     */
    private byte[] buildControlMsg(int msgType) {
        return buildMsgBytes(msgType, currentSessionId);
    }

    /**
     * Frames {msgType, ver 1, sessionId} as a type-1 package: header short 1, short 1, int length,
     * then the JSON bytes.
     */
    private byte[] buildMsgBytes(int msgType, String sessionId) {
        String resStr = null;
        try {
            JSONObject resData = new JSONObject();
            resData.put("msgType", msgType);
            resData.put("ver", 1);
            resData.put("sessionId", sessionId);
            resStr = resData.toString();

        } catch (JSONException e) {
            ElneDorLog.logError(TAG, "dealRequestMsg create jsonObject error");
        }
        byte[] sendResByte = resStr != null ? resStr.getBytes() : new byte[0];
        int respLen = sendResByte.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(sendResByte.length + 8);
        byteBuffer.putShort((short) 1).putShort((short) 1)
            .putInt(respLen).put(sendResByte);
        return byteBuffer.array();
    }

    /**
     * Same frame as buildMsgBytes but with code -101 added, which the peer's message-8 handler
     * looks for.
     */
    private byte[] buildErrorMsg(int msgType) {
        String resStr = null;
        try {
            JSONObject resData = new JSONObject();
            resData.put("msgType", msgType);
            resData.put("ver", 1);
            resData.put("sessionId", currentSessionId);
            resData.put("code", -101);
            resStr = resData.toString();

        } catch (JSONException e) {
            ElneDorLog.logError(TAG, "dealRequestMsg create jsonObject error");
        }
        byte[] sendResByte = resStr != null ? resStr.getBytes() : new byte[0];
        int respLen = sendResByte.length;
        ByteBuffer byteBuffer = ByteBuffer.allocate(sendResByte.length + 8);
        byteBuffer.putShort((short) 1).putShort((short) 1)
            .putInt(respLen).put(sendResByte);
        return byteBuffer.array();
    }

    /**
     * Needs currentSessionId to be set first; the key joins it with the session name. Registering
     * the same key again replaces the earlier entry.
     */
    private void registerSession(Session session) {
        ElneDorLog.logError(TAG, "setSessionByDeviceUdId mSessionId " + DataMasker.maskMiddle(currentSessionId));
        if (session == null || currentSessionId == null) {
            ElneDorLog.logError(TAG, "session is null return");
            return;
        }
        synchronized (CANCEL_LOCK) {
            SessionEntry sessionEntry = new SessionEntry();
            sessionEntry.setSession(session);
            String sessionKey = String.join(COMPARE_IDS_SEPARATOR, currentSessionId, session.getName());
            sessionEntries.put(sessionKey, sessionEntry);
        }
    }

    /**
     * One-shot timer that fires after 540000 ms, renews the lease and reschedules itself on a new
     * Timer, because a cancelled Timer cannot be used again.
     */
    private void startControlTimer(Session mSession) {
        if (mSession == null) {
            return;
        }
        ElneDorLog.logInfo(TAG, "startControlTimer");
        // Stops any previous control timer so only one renewal chain runs for the control session.
        cancelControlTimer();
        controlTimer = new Timer();
        controlTimerTask = new TimerTask() {
            @Override
            public void run() {
                ElneDorLog.logInfo(TAG, "update Control lease time");
                mSession.leaseSession(SESSION_TIMEOUT_TH);
                cancelControlTimer();
                startControlTimer(mSession);
            }
        };
        controlTimer.schedule(controlTimerTask, 540000L);
    }

    /**
     * Same renewal chain as startControlTimer, kept in separate fields for the file session.
     */
    private void startFileTimer(Session mSession) {
        if (mSession == null) {
            return;
        }
        ElneDorLog.logInfo(TAG, "startFileTimer");
        cancelFileTimer();
        fileTimer = new Timer();
        fileTimerTask = new TimerTask() {
            @Override
            public void run() {
                ElneDorLog.logInfo(TAG, "update File lease time");
                mSession.leaseSession(SESSION_TIMEOUT_TH);
                cancelFileTimer();
                startFileTimer(mSession);
            }
        };
        fileTimer.schedule(fileTimerTask, 540000L);
    }

    /**
     * Cancelling both the task and the Timer ends the chain and lets the Timer's thread stop; null
     * fields are skipped.
     */
    private void cancelControlTimer() {
        if (controlTimerTask != null) {
            controlTimerTask.cancel();
        }
        if (controlTimer != null) {
            controlTimer.cancel();
        }
    }

    private void cancelFileTimer() {
        if (fileTimerTask != null) {
            fileTimerTask.cancel();
        }
        if (fileTimer != null) {
            fileTimer.cancel();
        }
    }

    /**
     * Requires init to have run first, since transferView is set only there.
     */
    public void addToSendingList(String deviceName, String filePath, int fileCount, String sessionId, boolean isSuperDevice) {
        transferView.addToSendingList(deviceName, filePath, fileCount, sessionId, isSuperDevice);
    }

    /**
     *  Method to cancel the file transmission.
     *
     * @param sessionId session id of file
     */
    public void cancelTransport(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) {
            ElneDorLog.logWarn(TAG, " cancelTransportFile: sessionId is null.");
            return;
        }

        ElneDorLog.logInfo(TAG, "cancelTransportFile: " + CommTransUtils.maskNodeId(sessionId));
        // The flag is set first, so progress and failure notices stop even while the cancel
        // message is still pending.
        synchronized (SESSION_MAP_LOCK) {
            isCancelled = true;
        }


        // If a control session is registered for the task, cancel message 6 is sent at once;
        // otherwise the id waits in cancelWaitList until a session opens, the confirm arrives, or
        // the open fails.
        String sessionKey = String.join(COMPARE_IDS_SEPARATOR, sessionId, controlSessionName);
        synchronized (CANCEL_LOCK) {
            if (sessionEntries.containsKey(sessionKey)) {
                SessionEntry entry = sessionEntries.get(sessionKey);
                Session session = entry.getSession();
                if (session != null) {
                    session.sendBytes(buildMsgBytes(6, sessionId));
                }
            } else {
                ElneDorLog.logWarn(TAG, "cancelTransportFile: add "
                    + CommTransUtils.maskNodeId(sessionId) + " to WaitCancelSessionIdList");
                cancelWaitList.add(sessionId);
            }
        }
    }

    /**
     * close session.
     */
    public void closeSession() {
        // Closes the file session before the control session for the current task; onSessionClosed
        // then removes the entries and reports that the task finished.
        ElneDorLog.logInfo(TAG, "closeSession");

        synchronized (CANCEL_LOCK) {
            String fileSessionKey = String.join(COMPARE_IDS_SEPARATOR, currentSessionId, fileSessionName);
            if (sessionEntries.containsKey(fileSessionKey)) {
                SessionEntry sessionEntry = sessionEntries.get(fileSessionKey);
                closeSessionEntry(sessionEntry);
            }

            String controlSessionKey = String.join(COMPARE_IDS_SEPARATOR, currentSessionId, controlSessionName);
            if (sessionEntries.containsKey(controlSessionKey)) {
                SessionEntry sessionEntry = sessionEntries.get(controlSessionKey);
                closeSessionEntry(sessionEntry);
            }
        }
    }

    /**
     * deInit Session.
     */
    public void deInit() {
        // Stops the session servers before unbinding the remote service.
        ElneDorLog.logInfo(TAG, "magicLink deInit...");
        removeSessionServers();
        SessionApi.unbindRemoteService("com.hihonor.android.instantshare");

    }

    /**
     * Initialize Session.
     *
     * @param context context.
     */
    public void init(Context context, String sessionId, String deviceSessionId) {
        // Must run before any transfer: it sets both session names, which every key and server
        // call uses, and gets the view manager. The create result is not checked.
        ElneDorLog.logInfo(TAG, "magicLink init...");
        this.context = context;
        this.controlSessionName = sessionId;
        this.fileSessionName = deviceSessionId;
        isAlreadyDisconnected = false;
        transferView = FileCirculationViewManager.getInstance(context);
        createSessionServers();
    }

    /**
     * Uses the view manager's pending devices; false before init.
     */
    public boolean isTransferring() {
        return transferView != null ? transferView.hasPendingDevices() : false;
    }

    /**
     * cancel the file trans to others device.
     */
    public void cancelSendToDevice(NearByDeviceEx deviceEx) {
        if (deviceEx == null) {
            ElneDorLog.logInfo(TAG, "onMagicRingSendCancel: deviceEx is null.");
            return;
        }
        transferView.onSenderCancel(deviceEx);
    }

    /**
     * Establish a DCC link to the target device.
     *
     * @param remoteDeviceId Opposite device
     * @param sessionName session id
     */
    public Session openSession(String remoteDeviceId, String sessionName, SessionAttribute attrs) {
        // A live session already registered for the current task and name is reused. Otherwise a
        // new one is opened with the name used for both ends, and it is registered later by the
        // session-opened hook.
        if (TextUtils.isEmpty(remoteDeviceId)) {
            ElneDorLog.logError(TAG, "openSession: remoteDevId is null");
            return null;
        }

        ElneDorLog.logInfo(TAG, "open session...");
        Session session = null;
        synchronized (CANCEL_LOCK) {
            String sessionKey = String.join(COMPARE_IDS_SEPARATOR, currentSessionId, sessionName);
            if (sessionEntries.containsKey(sessionKey)) {
                SessionEntry entry = sessionEntries.get(sessionKey);
                session = entry.getSession();
            }
        }

        if (session != null && session.isAlive()) {
            Log.w(TAG, "openSession: session exist: " + session);
            return session;
        }

        session = SessionApi.openSession(sessionName, sessionName, remoteDeviceId, attrs);
        if (session != null && session.isAlive()) {
            return session;
        } else {
            ElneDorLog.logError(TAG, "session error: " + SessionApi.queryServerStatus());
            return null;
        }
    }

    /**
     * send the control message byte.
     *
     * @param message control message byte.
     * @param remoteDevId remote device ID.
     */
    public int sendControlBytes(byte[] message, String remoteDevId) {
        // Maps the device id to a node id; a second lookup is made if the first returns empty.
        String deviceId = SuperDeviceManager.getInstance().getNodeId(remoteDevId);
        ElneDorLog.logInfo(TAG, "sendConByte first get nodeId" + DataMasker.maskMiddle(deviceId));
        // Stays 0 when the session cannot be opened, so callers see a negative value only when
        // sendBytes fails.
        int res = 0;
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = SuperDeviceManager.getInstance().getNodeId(remoteDevId);
            ElneDorLog.logInfo(TAG, "sendConByte second get nodeId" + DataMasker.maskMiddle(deviceId));
        }

        controlSessionParams.setAttribute(1,
            controlQos);
        long startTime = System.currentTimeMillis();
        Session session = openSession(deviceId, controlSessionName, this.controlSessionParams);
        long startTime1 = System.currentTimeMillis();
        if (session != null && session.isAlive()) {
            ElneDorLog.logInfo(TAG, "[MagicRingTag][TransTag] sendConByte: change state to wait receive, openSession speedTime: " + (startTime1 - startTime));
            // State 10 is reported before sending, marking the wait for the peer's reply.
            callback.reportState(10, 0, getSessionId());
            res = session.sendBytes(message);
            Log.w(TAG, "sendConByte res: " + res);
            if (res < 0) {
                callback.reportState(3, res, getSessionId());
                callback.reportTransferResult(1,
                    3, 1, res, getSessionId(),
                    getBusinessType());
            }
        } else {
            // Open failure: it reports result 1 and state 2, resets the business status, returns
            // to idle if the callback allows, tells the view unless cancelled, and reports the
            // send task as finished.
            ElneDorLog.logError(TAG, "sendConByte, session error: " + SessionApi.queryServerStatus());
            callback.reportTransferResult(1,
                1, 1, SessionApi.queryServerStatus(),
                getSessionId(), getBusinessType());
            callback.reportState(2,
                SessionApi.queryServerStatus(), getSessionId());
            AtomicInteger deviceRouteType = new AtomicInteger(SuperDeviceManager.getInstance()
                .getConnTypeByMagicLinkRouteType(2));
            AtomicReference<String> udid = new AtomicReference<>(SuperDeviceManager.getInstance()
                .getUdidByNodeId(SuperDeviceManager.getInstance().getNodeId(remoteDevId)));
            deviceRouteType.set(SuperDeviceManager.getInstance()
                .getConnTypeByMagicLinkRouteType(2));
            udid.set(SuperDeviceManager.getInstance().getUdidByNodeId(SuperDeviceManager.getInstance().getNodeId(remoteDevId)));
            SuperDeviceManager.getInstance().resetBusinessStatus(deviceRouteType.get(),
                udid.get(), "DccFileCirculation");

            if (callback.shouldResetStatus()) {
                ElneDorLog.logWarn(TAG, "sendConByte open session error and reset status");
                transferState = 302;
            }
            synchronized (SESSION_MAP_LOCK) {
                if (!isCancelled) {
                    transferView.onSendFailed(currentSessionId);
                }
            }
            callback.onSendTaskFinished(100,
                currentSessionId);
        }
        return res;
    }

    /**
     * send file.
     *
     * @param sessionId session id
     * @param remoteDeviceId remote device id
     * @param info file which need to send
     */
    public void sendFile(String sessionId, String peerSessionKey, String remoteDeviceId, TransferTaskInfo info) {
        ElneDorLog.logInfo(TAG, "sendFile sessionId " + DataMasker.maskMiddle(sessionId));
        // The state is set to sending after the null check. fileInfo is set before the request
        // runs on the pool thread, and sendRequestMsg reads it.
        if (sessionId == null || peerSessionKey == null || remoteDeviceId == null || info == null) {
            ElneDorLog.logError(TAG, "params is null,return");
            return;
        }
        transferState = 300;
        AtomicInteger deviceRouteType = new AtomicInteger(SuperDeviceManager.getInstance()
            .getConnTypeByMagicLinkRouteType(2));
        AtomicReference<String> udid = new AtomicReference<>(SuperDeviceManager.getInstance()
            .getUdidByNodeId(SuperDeviceManager.getInstance().getNodeId(remoteDeviceId)));
        // The device is marked busy with business status 2 before the request is sent; the
        // receiver marks 1 in its session-opened hook.
        SuperDeviceManager.getInstance().updateBusinessStatus(2,
            deviceRouteType.get(), udid.get(), "DccFileCirculation");
        Date endTime = new Date();
        startTime.setTime(endTime);

        this.currentSessionId = sessionId;
        this.peerSessionKey = peerSessionKey;
        this.remoteDeviceId = remoteDeviceId;
        this.fileInfo = info;
        isCancelled = false;
        isAlreadyDisconnected = false;

        // The view gets the count and size, parsed from the stored device id, before the request
        // is queued; a value that is not a number throws here.
        transferView.onSendStart(info.getErrorCode(), Long.parseLong(this.fileInfo.getDeviceId()));
        ThreadPoolUtil.getInstance().execute(this::sendRequestMsg);
    }

    /**
     * Receives every result, state, progress and timing report from this class, keyed by task id.
     * shouldResetStatus decides whether a finished or failed task returns the state to idle.
     */
    public interface TransferCallback{
        void reportTransferResult(int stage, int eventAction, int transInfo, int errorCode, String sessionName, int businessType);
        void reportState(int stage, int errorCode, String sessionName);
        void onProgress(long bytesDone, long totalBytes, String sessionName);
        void onReceiveTaskFinished(int taskType, String sessionId);
        /**
         * Callers pass the value sent as the request's fileSize together with the elapsed
         * milliseconds and the transfer kind, 1 for files and 2 for the bitmap.
         */
        void reportTransferTime(String totalSize,long transTime, int transType);
        boolean shouldResetStatus();
        void onSendTaskFinished(int taskType, String sessionId);
    }

    /**
     * Holds one open session in sessionEntries; the session may be replaced or left null.
     */
    public static class SessionEntry {
        private Session session;

        SessionEntry(){}

        Session getSession() {
            return session;
        }

        void setSession(Session session) {
            this.session = session;
        }
    }
}
