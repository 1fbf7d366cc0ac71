package state;

/**
 * The one-touch capsule's states. The value travels in the capsule's intents and is compared back.
 */
public enum CapsuleStatus {
    SENDER_WAIT_RECEIVER(0),
    ONE_TOUCH_NO_FILE(1),
    LOCAL_BIZ_CONFLICT(2),
    ONE_TOUCH_REMOTE_BUSY(3),
    BOTH_SENDER_AND_LOCAL_SEND(4),
    SENDER_SHARE_FAIL(5),
    SENDER_WAIT_SEND_TIMEOUT_FAIL(6);

    private final int value;

    CapsuleStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
