package com.hihonor.controlcenter_aar.bean;

import com.hihonor.controlcenter_aar.DccAarCallBack;

/**
 * Stand-in for a control-center command to a business: the operation, the business, both devices
 * and the app concerned; its timestamp identifies it in the replies.
 */
public class CallBusinessCmd {
    private final long timestamp;
    private final int operation;
    private final String localBusinessId;
    private final String localDeviceId;
    private final String localDeviceType;
    private final String remoteDeviceId;
    private final String remoteDeviceType;
    private final ApplicationInfo applicationInfo;
    private final DccAarCallBack dccAarCallBack = new DccAarCallBack();

    public CallBusinessCmd(long timestamp, int operation, String localBusinessId, String localDeviceId,
            String localDeviceType, String remoteDeviceId, String remoteDeviceType, ApplicationInfo applicationInfo) {
        this.timestamp = timestamp;
        this.operation = operation;
        this.localBusinessId = localBusinessId;
        this.localDeviceId = localDeviceId;
        this.localDeviceType = localDeviceType;
        this.remoteDeviceId = remoteDeviceId;
        this.remoteDeviceType = remoteDeviceType;
        this.applicationInfo = applicationInfo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getOperation() {
        return operation;
    }

    public String getLocalBusinessId() {
        return localBusinessId;
    }

    public String getLocalDeviceId() {
        return localDeviceId;
    }

    public String getLocalDeviceType() {
        return localDeviceType;
    }

    public String getRemoteDeviceId() {
        return remoteDeviceId;
    }

    public String getRemoteDeviceType() {
        return remoteDeviceType;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public DccAarCallBack getDccAarCallBack() {
        return dccAarCallBack;
    }
}
