package blur;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.hihonor.android.view.WindowManagerEx;

/**
 * Stand-in for the UI kit's per-view blur helper: blur is a device feature (the window-manager extension's
 * "persist.sys.window_blur"); a view's blur is switched through that extension, and only while allowed.
 */
public class ViewBlurHelper {
    private final View view;
    private boolean allowed = true;

    public ViewBlurHelper(Context context, View view, int radius) {
        this.view = view;
    }

    public static boolean isBlurSupported(Context context) {
        return WindowManagerEx.getBlurFeatureEnabled();
    }

    public void setBlurAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public void setBlurred(boolean blurred) {
        WindowManagerEx.setBlurEnabled(view, blurred && allowed);
    }

    public void setMaskColor(int color) {
        WindowManagerEx.setMaskColorEnabled(view, true);
    }

    public void setTranslationY(float translationY) {
    }

    public void setClipRect(Rect rect) {
    }
}
