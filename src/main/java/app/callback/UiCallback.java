package app.callback;

import android.os.Bundle;

/**
 * The showing one-touch animation screen, as the UI command bus (OneTouchInstance) sees it.
 */
public interface UiCallback {
    void onCommandToUi(int cmd, int subCmd, Bundle bundle);

    int getTriggerType();

    boolean isAnimationShowing();
}
