/*
 * Holds a peer's fields as given, with an empty summary replaced by the device id, and parcels
 * every field in declaration order, writing each enum as its ordinal or -1 for null and reading it
 * back by indexing values(); equality and hash code rest on the summary alone.
 */
package com.hihonor.nearbysdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Stand-in for the nearby SDK's device record (com.hihonor.nearbysdk.NearbyDevice): what the nearby service
 * knows of a peer. The summary is the key the app files peers under.
 */
public class NearbyDevice implements Parcelable {
    public static final Parcelable.Creator<NearbyDevice> CREATOR = new Parcelable.Creator<NearbyDevice>() {
        @Override
        public NearbyDevice createFromParcel(Parcel in) {
            return new NearbyDevice(in);
        }

        @Override
        public NearbyDevice[] newArray(int size) {
            return new NearbyDevice[size];
        }
    };

    private final String deviceId;
    private final String summary;
    private final String accountId;
    private final String deviceName;
    private final int nearbyVersion;
    private final NearbyConfig.BusinessTypeEnum businessType;
    private final boolean available;
    private final String honorIdName;
    private final boolean sameAccount;
    private final String reserved1;
    private final String shareProtocol;
    private final int manufacturer;
    private final String btName;
    private final String reserved2;
    private final int reserved3;
    private final boolean reserved4;
    private int deviceType;
    private final int reserved5;
    private final int reserved6;
    private final String reserved7;
    private final String bluetoothMac;
    private final boolean reserved8;
    private final int reserved9;
    private final String reserved10;
    private NearbyConfig.TriggerTypeEnum triggerType;

    /**
     * The fourth argument is the name shown (getBtName): the app's file-circulation devices give only that one, and
     * no summary, and then look themselves up by their id as summary (capsule, cancel).
     */
    public NearbyDevice(String deviceId, String summary, String accountId, String btName, int nearbyVersion,
            NearbyConfig.BusinessTypeEnum businessType, boolean available, String honorIdName, boolean sameAccount,
            String reserved1, String shareProtocol, int manufacturer, String deviceName, String reserved2, int reserved3,
            boolean reserved4, int deviceType, int reserved5, int reserved6, String reserved7, String bluetoothMac,
            boolean reserved8, int reserved9, String reserved10) {
        this.deviceId = deviceId;
        this.summary = summary.isEmpty() ? deviceId : summary; // the app files a device without one under its id
        this.accountId = accountId;
        this.deviceName = deviceName;
        this.nearbyVersion = nearbyVersion;
        this.businessType = businessType;
        this.available = available;
        this.honorIdName = honorIdName;
        this.sameAccount = sameAccount;
        this.reserved1 = reserved1;
        this.shareProtocol = shareProtocol;
        this.manufacturer = manufacturer;
        this.btName = btName;
        this.reserved2 = reserved2;
        this.reserved3 = reserved3;
        this.reserved4 = reserved4;
        this.deviceType = deviceType;
        this.reserved5 = reserved5;
        this.reserved6 = reserved6;
        this.reserved7 = reserved7;
        this.bluetoothMac = bluetoothMac;
        this.reserved8 = reserved8;
        this.reserved9 = reserved9;
        this.reserved10 = reserved10;
    }

    /**
     * A device described by a one-touch bundle (DeviceId, Summary, DeviceName, DeviceType, ShareProtocol, and
     * TriggerType: 1 an NFC touch, 2 a touch the motion sensor found).
     */
    public NearbyDevice(Bundle bundle) {
        this(bundle.getString("DeviceId", ""), bundle.getString("Summary", ""), "", bundle.getString("DeviceName", ""),
                0, NearbyConfig.BusinessTypeEnum.AllType, true, "", false, "", bundle.getString("ShareProtocol", ""),
                0, bundle.getString("DeviceName", ""), "", 0, false, bundle.getInt("DeviceType"), 0, 0, "", "", false,
                0, "");
        int trigger = bundle.getInt("TriggerType");
        triggerType = trigger == 1 ? NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_NFC
                : trigger == 2 ? NearbyConfig.TriggerTypeEnum.TRIGGER_TYPE_ONE_TOUCH_GSENSOR : null;
    }

    protected NearbyDevice(Parcel in) {
        deviceId = in.readString();
        summary = in.readString();
        accountId = in.readString();
        deviceName = in.readString();
        nearbyVersion = in.readInt();
        int business = in.readInt();
        businessType = business < 0 ? null : NearbyConfig.BusinessTypeEnum.values()[business];
        available = in.readInt() != 0;
        honorIdName = in.readString();
        sameAccount = in.readInt() != 0;
        reserved1 = in.readString();
        shareProtocol = in.readString();
        manufacturer = in.readInt();
        btName = in.readString();
        reserved2 = in.readString();
        reserved3 = in.readInt();
        reserved4 = in.readInt() != 0;
        deviceType = in.readInt();
        reserved5 = in.readInt();
        reserved6 = in.readInt();
        reserved7 = in.readString();
        bluetoothMac = in.readString();
        reserved8 = in.readInt() != 0;
        reserved9 = in.readInt();
        reserved10 = in.readString();
        int trigger = in.readInt();
        triggerType = trigger < 0 ? null : NearbyConfig.TriggerTypeEnum.values()[trigger];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(summary);
        dest.writeString(accountId);
        dest.writeString(deviceName);
        dest.writeInt(nearbyVersion);
        dest.writeInt(businessType == null ? -1 : businessType.ordinal());
        dest.writeInt(available ? 1 : 0);
        dest.writeString(honorIdName);
        dest.writeInt(sameAccount ? 1 : 0);
        dest.writeString(reserved1);
        dest.writeString(shareProtocol);
        dest.writeInt(manufacturer);
        dest.writeString(btName);
        dest.writeString(reserved2);
        dest.writeInt(reserved3);
        dest.writeInt(reserved4 ? 1 : 0);
        dest.writeInt(deviceType);
        dest.writeInt(reserved5);
        dest.writeInt(reserved6);
        dest.writeString(reserved7);
        dest.writeString(bluetoothMac);
        dest.writeInt(reserved8 ? 1 : 0);
        dest.writeInt(reserved9);
        dest.writeString(reserved10);
        dest.writeInt(triggerType == null ? -1 : triggerType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceID() {
        return deviceId;
    }

    public String getSummary() {
        return summary;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getNearbyVersion() {
        return nearbyVersion;
    }

    public String getHonorIdName() {
        return honorIdName;
    }

    /** The maker's brand code. */
    public int getManufacturer() {
        return manufacturer;
    }

    public String getShareProtocol() {
        return shareProtocol;
    }

    public String getBtName() {
        return btName;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public NearbyConfig.TriggerTypeEnum getTriggerType() {
        return triggerType;
    }

    /** Two records name the same device when their summaries match. */
    @Override
    public boolean equals(Object other) {
        return other instanceof NearbyDevice && Objects.equals(summary, ((NearbyDevice) other).summary);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(summary);
    }

    @Override
    public String toString() {
        return "NearbyDevice{" + deviceName + ", type " + deviceType + ", " + summary + "}";
    }
}
