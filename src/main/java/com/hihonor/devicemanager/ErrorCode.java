/*
 * Enum of device manager result codes, each pairing a fixed int code with a short message. A
 * parcel carries only the int code. The CREATOR turns it back into a constant through getStatus,
 * so both sides match by code number, not by ordinal. An unknown code read from a parcel becomes
 * FAIL.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result codes of the device manager service. They cross the binder as their int code.
 */
public enum ErrorCode implements Parcelable {
    SUCCESS(0, "success"),
    FAIL(1, "fail"),
    INVALID_ARGUMENT(2, "invalid argument"),
    SERVICE_NOT_CONNECT(3, "service not connect"),
    REMOTE_EXCEPTION(4, "remote exception"),
    NOT_ALLOW_IN_MAIN_THREAD_ERROR(5, "not allowed in main thread"),
    BLUETOOTH_STATE_IS_NOT_ON_ERROR(6, "bluetooth state is not on"),
    APP_NOT_HAVE_BLUETOOTH_PERMISSION(7, "app does not have bluetooth permission");

    public static final Parcelable.Creator<ErrorCode> CREATOR = new Parcelable.Creator<ErrorCode>() {
        @Override
        public ErrorCode createFromParcel(Parcel source) {
            return getStatus(source.readInt());
        }

        @Override
        public ErrorCode[] newArray(int size) {
            return new ErrorCode[size];
        }
    };

    /**
     * This is the number sent in the parcel. getStatus and writeToParcel use only this value,
     * never ordinal().
     */
    private final int errorCode;

    private final String errorMsg;

    ErrorCode(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * The constant with this code; an unknown code gives FAIL.
     */
    public static ErrorCode getStatus(int code) {
        // A linear search over the constants. For example, getStatus(5) returns
        // NOT_ALLOW_IN_MAIN_THREAD_ERROR, and getStatus(42) matches nothing and falls through to
        // FAIL.
        for (ErrorCode value : values()) {
            if (value.errorCode == code) {
                return value;
            }
        }
        return FAIL;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
    }
}
