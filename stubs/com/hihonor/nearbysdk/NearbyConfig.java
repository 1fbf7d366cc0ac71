package com.hihonor.nearbysdk;

/**
 * Stand-in for the nearby SDK's configuration enums (com.hihonor.nearbysdk.NearbyConfig): only the values
 * the app names.
 */
public final class NearbyConfig {
    private NearbyConfig() {
    }

    /** Which businesses a device takes part in. */
    public enum BusinessTypeEnum {
        AllType
    }

    /** How a one-touch share was triggered. */
    public enum TriggerTypeEnum {
        TRIGGER_TYPE_ONE_TOUCH_GSENSOR,
        TRIGGER_TYPE_ONE_TOUCH_NFC
    }
}
