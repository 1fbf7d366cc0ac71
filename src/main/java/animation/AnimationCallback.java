package animation;

import android.os.Bundle;

/**
 * What the one-touch animation screens tell the share task that started them. Each task takes the
 * events it needs; the rest are ignored.
 */
public interface AnimationCallback {
    default void onAnimationStart(boolean isSender) {
    }

    default void onAnimationEnd(boolean isSender) {
    }

    default void onVisualDropFinished() {
    }

    default void onProgress(int progress) {
    }

    default void onPreviewDataReady() {
    }

    default boolean onThumbnailSet(byte[] thumbnailBytes) {
        return false;
    }

    default void onReceive() {
    }

    default void onReject() {
    }

    default void onCancel() {
    }

    default void onUncertainDeviceSelected(Bundle devBundle) {
    }

    default void onUncertainDeviceUnselected() {
    }

    default void onComplete() {
    }

    default void onError(int errorCode) {
    }
}
