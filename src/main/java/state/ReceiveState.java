package state;

/**
 * The one-touch receiver's states: idle, waiting for the sender's offer, waiting for the user to
 * confirm it, receiving.
 */
public enum ReceiveState {
    IDLE,
    WAITING_RECEIVE,
    WAITING_CONFIRM,
    RECEIVING
}
