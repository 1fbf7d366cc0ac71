package com.hihonor.print;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrinterId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * HwPrintJob class
 */
public class HwPrintJob implements Parcelable {

    public static final int BASE_CONVERT = 2000;

    private static final String TAG = "HwPrintJob";
    // Base number of the print job.
    private static final int BASE = 1000;
    /**
     * the private status of the print job.
     */
    public static final int STATE_CREATED = 1;
    public static final int STATE_QUEUED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_BLOCKED = 4;
    public static final int STATE_COMPLETED = 5;
    public static final int STATE_FAILED = 6;
    public static final int STATE_CANCELED = 7;
    /**
     * Extended codes start at BASE + 5, so they never collide with the basic states 1 to 7. For
     * example, STATE_CANCELLING is 1006.
     */
    public static final int STATE_SOME_FILE_CONVERT_FAIL = BASE + 5;

    public static final int STATE_CANCELLING = BASE + 6;
    public static final int CURRENT_PRINT_FILE_CHANGE = BASE + 7;
    public static final int STATE_PART_COMPLETED = BASE + 8;
    public static final int STATE_PART_FAILED = BASE + 9;
    public static final int STATE_PRINT_BUSY = BASE + 10;

    /**
     *  Reason for printing job failure
     */

    // Unknown error cause.
    public static final int FAIL_REASON_UNKNOWN = 0;

    // encryption 
    public static final int FAIL_REASON_ENCRYPTED_PDF = 2;
    // No paper
    public static final int FAIL_REASON_NO_PAPERS = 1;
    // Connect printer error
    public static final int FAIL_REASON_CONNECT = 3;

    // File type does not fit the conversion
    public static final int FAIL_REASON_FILE_CONVERT_NOT_FIT = 4;

    // The unique identification of the print job.
    private final PrintJobId mId;
    // mPrinterId: print device id
    private final PrinterId mPrinterId;
    // mCopies: the print job copies of print.
    private int mCopies;
    // mForcePrint: whether need to force print.
    private boolean mForcePrint = false;
    /**
     * Only getFailMap takes this lock, so that the failed-file list and the reason list are read
     * as one pair.
     */
    private final Object mLock = new Object();
    // mPrintJobProgressInfo: Info of progress.
    private PrintJobProgressInfo mPrintJobProgressInfo = new PrintJobProgressInfo();
    // Print attributes
    private HwPrintAttributes mHwPrintAttributes;
    private PrintAttributes mPrintAttributes;
    // mCanceling: print job canceling or not.
    private boolean mCanceling;

    // create the print job.
    private HwPrintJob(List<FileInfo> filePathes, PrinterId printerId, int copies) {
        // Every job gets a fresh id. equals and hashCode use only this id.
        mId = new PrintJobId();
        mPrintJobProgressInfo = new PrintJobProgressInfo();

        // The file list lives in the progress info, so replacing the progress info also replaces
        // the files the job reports. A new job starts in STATE_CREATED.
        mPrintJobProgressInfo.setFileInfos(filePathes);
        this.mPrinterId = printerId;
        this.mCopies = copies;
        mPrintJobProgressInfo.setCurrentStateCode(HwPrintJob.STATE_CREATED);
    }

    /**
     * Create a print job from content resolver and Uri list
     *
     * @param contextParam the context used to resolve the uris
     * @param fileUris uris of the files to print
     * @param printerId PrinterId of a destination printer
     * @param copies number of copies
     * @return the print job, or null if no file, printer or copies
     */
    public static HwPrintJob create(Context contextParam, Uri[] fileUris, PrinterId printerId, int copies) {
        // Uris that parseUri can't resolve are dropped, so one usable uri is enough. The method
        // returns null for no usable files, a null printer or zero copies. Negative copies pass,
        // and a null array throws NullPointerException.
        ArrayList<FileInfo> filePathes = HwPrintJob.getFilePath(contextParam, fileUris);
        if (filePathes.size() == 0) {
            return null;
        }
        if (printerId == null) {
            return null;
        }
        if (copies == 0) {
            return null;
        }
        return new HwPrintJob(filePathes, printerId, copies);

    }

