package state;

/**
 * The one-touch sender's states: idle, waiting to send (the share service not bound yet), sending.
 */
public enum SendState {
    IDLE,
    WAITING_SEND,
    SENDING
}
