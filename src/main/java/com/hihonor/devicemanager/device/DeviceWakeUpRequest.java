/*
 * Parcelable request naming a node to wake up and carrying, as a binder, the future that receives
 * the boolean result. Fields are written and read in the same order: node id, then binder.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.RemoteCallableFuture;

public class DeviceWakeUpRequest implements Parcelable {

    private String nodeId;

    /**
     * Stored as an IBinder so writeStrongBinder can send it. The constructor assigns the
     * RemoteCallableFuture directly, so that type is an IBinder.
     */
    private IBinder future;

    public DeviceWakeUpRequest(String nodeId, RemoteCallableFuture<Boolean> future) {
        this.nodeId = nodeId;
        this.future = future;
    }

    /**
     * Reads fields in writeToParcel order.
     */
    protected DeviceWakeUpRequest(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.future = parcel.readStrongBinder();
    }

    public IBinder getFuture() {
        return future;
    }

    public String getNodeId() {
        return nodeId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.nodeId);
        dest.writeStrongBinder(this.future);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances on the receiving side.
     */
    public static final Creator<DeviceWakeUpRequest> CREATOR =
            new Creator<DeviceWakeUpRequest>() {

                @Override
                public DeviceWakeUpRequest createFromParcel(Parcel parcel) {
                    return new DeviceWakeUpRequest(parcel);
                }

                @Override
                public DeviceWakeUpRequest[] newArray(int i) {
                    return new DeviceWakeUpRequest[i];
                }
            };
}