    /**
     * create(Context, Uri[], PrinterId, int) Call this function.
     *
     * @param contextParam the activity context
     * @param fileUriList which file list will print
     * @return all files list return
     */
    private static ArrayList<FileInfo> getFilePath(Context contextParam, Uri[] fileUriList) {
        ArrayList<FileInfo> tempFilePathes = new ArrayList<FileInfo>();
        for (Uri uri : fileUriList) {
            FileInfo fileInfo = Common.parseUri(uri, contextParam);
            if (fileInfo != null) {
                tempFilePathes.add(fileInfo);
            }
        }
        return tempFilePathes;
    }

    /**
     * clonePrintJob by HwPrintJob
     *
     * @return hwPrintJob
     */
    public HwPrintJob clonePrintJob() {
        // The copy is a parcel round trip, so every member is rebuilt from its parcel form. The
        // clone keeps the same id and therefore equals the original, but it has its own lock.
        Parcel parcel = Parcel.obtain();
        try {
            this.writeToParcel(parcel, 0);
            // Rewinding is needed because reading starts at the current position, which is the end
            // after writing.
            parcel.setDataPosition(0);
            return new HwPrintJob(parcel);
        } finally {
            // The parcel goes back to the pool even if writing or reading throws.
            parcel.recycle();
        }
    }

    /**
     * Judge whether two object are same.
     *
     * @param object object for comparing
     * @return Flag of HwPrintJob Object
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        HwPrintJob printJob = (HwPrintJob) object;
        // Two jobs with equal ids are equal whatever their files, state or attributes.
        return Objects.equals(mId, printJob.mId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Get the number of copies to print.
     *
     * @return the copies
     */
    public int getCopies() {
        return mCopies;
    }

    /**
     * Get fail map for print job
     *
     * @return failed files mapped to their reasons, or null if the lists differ in size
     */
    public HashMap<FileInfo, FileFailReason> getFailMap() {
        synchronized (mLock) {
            ArrayList<FileInfo> fileInfoList = mPrintJobProgressInfo.getFailFileInfos();
            ArrayList<FileFailReason> failReasonList = mPrintJobProgressInfo.getFileFailReason();
            // The two lists are paired by index: the i-th failed file goes with the i-th reason.
            // If their sizes differ, the method returns null rather than a partial map. Equal
            // FileInfo keys keep the later reason.
            int length = fileInfoList.size();
            if (length != failReasonList.size()) {
                return null;
            }
            HashMap<FileInfo, FileFailReason> map = new HashMap<FileInfo, FileFailReason>();
            for (int i = 0; i < length; i++) {
                map.put(fileInfoList.get(i), failReasonList.get(i));
            }
            return map;
        }
    }

    /**
     * Get copies of the fileInfos.
     *
     * @return List<File>
     */
    public ArrayList<FileInfo> getFileInfos() {
        // The returned list is new and each entry passes through copy(), so adding or removing
        // entries leaves the job's list unchanged.
        ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
        int size = mPrintJobProgressInfo.getFileInfos().size();
        for (int i = 0; i < size; i++) {
            infos.add(mPrintJobProgressInfo.getFileInfos().get(i).copy());
        }
        return infos;
    }

    /**
     * Get the hwprintAttributes of the printjob.
     * 
     * @return HwPrintAttributes the printjob hwPrintAttributes.
     */
    public HwPrintAttributes getHwPrintAttributes() {
        return mHwPrintAttributes;
    }

    /**
     * Get the id of the print job.
     *
     * @return PrintJobId the print job id.
     */
    public PrintJobId getId() {
        return mId;
    }

    /**
     * get PrintAttributes for printjob.
     *
     */
    public PrintAttributes getPrintAttributes() {
        return mPrintAttributes;
    }

    /**
     * get print job progress info
     *
     */
    public PrintJobProgressInfo getPrintJobProgressInfo() {
        return mPrintJobProgressInfo;
    }

    /**
     * Get the id of the printer which will be printed.
     *
     * @return PrinterId printer id.
     */
    public PrinterId getPrinterId() {
        return mPrinterId;
    }

    /**
     * Get the progress for the print job.
     *
     * 
     * @return float float number of progress.
     */
    public float getProgress() {
        return mPrintJobProgressInfo.getProgress();
    }

