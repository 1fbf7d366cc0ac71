package app.callback;

/**
 * The send preview's stages and the thumbnail it made, told by OneTouchSendManager to its screen.
 */
public interface CommandListener {
    void onSendPreviewStart();

    void onSendPreviewEnd();

    void onSetThumbToNearBy(byte[] thumbnail);
}
