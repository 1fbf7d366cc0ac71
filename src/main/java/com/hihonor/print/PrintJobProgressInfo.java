/*
 * Carries a print job's progress between processes. It holds a state code, status text, reason
 * code, fractional progress, completed-file count and current file name, plus three lists: the
 * job's files, its failed files and the reasons for those failures. writeToParcel and the Parcel
 * constructor move the fields in one fixed order, so a field added to one must go into the other
 * at the same position. The string setters swap null for an empty string. The list getters and
 * setters work with FileInfo.copy() results and rebuilt FileFailReason objects. updateFailFileInfo
 * stores its arguments as given and keeps failed files and reasons index-aligned under a lock.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 打印作业进度信息
 */
public class PrintJobProgressInfo implements Parcelable {
    /**
     * 获取错误码-未知原因
     */
    public static final int FAIL_REASON_UNKNOWN = 0;

    /**
     * 获取错误码-没纸
     */
    public static final int FAIL_REASON_NO_PAPERS = 1;

    /**
     * 获取错误码-文件加密
     */
    public static final int FAIL_REASON_ENCRYPTED_PDF = 2;

    /**
     * 获取错误码-连接超时
     */
    public static final int FAIL_REASON_CONNECT = 3;

    /**
     * 获取错误码-文件转换失败
     */
    public static final int FAIL_REASON_FILE_CONVERT_NOT_FIT = 4;

    /**
     * 获取状态码-创建
     */
    public static final int STATE_CREATED = 1;

    /**
     *  获取状态码-队列
     */
    public static final int STATE_QUEUED = 2;

    /**
     * 获取状态码- 开始
     */
    public static final int STATE_STARTED = 3;

    /**
     * 获取状态码-阻塞
     */
    public static final int STATE_BLOCKED = 4;

    /**
     * 获取状态码-完成
     */
    public static final int STATE_COMPLETED = 5;

    /**
     * 获取状态码-失败
     */
    public static final int STATE_FAILED = 6;

    /**
     * 获取状态码-取消
     */
    public static final int STATE_CANCELED = 7;

    /**
     * 获取状态码-转换失败
     */
    public static final int STATE_SOME_FILE_CONVERT_FAIL = 1005;

    /**
     * 获取状态码-取消中
     */
    public static final int STATE_CANCELLING = 1006;

    /**
     * 获取状态码-当前文件变更
     */
    public static final int CURRENT_PRINT_FILE_CHANGE = 1007;

    /**
     * 获取状态码-部分完成
     */
    public static final int STATE_PART_COMPLETED = 1008;

    /**
     * 获取状态码-部分失败
     */
    public static final int STATE_PART_FAILED = 1009;

    /**
     * 基准值
     */
    public static final int BASE_CONVERT = 2000;

    /**
     * 基准值
     */
    private static final int BASE = 1000;

    /**
     * 打印任务完成 进度1.0f
     */
    private static final float PRINT_JOB_COMPLETED = 1.0f;

    private static final String TAG = "PrintJobProgressInfo";

    /**
     * Rebuilds an instance through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<PrintJobProgressInfo> CREATOR =
            new Parcelable.Creator<PrintJobProgressInfo>() {
                @Override
                public PrintJobProgressInfo createFromParcel(Parcel source) {
                    return new PrintJobProgressInfo(source);
                }

                @Override
                public PrintJobProgressInfo[] newArray(int size) {
                    return new PrintJobProgressInfo[size];
                }
            };

    /**
     * Only updateFailFileInfo takes this lock; the other setters and getters run without it.
     */
    private final Object mLock = new Object();

    /**
     * 状态码
     */
    private int mState;

    /**
     * 状态
     */
    private String mStatus = "";

    /**
     * 错误码
     */
    private int mReasonCode;

    /**
     * 进度
     */
    private float mProgress;

    /**
     * 已完成文件数量
     */
    private int mCompleteFileNum;

    /**
     * 当前打印的文件名称
     */
    private String mCurrentFileName = "";

    /**
     * 本次打印任务的文件列表
     */
    private List<FileInfo> mFileInfos = new ArrayList<>();

    /**
     * 本次打印任务的失败的文件列表
     */
    private List<FileInfo> mFailFileInfos = new ArrayList<>();

    /**
     * 本次打印存在的失败原因列表
     */
    private List<FileFailReason> mFailFileReasons = new ArrayList<>();

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public int getReasonCode() {
        return mReasonCode;
    }

    /**
     * 获取进度值
     *
     * @return 进度值
     */
    public float getProgress() {
        return mProgress;
    }

    /**
     * 获取当前打印的文件名称
     *
     * @return 当前打印的文件名称
     */
    public String getCurrentPrintFile() {
        // mCurrentFileName can be null after the Parcel constructor, because readString may return
        // null; callers still get a non-null string.
        return mCurrentFileName != null ? mCurrentFileName : "";
    }