    /**
     * Returns the reason why printing failed.
     *
     * @return int the reason id.
     */
    public int getReasonCode() {
        return mPrintJobProgressInfo.getReasonCode();
    }

    /**
     * Get the state of the print job.
     * <p>
     * The print job can be in several mutually exclusive states as following:
     * <ul>
     * <li>{@link #STATE_CREATED}</li>
     * <li>{@link #STATE_QUEUED}</li>
     * <li>{@link #STATE_STARTED}</li>
     * <li>{@link #STATE_BLOCKED}</li>
     * <li>{@link #STATE_COMPLETED}</li>
     * <li>{@link #STATE_FAILED}</li>
     * <li>{@link #STATE_CANCELED}</li>
     * <ul>
     *
     * @return State for printjob
     */
    public int getState() {
        return mPrintJobProgressInfo.getCurrentStateCode();
    }

    /**
     * Get the current status for the print job.
     *
     * @return The current status.
     */
    public String getStatus() {
        return mPrintJobProgressInfo.getStatus();
    }

    /**
     * Get all files' uri list
     *
     * @return uris
     */
    public Uri[] getUriList() {
        // The array keeps the job's file order, with one uri per file.
        Uri[] uriList = new Uri[this.getFileInfos().size()];
        int size = this.getFileInfos().size();
        for (int i = 0; i < size; i++) {
            uriList[i] = this.getFileInfos().get(i).getUri();
        }
        return uriList;
    }

    /**
     * The file to print when progress changed, not file already finished.
     *
     * @return the current print file
     */
    public String getmCurrentFileName() {
        return mPrintJobProgressInfo.getCurrentPrintFile();
    }

    /**
     * Use the id of this print job as the hashcode.
     *
     * @return int printjob hashcode.
     */
    @Override
    public int hashCode() {
        // This uses the same id as equals, so equal jobs share a hash code.
        return mId.hashCode();
    }

    /**
     * Determines if this print job is in a cancelling state.
     *
     * @return {@code true} if the print job is in cancelling state, {@code false} otherwise
     */
    public boolean isCancelling() {
        return mCanceling;
    }

    /**
     * Whether Print progress will do a force print action.
     *
     * @return boolean
     */
    public boolean isForcePrint() {
        return mForcePrint;
    }

    /**
     * Set current print job canceling status flag.
     *
     * @param canceling the printJob canceling already
     */
    public void setCancelling(boolean canceling) {
        this.mCanceling = canceling;
    }

    public void setCopies(int copies) {
        // This setter skips the zero-copies check that create applies.
        this.mCopies = copies;
    }

    /**
     * if forcePrint value is true, meaning that need to force print
     *
     * @param forcePrint : the forcePrint flag
     */
    public void setForcePrint(boolean forcePrint) {
        this.mForcePrint = forcePrint;
    }

    /**
     * Set the hwprintAttributes of the printjob.
     * 
     * @param hwPrintAttributes the new HwPrintAttributes of the printjob.
     */
    public void setHwPrintAttributes(HwPrintAttributes hwPrintAttributes) {
        this.mHwPrintAttributes = hwPrintAttributes;
    }

    /**
     * Set the PrintAttributes for printJob.
     *
     */
    public void setPrintAttributes(PrintAttributes printAttributes) {
        this.mPrintAttributes = printAttributes;
    }

    /**
     * set printJob  progress info message
     *
     * @param jobProgressInfo progress info
     */
    public void setPrintJobProgressInfo(PrintJobProgressInfo jobProgressInfo) {
        // Every progress, state, status and file accessor delegates to whichever object is set
        // here.
        this.mPrintJobProgressInfo = jobProgressInfo;
    }

    /**
     * Set the progress of the printjob.
     * 
     * @param progress the current printjob progress.
     */
    public void setProgress(float progress) {
        mPrintJobProgressInfo.setProgress(progress);
    }

    /**
     * Set the reason code for print job failed.
     *
     * @param reason The reason code to set.
     */
    public void setReasonCode(int reason) {
        mPrintJobProgressInfo.setReasonCode(reason);
    }

    /**
     * Set the current state for the print job.
     *
     * @param state The new state.
     */
    public void setState(int state) {
        mPrintJobProgressInfo.setCurrentStateCode(state);
    }

