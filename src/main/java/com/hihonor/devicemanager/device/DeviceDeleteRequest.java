/*
 * Names devices to delete in a home and carries a binder callback across a Parcel. idTag is a
 * plain byte, and the constructor does not check it against NODE_ID_TAG or CLOUD_ID_TAG. Fields go
 * out as home id, id list, callback and tag, and the Parcel constructor reads them in that order.
 */
package com.hihonor.devicemanager.device;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DeviceDeleteRequest implements Parcelable {
    public static final byte CLOUD_ID_TAG = 1;
    public static final byte NODE_ID_TAG = 0;
    public static final Parcelable.Creator<DeviceDeleteRequest> CREATOR = new Parcelable.Creator<DeviceDeleteRequest>() {
        @Override // android.os.Parcelable.Creator
        public DeviceDeleteRequest createFromParcel(Parcel parcel) {
            return new DeviceDeleteRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceDeleteRequest[] newArray(int i) {
            return new DeviceDeleteRequest[i];
        }
    };
    private IBinder callback;
    private String homeId;
    private byte idTag;
    /**
     * Starts as an empty list so the Parcel constructor can read entries into it. The public
     * constructor replaces it with the caller's list.
     */
    private List<String> nodeIds = new ArrayList();

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public IBinder getCallback() {
        return this.callback;
    }

    public String getHomeId() {
        return this.homeId;
    }

    public List<String> getNodeIds() {
        return this.nodeIds;
    }

    public byte getIdTag() {
        return this.idTag;
    }

    public DeviceDeleteRequest(byte idTag, String homeId, List<String> nodeIds, IBinder callback) {
        this.homeId = homeId;
        this.nodeIds = nodeIds;
        this.callback = callback;
        this.idTag = idTag;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        if (parcel != null) {
            parcel.writeString(this.homeId);
            parcel.writeList(this.nodeIds);
            parcel.writeStrongBinder(this.callback);
            parcel.writeByte(this.idTag);
        }
    }

    protected DeviceDeleteRequest(Parcel parcel) {
        // With a null Parcel every field keeps its default: an empty list, null strings and
        // binder, and a tag of 0, which equals NODE_ID_TAG.
        if (parcel != null) {
            this.homeId = parcel.readString();
            parcel.readList(this.nodeIds, String.class.getClassLoader());
            this.callback = parcel.readStrongBinder();
            this.idTag = parcel.readByte();
        }
    }
}
