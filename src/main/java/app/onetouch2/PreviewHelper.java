package app.onetouch2;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Brings an animation screen's container into view: it is made visible and fades in.
 */
public class PreviewHelper {
    private static final long FADE_IN_DURATION = 300L;

    public void showPreview(FrameLayout container) {
        container.setAlpha(0.0f);
        container.setVisibility(View.VISIBLE);
        container.animate().alpha(1.0f).setDuration(FADE_IN_DURATION).start();
    }
}
