package com.hihonor.controlcenter_aar.bean;

/**
 * Stand-in for the control center's running-service entry: which business runs on which device
 * (this one or a connected one), over which connections, in which state.
 */
public class ServiceInfo {
    private final String businessId;
    private final String businessName;
    private final String deviceUdid;
    private final String deviceName;
    private final boolean local;
    private final int physicalConnectType;
    private final int businessConnectType;
    private final int status;

    public ServiceInfo(String businessId, String businessName, String deviceUdid, String deviceName, boolean local,
            int physicalConnectType, int businessConnectType, int status) {
        this.businessId = businessId;
        this.businessName = businessName;
        this.deviceUdid = deviceUdid;
        this.deviceName = deviceName;
        this.local = local;
        this.physicalConnectType = physicalConnectType;
        this.businessConnectType = businessConnectType;
        this.status = status;
    }

    public String getBusinessId() {
        return businessId;
    }

    public String getBusinessName() {
        return businessName;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isLocal() {
        return local;
    }

    public int getPhysicalConnectType() {
        return physicalConnectType;
    }

    public int getBusinessConnectType() {
        return businessConnectType;
    }

    public int getStatus() {
        return status;
    }
}
