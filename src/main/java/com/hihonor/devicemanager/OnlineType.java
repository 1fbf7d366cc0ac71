/*
 * Names a way in which a device is online; each constant serves as a device filter and travels
 * through parcels and byte arrays as its ordinal. A device can report several of these at once, so
 * select matches on membership rather than equality.
 */
package com.hihonor.devicemanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.hihonor.devicemanager.device.filter.Selectable;
import com.hihonor.devicemanager.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

public enum OnlineType implements Selectable<OnlineType>, Parcelable {
    AP_ONLINE,
    COAP_ONLINE,
    MQTT_ONLINE,
    BLE_ONLINE,
    WIFI_ONLINE,
    BR_ONLINE,
    MQTT_THIRD_ONLINE,
    MATTER_ONLINE,
    MOPRIA_ONLINE,
    PRINTER_TCP_ONLINE,
    PROXY_APP_ONLINE,
    TWS_DIRECT,
    TWS_BROADCAST,
    TWS_PROXY,
    MESH_PROXY_ONLINE;

    public static final Parcelable.Creator<OnlineType> CREATOR = new Parcelable.Creator<OnlineType>() {
        @Override
        public OnlineType createFromParcel(Parcel source) {
            int ordinal = source.readInt();
            // Any ordinal of 15 or more, past MESH_PROXY_ONLINE at 14, is read as AP_ONLINE.
            if (ordinal >= values().length) {
                return AP_ONLINE;
            }
            return values()[ordinal];
        }

        @Override
        public OnlineType[] newArray(int size) {
            return new OnlineType[size];
        }
    };

    @Override
    public Selectable deserialize(byte[] bytes) {

        // Reverses serialize: the bytes carry the ordinal, and the result depends only on them,
        // not on the constant this is called on.
        int ordinal = Utils.toInt(bytes);
        return OnlineType.values()[ordinal];
    }

    @Override
    public List<Device> select(List<Device> devices) {
        // Keeps the devices whose online-type collection contains this constant, in their original
        // order.
        return devices.stream().filter(i -> i.getOnlineType().contains(this)).collect(Collectors.toList());
    }

    @Override
    public byte[] serialize() {

        return Utils.toByteArray(this.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.ordinal());
    }
}
