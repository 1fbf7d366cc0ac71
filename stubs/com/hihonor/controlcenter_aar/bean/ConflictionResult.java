package com.hihonor.controlcenter_aar.bean;

/** Stand-in for the control center's conflict entry: a business already running on a device. */
public class ConflictionResult {
    private final String deviceName;
    private final String businessName;
    private final String deviceUdid;

    public ConflictionResult(String deviceName, String businessName, String deviceUdid) {
        this.deviceName = deviceName;
        this.businessName = businessName;
        this.deviceUdid = deviceUdid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }
}
