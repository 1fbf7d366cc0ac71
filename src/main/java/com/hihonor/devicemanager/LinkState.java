package com.hihonor.devicemanager;

/**
 * State of the link to a device; notifications carry it as the ordinal.
 */
public enum LinkState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
