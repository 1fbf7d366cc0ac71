/*
 * Carries four strings naming a device property, plus a callback binder, across a binder call. The
 * binder is not a constructor argument: the sender attaches it with setCallback, and CREATOR
 * likewise builds the request from the four strings and then sets the binder it reads last.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reports the sub-device type of a device property, with the binder that gets the answer.
 */
public class ReportSubDevTypeRequest implements Parcelable {
    public static final Parcelable.Creator<ReportSubDevTypeRequest> CREATOR = new Parcelable.Creator<ReportSubDevTypeRequest>() {
        @Override
        public ReportSubDevTypeRequest createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the four reads yield deviceId, serviceId,
            // propertyId and autoIndex in exactly the order writeToParcel wrote them.
            ReportSubDevTypeRequest request = new ReportSubDevTypeRequest(source.readString(), source.readString(),
                    source.readString(), source.readString());
            request.setCallback(source.readStrongBinder());
            return request;
        }

        @Override
        public ReportSubDevTypeRequest[] newArray(int size) {
            return new ReportSubDevTypeRequest[size];
        }
    };

    private final String deviceId;

    private final String serviceId;

    private final String propertyId;

    private final String autoIndex;

    /**
     * Not final so setCallback can attach it after construction; it stays null until that call.
     */
    private IBinder callback;

    public ReportSubDevTypeRequest(String deviceId, String serviceId, String propertyId, String autoIndex) {
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.propertyId = propertyId;
        this.autoIndex = autoIndex;
    }

    public void setCallback(IBinder callback) {
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(serviceId);
        dest.writeString(propertyId);
        dest.writeString(autoIndex);
        dest.writeStrongBinder(callback);
    }
}
