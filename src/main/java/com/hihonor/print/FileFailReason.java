/*
 * Parcelable record of why a file failed: a status string, an error code and one of the three
 * period constants naming the stage (acquiring the file, converting, printing) at which it failed.
 * The Parcel constructor reads the fields back in the same order writeToParcel writes them.
 */
package com.hihonor.print;

import android.os.Parcel;
import android.os.Parcelable;

public class FileFailReason implements Parcelable {
    public static final int FAIL_REASON_FILE_OPEN_FAILED = -1;

    public static final int AQUIRE_FILE_PERIOD = 1;
    public static final int CONVERT_PERIOD = 2;
    public static final int PRINT_PERIOD = 3;

    String mStatus;
    int mErrorcode;
    int mPeriod;

    public FileFailReason(String status, int errorCode, int period) {
        this.mStatus = status;
        this.mErrorcode = errorCode;
        this.mPeriod = period;
    }

    public int getErrorcode() {
        return mErrorcode;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setErrorcode(int errorcode) {
        this.mErrorcode = errorcode;
    }

    public void setPeriod(int period) {
        this.mPeriod = period;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mStatus);
        parcel.writeInt(mErrorcode);
        parcel.writeInt(mPeriod);
    }

    public static final Creator<FileFailReason> CREATOR = new Creator<FileFailReason>() {
        @Override
        public FileFailReason createFromParcel(Parcel in) {
            return new FileFailReason(in);
        }

        @Override
        public FileFailReason[] newArray(int size) {
            return new FileFailReason[size];
        }
    };

    protected FileFailReason(Parcel in) {
        mStatus = "";
        // readString replaces the "" default, so the status comes back null when null was written.
        mStatus = in.readString();
        mErrorcode = in.readInt();
        mPeriod = in.readInt();
    }
}
