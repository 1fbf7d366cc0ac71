/*
 * Wraps a nearby target, built from a NearbyDevice, a device-manager Device, printer info or raw
 * name, type, id and MAC values, and adds UI and transfer state on top of it. Most getters read
 * through to the wrapped NearbyDevice and fall back to empty strings or -1 when it is absent.
 * Identity for equals and hashCode comes from HwPrintUtils.getDeviceId. The object moves between
 * components as a Parcelable whose field order is fixed by writeToParcel and the private creator.
 */
package com.hihonor.android.elnedor.common;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.hihonor.devicemanager.Device;
import com.hihonor.nearbysdk.NearbyConfig;
import com.hihonor.nearbysdk.NearbyDevice;
import com.hihonor.print.HwPrinterInfo;

import app.elnedor.utils.HwPrintUtils;
import app.elnedor.utils.ElneDorLog;

/**
 * nearby needed attributes
 */
public class NearByDeviceEx implements Parcelable {
    private static final int DEFAULT_SIZE = 16;
    private static final String CURRENT_STATUE = "mStatus:";
    private static final String CURRENT_STATUE_VALUE = "|mStatusValue:";
    private static final String END_SYMBOL = "}";
    private static final String START_SYMBOL = NearByDeviceEx.class.getSimpleName() + "{";
    private static final String TAG = "NearByDeviceEx";
    private static final String DEFAULT_VALUE = "";
    /**
     * Rebuilds instances from a parcel via NearByDeviceCreator, reading fields in the same order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<NearByDeviceEx> CREATOR = new NearByDeviceCreator();
    private NearbyDevice mNearbyDevice;
    private String mAvatar;
    private String mHonorIdName;
    private String mBtName;
    /**
     * Status code and value are set together through setStatus and read separately.
     */
    private int mStatusCode;
    private int mStatusValue;
    private boolean mIsDisappeared;
    private HwPrinterInfo mHwPrinterInfo;
    private boolean mIsForcePrint = false;
    private boolean mIsConnectedWithLocalDevice;
    private int mColor;
    private int mSmallIconColor;
    /**
     * UI status pair, set together through setUiStatus and appended at the end of toString.
     */
    private int mUiStatus;
    private int mUiStatusValue;
    /**
     * -1 means no explicit type, so getDeviceType falls back to the wrapped NearbyDevice.
     */
    private int mDeviceType = -1;
    private boolean mIsFileCirculation = false;
    private int mBusinessType;
    private String mVersion;
    private String mBtMac;
    private Bundle OneTouchInfo;

