package com.hihonor.devicemanager.notification;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * device changed info.
 *
 */
public class DeviceChangedInfo<T extends Parcelable> implements Parcelable {
    public static final Creator<DeviceChangedInfo> CREATOR = new Creator<DeviceChangedInfo>() {
        @Override
        public DeviceChangedInfo createFromParcel(Parcel parcel) {
            return new DeviceChangedInfo<>(parcel);
        }

        @Override
        public DeviceChangedInfo[] newArray(int size) {
            return new DeviceChangedInfo[size];
        }
    };
    private final String serviceId;
    private final String objId;
    private final T curObj;
    /**
     * This is the only field that can change after construction, through setOriObj.
     */
    private T oriObj;

    /**
     * get change obj.
     *
     * @return  current obj
     */
    public T getObj() {
        return curObj;
    }

    /**
     * get change obj id.
     *
     * @return  obj id
     */
    public String getObjId() {
        return objId;
    }

    /**
     * get old obj.
     *
     * @return original obj
     */
    public T getOriObj() {
        return oriObj;
    }

    /**
     * get service id
     *
     * @return service id
     */
    public String getServiceId() {
        return serviceId;
    }

    public void setOriObj(T oriObj) {
        this.oriObj = oriObj;
    }

    @Override
    public String toString() {
        // Null fields print as "null". Objects print through their own toString.
        return "{svcId=" + serviceId + ", objId=" + objId + ", cur=" + curObj + ", ori=" + oriObj + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only serviceId, objId and curObj are written. oriObj is not written, so an instance read
        // from a parcel has a null oriObj.
        parcel.writeString(serviceId);
        parcel.writeString(objId);
        parcel.writeParcelable(curObj, i);
    }

    /**
     * init profile change info.
     *
     * @param serviceId the id of service
     * @param objId the id of changed obj
     * @param curObj the current obj
     */
    public DeviceChangedInfo(String serviceId, String objId, T curObj) {
        this.serviceId = serviceId;
        this.objId = objId;
        this.curObj = curObj;
    }

    /**
     * init profile change info.
     *
     * @param serviceId the id of service
     * @param objId the id of changed obj
     * @param curObj the current obj
     * @param oriObj the origin obj
     */
    public DeviceChangedInfo(String serviceId, String objId, T curObj, T oriObj) {
        this.serviceId = serviceId;
        this.objId = objId;
        this.curObj = curObj;
        this.oriObj = oriObj;
    }

    /**
     * init profile change info.
     *
     * @param parcel parcel for init
     */
    private DeviceChangedInfo(Parcel parcel) {
        // Reads in the order writeToParcel writes. curObj is resolved with this class's loader,
        // and oriObj is left null.
        serviceId = parcel.readString();
        objId = parcel.readString();
        curObj = parcel.readParcelable(getClass().getClassLoader());
    }
}
