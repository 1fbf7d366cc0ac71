/*
 * Carries one device across binder calls as a Parcelable. CREATOR rebuilds the device through the
 * protected Parcel constructor, which must read fields in exactly the sequence writeToParcel wrote
 * them; adding a field means adding it at the same place in both.
 */
package share.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device as the share API shows it to outside clients; writeToParcel and the Parcel constructor
 * keep one field order: kind, name, deviceId, deviceType, protocol, extras.
 */
public class ShareDeviceInfo implements Parcelable {
    public static final Parcelable.Creator<ShareDeviceInfo> CREATOR = new Parcelable.Creator<ShareDeviceInfo>() {
        @Override
        public ShareDeviceInfo createFromParcel(Parcel parcel) {
            return new ShareDeviceInfo(parcel);
        }

        @Override
        public ShareDeviceInfo[] newArray(int size) {
            return new ShareDeviceInfo[size];
        }
    };
    private int kind;
    private String name;
    private String deviceId;
    private int deviceType;
    private String protocol;
    private Bundle extras;

    public ShareDeviceInfo(int kind, String name, String deviceId, int deviceType, String protocol, Bundle extras) {
        this.kind = kind;
        this.name = name;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.protocol = protocol;
        this.extras = extras;
    }

    /**
     * Each read must match the type and position of the matching write, or every later field is
     * read from the wrong offset.
     */
    protected ShareDeviceInfo(Parcel parcel) {
        this.kind = parcel.readInt();
        this.name = parcel.readString();
        this.deviceId = parcel.readString();
        this.deviceType = parcel.readInt();
        this.protocol = parcel.readString();
        // With this class's loader, the bundle can rebuild Parcelable values in extras whose
        // classes that loader can see.
        this.extras = parcel.readBundle(getClass().getClassLoader());
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.kind);
        parcel.writeString(this.name);
        parcel.writeString(this.deviceId);
        parcel.writeInt(this.deviceType);
        parcel.writeString(this.protocol);
        parcel.writeBundle(this.extras);
    }

    @Override
    public String toString() {
        // The string leaves out deviceId and extras.
        return "ShareDeviceInfo{kind=" + this.kind + ", name=" + this.name + ", deviceType=" + this.deviceType
                + ", protocol=" + this.protocol + "}";
    }
}
