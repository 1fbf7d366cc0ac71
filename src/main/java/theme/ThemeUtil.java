package theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme helper of the UI kit: wraps a context in the theme that themeAttr names in its current theme.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    public static Context wrapContext(Context context, int defStyleAttr, int themeAttr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(themeAttr, value, true) && value.resourceId != 0) {
            return new ContextThemeWrapper(context, value.resourceId);
        }
        return context;
    }
}