    /**
     * 获取状态码
     *
     * @return 状态码
     */
    public int getCurrentStateCode() {
        return mState;
    }

    /**
     * 获取状态
     *
     * @return 状态
     */
    public String getStatus() {
        // Same null fallback as getCurrentPrintFile, for a status read from a parcel.
        return mStatus != null ? mStatus : "";
    }

    /**
     * 已完成文件数量
     *
     * @return 已完成文件数量
     */
    public int getCompleteFileNumber() {
        return mCompleteFileNum;
    }

    /**
     * 当前job总共打印的文件个数
     *
     * @return 当前打印的文件个数
     */
    public int getTotalFileNumber() {
        // Counted from the list length, so it follows every setFileInfos call.
        return mFileInfos.size();
    }

    /**
     * 获取失败的文件总数
     *
     * @return 失败的文件总数
     */
    public int getFailFileNumber() {
        // Counts every failed file, including those added by updateFailFileInfo.
        return mFailFileInfos.size();
    }

    /**
     * 获取打印列表
     *
     * @return 打印列表
     */
    public ArrayList<FileInfo> getFileInfos() {
        // Builds a new list of FileInfo.copy() results, so adding or removing entries in the
        // returned list leaves this instance's list unchanged.
        if (mFileInfos != null) {
            ArrayList<FileInfo> fileInfosArrayList = new ArrayList<>();
            for (FileInfo fileInfo : mFileInfos) {
                fileInfosArrayList.add(fileInfo.copy());
            }
            return fileInfosArrayList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 获取打印失败列表
     *
     * @return 打印失败列表
     */
    public ArrayList<FileInfo> getFailFileInfos() {
        if (mFailFileInfos != null) {
            ArrayList<FileInfo> fileInfosArrayList = new ArrayList<>();
            for (FileInfo fileInfo : mFailFileInfos) {
                fileInfosArrayList.add(fileInfo.copy());
            }
            return fileInfosArrayList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 获取打印失败原因列表
     *
     * @return 打印失败原因列表
     */
    public ArrayList<FileFailReason> getFileFailReason() {
        if (mFailFileReasons != null) {
            ArrayList<FileFailReason> list = new ArrayList<>();
            for (FileFailReason fileFailReason : mFailFileReasons) {
                // Each reason is rebuilt from its status, error code and period as a new object.
                list.add(new FileFailReason(fileFailReason.getStatus(), fileFailReason.getErrorcode(),
                        fileFailReason.getPeriod()));
            }
            return list;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 设置错误码
     *
     * @param reasonCode 错误码
     */
    public void setReasonCode(int reasonCode) {
        mReasonCode = reasonCode;
    }

    /**
     * 设置进度值
     *
     * @param progress 进度值
     */
    public void setProgress(float progress) {
        this.mProgress = progress;
    }

    /**
     * 设置当前打印的文件名称
     *
     * @param currentPrintFile 当前打印的文件名称
     */
    public void setCurrentPrintFile(String currentPrintFile) {
        // Null becomes an empty string, which the getter and hashCode rely on.
        if (currentPrintFile != null) {
            this.mCurrentFileName = currentPrintFile;
        } else {
            this.mCurrentFileName = "";
        }
    }

    /**
     * 设置打印文件列表
     *
     * @param fileInfos 打印文件列表
     */
    public void setFileInfos(List<FileInfo> fileInfos) {
        // Appends copies to the list already held instead of replacing it. For example, two calls
        // with two files each leave getTotalFileNumber at 4. Only null resets the list to empty.
        if (fileInfos != null) {
            for (FileInfo fileInfo : fileInfos) {
                mFileInfos.add(fileInfo.copy());
            }
        } else {
            mFileInfos = new ArrayList<>();
        }
    }

    /**
     * 设置打印失败文件的列表
     *
     * @param failFileInfos 打印失败文件的列表
     */
    public void setFailFileInfos(ArrayList<FileInfo> failFileInfos) {
        // Appends like setFileInfos: earlier failed files stay, and null empties the list.
        if (failFileInfos != null) {
            int failFileNum = failFileInfos.size();
            for (int i = 0; i < failFileNum; i++) {
                mFailFileInfos.add(failFileInfos.get(i).copy());
            }
        } else {
            mFailFileInfos = new ArrayList<>();
        }
    }

    /**
     * 设置文件打印失败原因列表
     *
     * @param failFileReasons 打印失败的文件的对应原因
     */
    public void setFileFailReason(ArrayList<FileFailReason> failFileReasons) {
        // Also appends; reasons added here line up with failed files only if both lists are filled
        // in the same order.
        if (failFileReasons != null) {
            for (FileFailReason fileFailReason : failFileReasons) {
                mFailFileReasons.add(new FileFailReason(fileFailReason.getStatus(), fileFailReason.getErrorcode(),
                        fileFailReason.getPeriod()));
            }
        } else {
            mFailFileReasons = new ArrayList<>();
        }
    }

    /**
     * 设置已完成的文件数量
     *
     * @param completeFileNumber 已完成文件数量
     */
    public void setCompleteFileNumber(int completeFileNumber) {
        mCompleteFileNum = completeFileNumber;
    }

    /**
     * 设置当前状态码
     *
     * @param stateCode 当前状态码
     */
    public void setCurrentStateCode(int stateCode) {
        this.mState = stateCode;
    }

    /**
     * 设置状态
     *
     * @param status 状态
     */
    public void setStatus(String status) {
        if (status != null) {
            this.mStatus = status;
        } else {
            this.mStatus = "";
        }
    }

    /**
     * 更新当前打印失败的文件以及相应的错误原因
     *
     * @param info 当前打印的文件信息
     * @param reason 当前打印失败的信息
     */
    public void updateFailFileInfo(FileInfo info, FileFailReason reason) {
        // Nothing changes unless both arguments are non-null. A file already present, found by
        // equals, has its reason replaced at its own index. A new file is appended along with its
        // reason.
        synchronized (mLock) {
            if (info != null && reason != null) {
                if (mFailFileInfos.contains(info)) {
                    int idx = mFailFileInfos.indexOf(info);
                    // Example: the file is at index 2 and only 1 reason is stored. Two empty
                    // reasons are added, making the size 3, and then set overwrites index 2.
                    while (mFailFileReasons.size() <= idx) {
                        // Files before it without a reason get an empty one, so that each reason
                        // stays at its file's index.
                        mFailFileReasons.add(new FileFailReason("", 0, 0));
                    }
                    mFailFileReasons.set(idx, reason);
                } else {
                    // Appends to both lists; they stay aligned as long as they were the same
                    // length before the call.
                    mFailFileInfos.add(info);
                    mFailFileReasons.add(reason);
                }
            }
        }
    }

    @Override
    public int hashCode() {
        // Mixes the scalar fields and both strings with factor 31 and leaves the lists out. This
        // stays consistent with equals, which compares more than it hashes.
        int result = 31 + mState;
        result = result * 31 + mStatus.hashCode();
        result = result * 31 + mReasonCode;
        result = result * 31 + Float.hashCode(mProgress);
        result = result * 31 + mCompleteFileNum;
        result = result * 31 + mCurrentFileName.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PrintJobProgressInfo printJobProgressInfo = (PrintJobProgressInfo) obj;
        // The fail-reason list takes no part, so two infos that differ only in reasons are equal.
        // Float.compare counts NaN as equal to NaN and treats 0.0f and -0.0f as different.
        if (mState != printJobProgressInfo.mState
                || mReasonCode != printJobProgressInfo.mReasonCode
                || Float.compare(printJobProgressInfo.mProgress, mProgress) != 0
                || mCompleteFileNum != printJobProgressInfo.mCompleteFileNum
                || !Objects.equals(mStatus, printJobProgressInfo.mStatus)
                || !Objects.equals(mCurrentFileName, printJobProgressInfo.mCurrentFileName)
                || !Objects.equals(mFileInfos, printJobProgressInfo.mFileInfos)
                || !Objects.equals(mFailFileInfos, printJobProgressInfo.mFailFileInfos)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "PrintJobProgressInfo{"
                + ", mState=" + mState
                + ", mStatus='" + mStatus + '\''
                + ", mReasonCode=" + mReasonCode
                + ", mProgress=" + mProgress
                + ", mCompleteFileNum=" + mCompleteFileNum
                + ", mFileInfos=" + mFileInfos
                + ", mFailFileInfos" + mFailFileInfos
                + ", mFailFileReasons=" + mFailFileReasons
                + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor exactly. writeList also records each
        // element's type so readList can rebuild it.
        dest.writeInt(mState);
        dest.writeString(mStatus);
        dest.writeInt(mReasonCode);
        dest.writeFloat(mProgress);
        dest.writeInt(mCompleteFileNum);
        dest.writeString(mCurrentFileName);
        dest.writeList(mFileInfos);
        dest.writeList(mFailFileInfos);
        dest.writeList(mFailFileReasons);
    }

    /**
     * Starts with empty strings and lists, and zero for every number.
     */
    public PrintJobProgressInfo() {
    }

    protected PrintJobProgressInfo(Parcel in) {
        this.mState = in.readInt();
        this.mStatus = in.readString();
        this.mReasonCode = in.readInt();
        this.mProgress = in.readFloat();
        this.mCompleteFileNum = in.readInt();
        this.mCurrentFileName = in.readString();
        // readList appends into the lists created by the field initializers, using each element
        // class's loader to rebuild the Parcelable entries.
        in.readList(mFileInfos, FileInfo.class.getClassLoader());
        in.readList(mFailFileInfos, FileInfo.class.getClassLoader());
        in.readList(mFailFileReasons, FileFailReason.class.getClassLoader());
    }
}
