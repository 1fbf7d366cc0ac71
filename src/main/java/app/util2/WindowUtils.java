/*
 * Returns the default display's rotation constant, or Surface.ROTATION_0 when no window manager
 * service is available.
 */
package app.util2;

import android.content.Context;
import android.view.Surface;
import android.view.WindowManager;

public class WindowUtils {
    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return Surface.ROTATION_0;
        return wm.getDefaultDisplay().getRotation();
    }
}
