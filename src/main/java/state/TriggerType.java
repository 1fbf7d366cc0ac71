package state;

import com.hihonor.android.os.SystemPropertiesEx;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * How a one-touch share was triggered: the task service's flags (1 NFC touch, 2 touch device) and,
 * for the business animations, the first of the circle codes 1001 to 1004.
 */
public final class TriggerType {
    public static final int NFC = 1;

    public static final int NFC_TOUCH = NFC;

    public static final int TOUCH = 2;

    /** A touch shows the preview screens; NFC the screens without preview (OneTouchInstance). */
    public static final int TYPE_PREVIEW = TOUCH;

    public static final int PEER_SEND = TOUCH;

    public static final int TRIGGER_LONGPRESS = TOUCH;

    public static final int WITHOUT_PREVIEW = NFC;

    /** A collected result that ends the collecting stage. */
    public static final int STAGE_END = 3;

    public static final int IDENTIFY = 4;

    public static final int TRIGGER_CLICK = 5;

    /** Sub-command of the show-preview command; 0 there means show it. */
    public static final int PREVIEW_CANCELED = 6;

    public static final int BASE_TYPE = 1001;

    /** A touch's transfer stage: the visual managers time it for the touch screens (preview, uncertain). */
    public static final int TRANS = TOUCH;

    /** The gallery's selection providers whose temporary rows may be cleared, from the device's configuration. */
    public static final Set<String> GALLERY_URIS = new HashSet<>(Arrays.asList(
            SystemPropertiesEx.get("ro.config.gallery_share_uris", "").split(",")));

    private TriggerType() {
    }
}
