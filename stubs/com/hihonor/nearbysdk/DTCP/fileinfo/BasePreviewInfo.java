package com.hihonor.nearbysdk.DTCP.fileinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the nearby SDK's preview of an incoming share (com.hihonor.nearbysdk.DTCP.fileinfo
 * .BasePreviewInfo): who sends it. Subclasses add what is sent.
 */
public abstract class BasePreviewInfo implements Parcelable {
    private String sender;

    protected BasePreviewInfo() {
    }

    protected BasePreviewInfo(String sender) {
        this.sender = sender;
    }

    protected BasePreviewInfo(Parcel in) {
        sender = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sender);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
