package state;

/**
 * How a one-touch share was triggered: the task service's flags (1 NFC touch, 2 touch device) and,
 * for the business animations, the first of the circle codes 1001 to 1004.
 */
public final class TriggerType {
    public static final int NFC = 1;

    public static final int NFC_TOUCH = NFC;

    public static final int TOUCH = 2;

    public static final int BASE_TYPE = 1001;

    private TriggerType() {
    }
}
