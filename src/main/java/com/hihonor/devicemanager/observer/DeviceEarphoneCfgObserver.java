package com.hihonor.devicemanager.observer;

/**
 * Told when the configuration of an earphone changes.
 */
public interface DeviceEarphoneCfgObserver {
    void onDeviceEarPhoneCfgChanged(String cloudId);
}