    /**
     * Set the status of this print job with a human readable string.
     *
     * @param status The new status. A null status is stored as empty.
     */
    public void setStatus(String status) {
        if (status == null) {
            mPrintJobProgressInfo.setStatus("");
        } else {
            mPrintJobProgressInfo.setStatus(status);
        }
    }

    /**
     * to printJobProgressInfo, in order to record the current print file
     *
     * @param printFileName file name, just for record now
     */
    public void setmCurrentFileName(String printFileName) {
        this.mPrintJobProgressInfo.setCurrentPrintFile(printFileName);
    }

    @Override
    public String toString() {
        return "HwPrintJob{" + ", mId=" + mId + ", mPrinterId="
                + Common.toPrinterIdString(mPrinterId) + ", mCopies=" + mCopies
                + ", mPrintAttributes=" + mPrintAttributes + ", mCanceling=" + mCanceling
                + ", mPrintJobProgressInfo=" + mPrintJobProgressInfo + ", mForcePrint="
                + mForcePrint + '}';
    }

    /**
     * Update fail map for print job.
     *
     * @param fileInfoList print file info.
     * @param FileFailReason fail reason for file fail.
     */
    public void updateFailMap(FileInfo fileInfoList, FileFailReason FileFailReason) {
        mPrintJobProgressInfo.updateFailFileInfo(fileInfoList, FileFailReason);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly. Booleans travel as one byte,
        // 1 or 0, and read back as true for any nonzero value. The lock is not parceled.
        dest.writeParcelable(this.mId, flags);
        dest.writeParcelable(this.mPrinterId, flags);
        dest.writeInt(this.mCopies);
        dest.writeByte((byte) (this.mForcePrint ? 1 : 0));
        dest.writeByte((byte) (this.mCanceling ? 1 : 0));
        dest.writeParcelable(this.mPrintAttributes, flags);
        dest.writeParcelable(this.mHwPrintAttributes, flags);
        dest.writeParcelable(this.mPrintJobProgressInfo, flags);
    }

    /**
     * Create a print job from file path
     *
     * @param filePathes paths of the files to print
     * @param printerId PrinterId of a destination printer
     * @param copies number of copies
     * @return the print job, or null if no file, printer or copies
     */
    public static HwPrintJob create(List<String> filePathes, PrinterId printerId, int copies) {
        // Paths that parsePath can't resolve are dropped. The same null rules as the Uri overload
        // apply: no files, a null printer or zero copies.
        List<FileInfo> fileInfos = HwPrintJob.getFilePath(filePathes);
        if (fileInfos.size() == 0) {
            return null;
        }
        if (printerId == null) {
            return null;
        }
        if (copies == 0) {
            return null;
        }
        return new HwPrintJob(fileInfos, printerId, copies);
    }

    // get all lists for files which will be printed.
    private static ArrayList<FileInfo> getFilePath(List<String> filePathes) {
        ArrayList<FileInfo> tempFilePathes = new ArrayList<FileInfo>();
        for (String path : filePathes) {
            FileInfo fileInfo = Common.parsePath(path);
            if (fileInfo != null) {
                tempFilePathes.add(fileInfo);
            }
        }
        return tempFilePathes;
    }

    protected HwPrintJob(Parcel in) {
        // The fields are read in the order writeToParcel writes them, so adding a field means
        // changing both methods together.
        this.mId = in.readParcelable(PrintJobId.class.getClassLoader());
        this.mPrinterId = in.readParcelable(PrinterId.class.getClassLoader());
        this.mCopies = in.readInt();
        this.mForcePrint = in.readByte() != 0;
        this.mCanceling = in.readByte() != 0;
        this.mPrintAttributes = in.readParcelable(PrintAttributes.class.getClassLoader());
        this.mHwPrintAttributes = in.readParcelable(HwPrintAttributes.class.getClassLoader());
        this.mPrintJobProgressInfo = in
                .readParcelable(PrintJobProgressInfo.class.getClassLoader());
    }

    public static final Creator<HwPrintJob> CREATOR = new Creator<HwPrintJob>() {
        @Override
        public HwPrintJob createFromParcel(Parcel source) {
            return new HwPrintJob(source);
        }

        @Override
        public HwPrintJob[] newArray(int size) {
            return new HwPrintJob[size];
        }
    };
}
