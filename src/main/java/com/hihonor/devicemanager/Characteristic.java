/*
 * Parcelable description of a BLE characteristic: the UUID of the service it belongs to, its own
 * UUID and an int type from the TYPE_ constants. writeToParcel and the CREATOR use the same field
 * order: service UUID, then UUID, then type.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BLE characteristic of a device service: its UUID and how its values come (read, write,
 * notify or indicate).
 */
public class Characteristic implements Parcelable {
    /**
     * These are the values for uuidType; the field is a plain int, so other numbers are stored and
     * parceled unchanged.
     */
    public static final int TYPE_READ = 0;

    public static final int TYPE_WRITE = 1;

    public static final int TYPE_NOTIFY = 2;

    public static final int TYPE_INDICATE = 3;

    public static final Parcelable.Creator<Characteristic> CREATOR = new Parcelable.Creator<Characteristic>() {
        @Override
        public Characteristic createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the first string read is the service
            // UUID and the second is the characteristic UUID, matching writeToParcel.
            return new Characteristic(source.readString(), source.readString(), source.readInt());
        }

        @Override
        public Characteristic[] newArray(int size) {
            return new Characteristic[size];
        }
    };

    public String serviceUuid;

    public String uuid;

    public int uuidType;

    public Characteristic(String serviceUuid, String uuid, int uuidType) {
        this.serviceUuid = serviceUuid;
        this.uuid = uuid;
        this.uuidType = uuidType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceUuid);
        dest.writeString(uuid);
        dest.writeInt(uuidType);
    }
}
