/*
 * Publishes one constant list of capability name strings that any code can read through this
 * class.
 */
package app.share.settings;

import java.util.Arrays;
import java.util.List;

public class CollaborationCapabilities {
    /**
     * Arrays.asList gives a fixed-size list backed by its array, so add or remove throws
     * UnsupportedOperationException, but set can still replace an entry in this public list.
     */
    public static final List<String> capabilities = Arrays.asList("DccPhonePcCollaboration",
            "DccPhonePadCollaboration",
            "DccPcPadAccompanying",
            "DccPhoneOrPadMiracast",
            "DccPhoneOrPadCastPlus",
            "superIo",
            "superCall",
            "superNotification",
            "DccSuperNotificationOsdCast",
            "superHandoff",
            "DccPcTVCast",
            "crossDeviceHardwareShare",
            "crossDeviceServiceShare"
    );
}
