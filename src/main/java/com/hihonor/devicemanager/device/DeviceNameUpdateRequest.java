/*
 * Carries a cloud id and a device name across a Parcel, with room for an ErrorCode outcome. The
 * Builder or public constructor sets cloud id and name and leaves the error code null until
 * setErrorCode fills it. writeToParcel sends cloud id, name and error code, and readFromParcel and
 * the Parcel constructor read them back in that order, so an error code set by the receiving side
 * can be read after readFromParcel.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.ErrorCode;

public class DeviceNameUpdateRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceNameUpdateRequest> CREATOR = new Parcelable.Creator<DeviceNameUpdateRequest>() {
        @Override // android.os.Parcelable.Creator
        public DeviceNameUpdateRequest createFromParcel(Parcel parcel) {
            return new DeviceNameUpdateRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceNameUpdateRequest[] newArray(int i) {
            return new DeviceNameUpdateRequest[i];
        }
    };
    private String cloudId;
    private String devName;
    private ErrorCode errorCode;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getCloudId() {
        return this.cloudId;
    }

    public String getDevName() {
        return this.devName;
    }

    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    public DeviceNameUpdateRequest(String cloudId, String devName) {
        this.cloudId = cloudId;
        this.devName = devName;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Overwrites all three fields of this instance in place from the Parcel.
     */
    public void readFromParcel(Parcel parcel) {
        this.cloudId = parcel.readString();
        this.devName = parcel.readString();
        this.errorCode = (ErrorCode) parcel.readParcelable(ErrorCode.class.getClassLoader());
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.cloudId);
        parcel.writeString(this.devName);
        parcel.writeParcelable(this.errorCode, 0);
    }

    protected DeviceNameUpdateRequest(Parcel parcel) {
        this.cloudId = parcel.readString();
        this.devName = parcel.readString();
        // This path looks up ErrorCode through DeviceNameUpdateRequest's class loader, while
        // readFromParcel uses ErrorCode's own loader.
        this.errorCode = (ErrorCode) parcel.readParcelable(getClass().getClassLoader());
    }

    /**
     * The Builder fixes only the two required values; the error code is never set through it.
     */
    public static final class Builder {
        private final String cloudId;
        private final String devName;

        public Builder(String cloudId, String devName) {
            this.cloudId = cloudId;
            this.devName = devName;
        }

        public DeviceNameUpdateRequest build() {
            return new DeviceNameUpdateRequest(this.cloudId, this.devName);
        }
    }
}
