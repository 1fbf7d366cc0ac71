/*
 * Collects the ids and profile JSON needed to create a device and moves them across a Parcel as
 * four strings. The nested Builder holds one instance, fills its fields through the setters, and
 * build returns that same instance. writeToParcel and the Parcel constructor use the fixed order
 * nodeId, cloudId, prodId, profileJson.
 */
package com.hihonor.devicemanager.device;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceCreateRequest implements Parcelable {
    public static final Parcelable.Creator<DeviceCreateRequest> CREATOR = new Parcelable.Creator<DeviceCreateRequest>() {
        @Override // android.os.Parcelable.Creator
        public DeviceCreateRequest createFromParcel(Parcel parcel) {
            return new DeviceCreateRequest(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public DeviceCreateRequest[] newArray(int i) {
            return new DeviceCreateRequest[i];
        }
    };
    private String cloudId;
    private String nodeId;
    private String prodId;
    private String profileJson;

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.nodeId);
        parcel.writeString(this.cloudId);
        parcel.writeString(this.prodId);
        parcel.writeString(this.profileJson);
    }

    /**
     * Private, so instances come only from the Builder or from a Parcel.
     */
    private DeviceCreateRequest() {
    }

    protected DeviceCreateRequest(Parcel parcel) {
        this.nodeId = parcel.readString();
        this.cloudId = parcel.readString();
        this.prodId = parcel.readString();
        this.profileJson = parcel.readString();
    }

    public static class Builder {
        private final DeviceCreateRequest request = new DeviceCreateRequest();

        public Builder setNodeId(String nodeId) {
            this.request.nodeId = nodeId;
            return this;
        }

        public Builder setCloudId(String cloudId) {
            this.request.cloudId = cloudId;
            return this;
        }

        public Builder setProdId(String prodId) {
            this.request.prodId = prodId;
            return this;
        }

        public Builder setProfileJson(String profileJson) {
            this.request.profileJson = profileJson;
            return this;
        }

        /**
         * Each call returns the same object, so setters called after build also change requests
         * already returned.
         */
        public DeviceCreateRequest build() {
            return this.request;
        }
    }
}