    public NearByDeviceEx() {
        mIsDisappeared = false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof NearByDeviceEx)) {
            return false;
        }
        String deviceId = HwPrintUtils.getDeviceId(this);
        if (deviceId == null) {
            return false;
        }
        return deviceId.equals(HwPrintUtils.getDeviceId((NearByDeviceEx) object));
    }

    @Override
    public int hashCode() {
        String deviceId = HwPrintUtils.getDeviceId(this);
        return deviceId == null ? 0 : deviceId.hashCode();
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        if (dest == null) {
            return;
        }
        dest.writeParcelable(this.mNearbyDevice, i);
        dest.writeString(mBtName);
        dest.writeString(mHonorIdName);
        dest.writeString(mAvatar);
        dest.writeInt(mStatusCode);
        dest.writeInt(mStatusValue);
        dest.writeInt(mIsDisappeared ? 1 : 0);
        dest.writeParcelable(mHwPrinterInfo, i);
        dest.writeInt(mIsForcePrint ? 1 : 0);
        dest.writeInt(mColor);
        dest.writeInt(mSmallIconColor);
        dest.writeInt(mUiStatus);
        dest.writeInt(mUiStatusValue);
        dest.writeInt(mIsFileCirculation ? 1 : 0);
        dest.writeInt(mBusinessType);
        dest.writeString(mVersion);
    }

    private static class NearByDeviceCreator implements Parcelable.Creator<NearByDeviceEx> {
        @Override
        public NearByDeviceEx createFromParcel(Parcel source) {
            if (source == null) {
                ElneDorLog.logError(TAG, "createFromParcel, source is null");
                return null;
            }
            // The instance is built around the wrapped device first, then the remaining fields are
            // filled in writeToParcel order; an int of 1 decodes to true and anything else to
            // false.
            NearbyDevice nearbyDevice = source.readParcelable(NearbyDevice.class.getClassLoader());
            NearByDeviceEx data = new NearByDeviceEx(nearbyDevice);
            data.mBtName = source.readString();
            data.mHonorIdName = source.readString();
            data.mAvatar = source.readString();
            data.mStatusCode = source.readInt();
            data.mStatusValue = source.readInt();
            data.mIsDisappeared = source.readInt() == 1;
            data.mHwPrinterInfo = source.readParcelable(HwPrinterInfo.class.getClassLoader());
            data.mIsForcePrint = source.readInt() == 1;
            data.mColor = source.readInt();
            data.mSmallIconColor = source.readInt();
            data.mUiStatus = source.readInt();
            data.mUiStatusValue = source.readInt();
            data.mIsFileCirculation = source.readInt() == 1;
            data.mBusinessType = source.readInt();
            data.mVersion = source.readString();
            return data;
        }

        @Override
        public NearByDeviceEx[] newArray(int size) {
            return new NearByDeviceEx[size];
        }
    }

    /**
     * Wraps an existing NearbyDevice as is; mBtName and mHonorIdName stay null here, so
     * getDeviceName reads the name from the device instead.
     */
    public NearByDeviceEx(NearbyDevice nearbyDevice) {
        this.mNearbyDevice = nearbyDevice;
    }

    /**
     * magicLinkDevice must not be null, since its product type is read at once. That type's
     * ordinal is mapped through magicTypeToNearbyType, and a NearbyDevice is built from the given
     * id, name and MAC, with empty strings, zeros and false for the fields it has no value for.
     * The mapped type is also stored in mDeviceType so getDeviceType returns it directly, and the
     * object is marked as file circulation, which keeps isNewHonorDevice false.
     */
    public NearByDeviceEx(Device magicLinkDevice, String deviceName, String deviceId, String btMAC) {
        ElneDorLog.detailLog(TAG, "magicLinkDevice type: " + magicLinkDevice.getDeviceProductType().ordinal());
        int deviceType = magicTypeToNearbyType(magicLinkDevice.getDeviceProductType().ordinal());
        mNearbyDevice = new NearbyDevice(deviceId, "", "", deviceName, 0,
                NearbyConfig.BusinessTypeEnum.AllType, true, "", false, "", "", 0, "", "", 0, false,
                deviceType, 0, 0, "", btMAC, false, 0, "");
        setDeviceType(deviceType);
        setIsFileCirculation(true);
        setColor(33882490);
        mHwPrinterInfo = null;
        if (mNearbyDevice != null) {
            mBtName = mNearbyDevice.getBtName();
            mHonorIdName = mNearbyDevice.getHonorIdName();
        }
    }

    public NearByDeviceEx(String avatar) {
        this.mAvatar = avatar;
    }

    public NearByDeviceEx(HwPrinterInfo hwPrinterInfo) {
        this.mHwPrinterInfo = hwPrinterInfo;
    }

    /**
     * Same construction as the Device-based constructor, except that the caller supplies the
     * device type directly instead of a product type ordinal.
     */
    public NearByDeviceEx(String deviceName, int deviceType, String deviceId, String btMAC) {
        ElneDorLog.detailLog(TAG, "NearByDeviceEx type: " + deviceType);
        mNearbyDevice = new NearbyDevice(deviceId, "", "", deviceName, 0,
                NearbyConfig.BusinessTypeEnum.AllType, true, "", false, "", "", 0, "", "", 0, false, deviceType,
                0, 0, "", btMAC, false, 0, "");
        setDeviceType(deviceType);
        setIsFileCirculation(true);
        setColor(33882490);
        mHwPrinterInfo = null;
        if (mNearbyDevice != null) {
            mBtName = mNearbyDevice.getBtName();
            mHonorIdName = mNearbyDevice.getHonorIdName();
        }
    }

    /**
     * Copies the Bluetooth and HONOR ID names from the device at construction; a null device
     * leaves them null, and the getters then return empty or default values.
     */
    public NearByDeviceEx(String avatar, NearbyDevice nearbyDevice) {
        this.mAvatar = avatar;
        this.mNearbyDevice = nearbyDevice;
        if (this.mNearbyDevice != null) {
            ElneDorLog.detailLog(TAG, "NearByDeviceEx protocol: " + this.mNearbyDevice.getShareProtocol());
            mBtName = mNearbyDevice.getBtName();
            mHonorIdName = mNearbyDevice.getHonorIdName();
        }
    }

    /**
     * Maps a product type ordinal to a nearby device type: 0 gives 4, 3 gives 3, 4 gives 5, and
     * every other value, for example 1 or 2, gives 1.
     */
    public int magicTypeToNearbyType(int magicType) {
        int nearbyType;
        switch (magicType) {
            case 0:
                return 4;
            case 3:
                nearbyType = 3;
                return nearbyType;
            case 4:
                return 5;
            default:
                return 1;
        }
    }

    public NearbyDevice getNearbyDevice() {
        return mNearbyDevice;
    }

    /**
     * The protocol checks compare the wrapped device's share protocol exactly; with no wrapped
     * device each of them returns false.
     */
    public boolean isHonorDevice() {
        if (mNearbyDevice != null) {
            return TextUtils.equals("HONOR", mNearbyDevice.getShareProtocol());
        }
        return false;
    }

    public boolean isIOSDevice() {
        if (mNearbyDevice != null) {
            return TextUtils.equals("IOS", mNearbyDevice.getShareProtocol());
        }
        return false;
    }

    public boolean isMTADevice() {
        if (mNearbyDevice != null) {
            return TextUtils.equals("MTA", mNearbyDevice.getShareProtocol());
        }
        return false;
    }

    /**
     * True only for a HONOR-protocol device whose manufacturer is not -1 and which is not marked
     * as file circulation. Objects built by the Device or the name, type, id and MAC constructors
     * are marked as file circulation, so they never qualify.
     */
    public boolean isNewHonorDevice() {
        return isHonorDevice() && mNearbyDevice != null
                && mNearbyDevice.getManufacturer() != -1 && !mIsFileCirculation;
    }

    /**
     * Prefers the wrapped device's summary, then the printer id, so a printer-only instance still
     * yields an id; with neither it returns an empty string rather than null.
     */
    public String getCommonDeviceId() {
        if (mNearbyDevice != null) {
            return mNearbyDevice.getSummary();
        }
        if (mHwPrinterInfo != null) {
            return mHwPrinterInfo.getId().toString();
        }
        return "";
    }

    public String getDeviceId() {
        if (mNearbyDevice == null) {
            return "";
        }
        String deviceID = mNearbyDevice.getDeviceID();
        return !TextUtils.isEmpty(deviceID) ? deviceID : "";
    }

    public String getAddress() {
        if (mNearbyDevice != null) {
            return mNearbyDevice.getSummary();
        }
        return "";
    }

    /**
     * The cached mBtName wins, otherwise the device's Bluetooth name is used, and every path
     * returns a non-null string.
     */
    public String getDeviceName() {
        if (!TextUtils.isEmpty(mBtName)) {
            return mBtName;
        }
        if (mNearbyDevice != null) {
            String btName = mNearbyDevice.getBtName();
            return !TextUtils.isEmpty(btName) ? btName : "";
        }
        return "";
    }

    public String getAvatar() {
        return mAvatar;
    }

    public int getStatus() {
        return mStatusCode;
    }

    public boolean isDisappeared() {
        return mIsDisappeared;
    }

    @Override
    public String toString() {
        // The UI status and its value follow the closing brace with no separators. For example,
        // status 2, value 5, UI status 1 and UI value 0 give
        // NearByDeviceEx{mStatus:2|mStatusValue:5}10. Without a wrapped device the default Object
        // representation is used.
        if (mNearbyDevice != null) {
            return new StringBuilder(DEFAULT_SIZE).append(START_SYMBOL).append(CURRENT_STATUE).append(mStatusCode)
                    .append(CURRENT_STATUE_VALUE).append(mStatusValue).append(END_SYMBOL).append(mUiStatus)
                    .append(mUiStatusValue).toString();
        }
        return super.toString();
    }

    public int getStatusValue() {
        return mStatusValue;
    }

    public HwPrinterInfo getHwPrinterInfo() {
        return mHwPrinterInfo;
    }

    public boolean isForcePrint() {
        return mIsForcePrint;
    }

    public void setForcePrintStatus(boolean isForcePrint) {
        this.mIsForcePrint = isForcePrint;
    }

    public boolean isConnectedWithLocalDevice() {
        return mIsConnectedWithLocalDevice;
    }

    public void setIsConnectedWithLocalDevice(boolean isConnectedWithLocalDevice) {
        this.mIsConnectedWithLocalDevice = isConnectedWithLocalDevice;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setSmallIconColor(int smallIconColor) {
        this.mSmallIconColor = smallIconColor;
    }

    public int getColor() {
        return mColor;
    }

    public int getSmallIconColor() {
        return mSmallIconColor;
    }

    public int getUiStatus() {
        return mUiStatus;
    }

    public int getUiStatusValue() {
        return mUiStatusValue;
    }

    public void setUiStatus(int uiStatus, int uiStatusValue) {
        this.mUiStatus = uiStatus;
        this.mUiStatusValue = uiStatusValue;
    }

    public void setStatus(int statusCode, int statusValue) {
        this.mStatusCode = statusCode;
        this.mStatusValue = statusValue;
    }

    public void setDisappeared(boolean isDisAppeared) {
        this.mIsDisappeared = isDisAppeared;
    }

    public String getBtName() {
        return mBtName;
    }

    public String getHonorIdName() {
        return mHonorIdName;
    }

    public boolean getIsFileCirculation() {
        return mIsFileCirculation;
    }

    public void setIsFileCirculation(boolean isFileCirculation) {
        this.mIsFileCirculation = isFileCirculation;
    }

    /**
     * An explicit type set through setDeviceType or a constructor wins; otherwise the wrapped
     * device's type is used, and -1 is returned when there is neither.
     */
    public int getDeviceType() {
        if (mDeviceType != -1) {
            return mDeviceType;
        }
        if (mNearbyDevice == null) {
            return -1;
        }
        return mNearbyDevice.getDeviceType();
    }

    public void setDeviceType(int deviceType) {
        this.mDeviceType = deviceType;
    }

    public int getBusinessType() {
        return mBusinessType;
    }

    public void setBusinessType(int businessType) {
        this.mBusinessType = businessType;
    }

    /**
     * An unset or empty version reads as an empty string, never null, which also covers a null
     * string read back from a parcel.
     */
    public String getVersion() {
        return TextUtils.isEmpty(mVersion) ? DEFAULT_VALUE : mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = TextUtils.isEmpty(version) ? DEFAULT_VALUE : version;
    }

    public String getBtMac() {
        return TextUtils.isEmpty(mBtMac) ? DEFAULT_VALUE : mBtMac;
    }

    /**
     * A null or empty MAC is stored as an empty string, so getBtMac never returns null.
     */
    public void setBtMac(String mac) {
        this.mBtMac = TextUtils.isEmpty(mac) ? DEFAULT_VALUE : mac;
    }

    public void setOneTouchInfo(Bundle oneTouchInfo) {
        this.OneTouchInfo = oneTouchInfo;
    }

    public Bundle getOneTouchInfo() {
        return OneTouchInfo;
    }
}
