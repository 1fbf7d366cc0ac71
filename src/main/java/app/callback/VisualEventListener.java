package app.callback;

/**
 * The stages of the one-touch light effect, told by the visual managers to the screen that shows it.
 */
public interface VisualEventListener {
    void onVisualStartToRise();

    void onVisualRiseToHalf();

    void onVisualRiseToTop();

    void onVisualStartToDrop();

    void onVisualDropToHalf();

    void onVisualDropFinished();

    void onVisualTimeOut();

    default void onVisualError() {
    }
}
