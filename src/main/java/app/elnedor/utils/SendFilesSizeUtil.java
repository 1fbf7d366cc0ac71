/*
 * Works out a send task's total byte size when it is still unknown, then reports the start of the
 * send with a category taken from the receiving device's type. checkFilesSizeAndReportSendStart
 * picks the device type, using 100 for devices flagged by isMTADevice and 101 for those flagged by
 * isIOSDevice. If the task's total is 0 it posts a message to a worker HandlerThread. The worker's
 * SizeHandler adds up the file sizes into the SendBean and then reports. Any other task is
 * reported at once on the caller's thread. One instance serves the process, and it keeps the
 * Context from the first getInstance call.
 */
package app.elnedor.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.file.FileUtils;

import com.hihonor.android.elnedor.common.NearByDeviceEx;
import com.hihonor.android.elnedor.common.SendBean;

import java.util.List;

public class SendFilesSizeUtil {
    private static final String TAG = "SendFilesSizeUtil";

    /**
     * Only isEnabled and setEnabled read or write this flag; no other method here checks it.
     */
    private boolean enabled = false;

    private final Context context;

    /**
     * Bound to the worker looper, so posted tasks run one at a time, in the order they were
     * posted, away from the caller's thread.
     */
    private final Handler handler;

    private SendFilesSizeUtil(Context context) {
        this.context = context;
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet alive.
        workerThread = new HandlerThread(TAG);
        workerThread.start();
        handler = new SizeHandler(workerThread.getLooper());
    }

    /**
     * Handler that computes the files size and reports the send start off the caller's thread.
     */
    private class SizeHandler extends Handler {

        SizeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Code 0 is the only message posted here, with obj set to the SendBean and arg1 to the
            // device type; anything else is ignored.
            if (msg.what == 0) {
                if (msg.obj instanceof SendBean) {
                    SendBean info = (SendBean) msg.obj;
                    int deviceType = msg.arg1;
                    // The size must be filled in first, because the report reads getTotalSize from
                    // the same bean.
                    checkFilesSize(info);
                    reportStartSend(info, deviceType);
                }
            }
        }
    }

    private static volatile SendFilesSizeUtil instance;

    private HandlerThread workerThread;

    /**
     * Sums the sizes only when the recorded total is 0 and there is at least one URI, e.g. files
     * of 100, 200 and 0 bytes store 300. A NullPointerException is logged, and setTotalSize is
     * then skipped.
     */
    private void checkFilesSize(SendBean info) {
        try {
            List<Uri> uriList = info.getUriList();
            long totalSize = info.getTotalSize();
            if (totalSize == 0L && uriList != null && !uriList.isEmpty()) {
                long currentTotalSize = 0;
                for (Uri uri : uriList) {
                    long uriSize = FileUtils.getFileSize(uri, context);
                    currentTotalSize += uriSize;
                }
                info.setTotalSize(currentTotalSize);
            }
        } catch (NullPointerException e1) {
            ElneDorLog.logError(TAG, "doCheckFilesSize null pointer");
        }

    }

    /**
     * The count is the URI list's size, else getTotalNum when the send type is not -1, else 0.
     * Types 3, 254, 6, 7 and 9 map to category 0, types 1 and 2 to 1, type 5 to 2 and type 4 to 3;
     * types 10, 100 and 101 pass through unchanged. Any other type is only logged and not
     * reported. Example: type 2, 4 URIs and 1024 bytes report (4, 1024, 1, sendType).
     */
    private void reportStartSend(SendBean info, int deviceType) {
        ElneDorLog.detailLog(TAG, "doReportStartSend TotalSize = ", info.getTotalSize());
        int num = 0;
        if (info.getUriList() != null) {
            num = info.getUriList().size();
        } else if (info.getSendType() != -1) {
            num = (int) info.getTotalNum();
        }
        // map the device type to the category used by the report
        if (deviceType == 3
                || deviceType == 254
                || deviceType == 6
                || deviceType == 7
                || deviceType == 9) {
            DataReport.reportStartSend(num, info.getTotalSize(), 0, info.getSendType());
        } else if (deviceType == 1
                || deviceType == 2) {
            DataReport.reportStartSend(num, info.getTotalSize(), 1, info.getSendType());
        } else if (deviceType == 4) {
            DataReport.reportStartSend(num, info.getTotalSize(), 3, info.getSendType());
        } else if (deviceType == 5) {
            DataReport.reportStartSend(num, info.getTotalSize(), 2, info.getSendType());
        } else if (deviceType == 10) {
            DataReport.reportStartSend(num, info.getTotalSize(), 10, info.getSendType());
        } else if (deviceType == 100) {
            DataReport.reportStartSend(num, info.getTotalSize(), 100, info.getSendType());
        } else if (deviceType == 101) {
            DataReport.reportStartSend(num, info.getTotalSize(), 101, info.getSendType());
        } else {
            ElneDorLog.detailLog(TAG, "DeviceType is ", deviceType);
        }
    }

    /**
     * return the singleton instance.
     */
    public static SendFilesSizeUtil getInstance(Context context) {
        // Double-checked locking on the volatile field; the context is used only when the first
        // instance is built, and later contexts are ignored.
        if (instance == null) {
            synchronized (SendFilesSizeUtil.class) {
                if (instance == null) {
                    instance = new SendFilesSizeUtil(context);
                }
            }
        }
        return instance;
    }

    /**
     * Method to send task to the handler to deal with.
     */
    public void checkFilesSizeAndReportSendStart(NearByDeviceEx info, SendBean taskInfo) {
        ElneDorLog.detailLog(TAG, " checkFilesSizeAndReportSendStart enter");
        int deviceType = info.getNearbyDevice().getDeviceType();
        // The MTA check runs first, so a device that answers true to both checks gets 100.
        if (info.isMTADevice()) {
            deviceType = 100;
        } else if (info.isIOSDevice()) {
            deviceType = 101;
        }

        // A zero total is taken to mean the size is not yet known, so the sizing work moves to the
        // worker thread; a known size is reported at once.
        if (taskInfo.getTotalSize() == 0L) {
            Message msg = Message.obtain();
            msg.obj = taskInfo;
            msg.arg1 = deviceType;
            msg.what = 0;
            handler.sendMessage(msg);
        } else {
            reportStartSend(taskInfo, deviceType);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }
}
