package com.hihonor.devicemanager.ota;

/**
 * Told of the OTA upgrade state of one device.
 */
public interface OTAUpgradeListener {
    void onOtaStatusChanged(int status);

    void onOtaProgressChanged(int progress);

    void onNewVersionChanged(DeviceVersion version);

    void onMCUNewVersionChanged(DeviceVersion version);

    void onDownloadTimeoutChanged(int timeout);

    void onAutoOtaSwitchChanged(int autoOtaSwitch);
}
