/*
 * An OTA command for one node, with the calling package and an error code, passed between
 * processes as a Parcelable. The only constructor reads from a Parcel, so instances come from
 * CREATOR. readFromParcel and writeToParcel use the same field order: nodeId, command,
 * callingPkgName, errorCode. readFromParcel can also refill an existing object in place.
 */
package com.hihonor.devicemanager.ota;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;

/**
 * An OTA command for one device. The service sets the error code on it.
 */
public class OtaControlRequest implements Parcelable {
    public static final Parcelable.Creator<OtaControlRequest> CREATOR = new Parcelable.Creator<OtaControlRequest>() {
        @Override
        public OtaControlRequest createFromParcel(Parcel source) {
            return new OtaControlRequest(source);
        }

        @Override
        public OtaControlRequest[] newArray(int size) {
            return new OtaControlRequest[size];
        }
    };

    private String nodeId;

    private int command;

    private String callingPkgName;

    private ErrorCode errorCode;

    protected OtaControlRequest(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Returns this so the call can be chained.
     */
    public OtaControlRequest setCallingPkgName(String callingPkgName) {
        this.callingPkgName = callingPkgName;
        return this;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void readFromParcel(Parcel in) {
        nodeId = in.readString();
        command = in.readInt();
        callingPkgName = in.readString();
        // The class loader of ErrorCode lets readParcelable find its CREATOR; a null written by
        // writeParcelable reads back as null.
        errorCode = in.readParcelable(ErrorCode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nodeId);
        dest.writeInt(command);
        dest.writeString(callingPkgName);
        dest.writeParcelable(errorCode, flags);
    }
}
