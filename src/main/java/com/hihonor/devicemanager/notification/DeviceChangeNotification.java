/*
 * Describes one device change event as a Parcelable. It is built through chained setters on the
 * no-argument constructor and then sent across processes. It carries string identifiers, a change
 * type, a payload of any Parcelable type and two int fields. writeToParcel and the parcel
 * constructor move all eight fields in one fixed order, so adding or reordering a field must
 * change both. The change type is parcelled as its enum ordinal, so the constant order must match
 * on the writing and reading sides.
 */
package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * device broadcast notification.
 *
 */
public class DeviceChangeNotification<T extends Parcelable> implements Parcelable {

    /**
     * changedType.
     */
    public enum DeviceChangeType implements Parcelable {
        DeviceOnlineStatusChange,
        DeviceRegisterChange,
        DeviceUnregisterChange,
        DeviceProfileChange,
        ServiceReady,
        LocalDeviceNodeIdChange,
        DeviceOtaStatusChanged,
        DeviceOtaDownloadTimeoutChanged,
        DeviceOtaNewVersionChanged,
        DeviceOtaMCUNewVersionChanged,
        DeviceOtaAutoSwitchChanged,
        DeviceOtaProgressChanged,
        DeviceNameChanged,
        DeviceStatusChanged,
        DeviceCharacteristicChange,
        DeviceLinkStateChanged,
        DeviceEarphoneCfgChanged,
        DeviceListChanged,
        DeviceActiveStateChanged,
        ProductModelChanged,
        DeviceUnBind,
        DeviceBind,
        DeviceAccountLoginChanged,
        ;

        /**
         * Reads the ordinal written by writeToParcel. With 23 constants, ordinals 0 to 22 map back
         * to a constant (0 is DeviceOnlineStatusChange, 22 is DeviceAccountLoginChanged), while 23
         * or more gives null, so callers of getChangeType must handle null.
         */
        public static final Creator<DeviceChangeType> CREATOR = new Creator<DeviceChangeType>() {
            @Override
            public DeviceChangeType createFromParcel(Parcel parcel) {
                int ordinal = parcel.readInt();
                if (ordinal >= DeviceChangeType.values().length) {
                    return null;
                }
                return DeviceChangeType.values()[ordinal];
            }

            @Override
            public DeviceChangeType[] newArray(int i) {
                return new DeviceChangeType[i];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            // Only the ordinal is written, so inserting a constant ahead of existing ones changes
            // which constant the reading side resolves.
            parcel.writeInt(ordinal());
        }
    }

    public static final Parcelable.Creator<DeviceChangeNotification> CREATOR =
        new Parcelable.Creator<DeviceChangeNotification>() {
            @Override
            public DeviceChangeNotification createFromParcel(Parcel parcel) {
                return new DeviceChangeNotification(parcel);
            }

            @Override
            public DeviceChangeNotification[] newArray(int size) {
                return new DeviceChangeNotification[size];
            }
        };

    private String nodeId;

    private String cloudId;

    private DeviceChangeType changeType;

    private T notificationInfo;

    /**
     * role and isActive stay 0 unless set, and 0 is then what gets parcelled.
     */
    private int role;
    private int isActive;
    private String productId;
    private String udid;

    /**
     * Each setter returns this, so a notification can be filled in one chained expression.
     */
    public DeviceChangeNotification<T> setNodeId(String nodeId) {
        this.nodeId = nodeId;
        return this;
    }

    public DeviceChangeNotification<T> setCloudId(String cloudId) {
        this.cloudId = cloudId;
        return this;
    }

    public DeviceChangeNotification<T> setChangeType(DeviceChangeType changeType) {
        this.changeType = changeType;
        return this;
    }

    public DeviceChangeNotification<T> setNotificationInfo(T notificationInfo) {
        this.notificationInfo = notificationInfo;
        return this;
    }

    public DeviceChangeNotification<T> setProductId(String productId) {
        this.productId = productId;
        return this;
    }

    public DeviceChangeNotification<T> setUdid(String udid) {
        this.udid = udid;
        return this;
    }

    public DeviceChangeNotification<T> setRole(int role) {
        this.role = role;
        return this;
    }

    public DeviceChangeNotification<T> setIsActive(int isActive) {
        this.isActive = isActive;
        return this;
    }

    public DeviceChangeNotification() {
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public DeviceChangeType getChangeType() {
        return changeType;
    }

    public T getNotificationInfo() {
        return notificationInfo;
    }

    public int getRole() {
        return role;
    }

    public int getIsActive() {
        return isActive;
    }

    public String getProductId() {
        return productId;
    }

    public String getUdid() {
        return udid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(nodeId);
        parcel.writeString(cloudId);
        // writeParcelable records the class name before the content so the reader can find the
        // matching Creator. A null changeType or payload is written as a null marker and reads
        // back as null.
        parcel.writeParcelable(changeType, 0);
        parcel.writeParcelable(notificationInfo, 0);
        parcel.writeInt(role);
        parcel.writeInt(isActive);
        parcel.writeString(productId);
        parcel.writeString(udid);
    }

    protected DeviceChangeNotification(Parcel parcel) {
        nodeId = parcel.readString();
        cloudId = parcel.readString();
        // This class's loader resolves both the enum and the generic payload, so the payload class
        // must be loadable from it.
        changeType = parcel.readParcelable(getClass().getClassLoader());
        notificationInfo = parcel.readParcelable(getClass().getClassLoader());
        role = parcel.readInt();
        isActive = parcel.readInt();
        productId = parcel.readString();
        udid = parcel.readString();
    }
}
