package app.callback;

/**
 * The receive preview card's animation stages and buttons, told by OneTouchPreviewManager to its screen.
 */
public interface PreviewCallback {
    void onPreviewStarted();

    void onPreviewShowed();

    void onCancelBtnClick();

    void onReceiveBtnClick();

    default void onReceiveFailed() {
    }
}
