package container;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the UI kit's scroll container type, which the blur controller tells apart by type only.
 */
public class ScrollContainer extends FrameLayout {
    public ScrollContainer(Context context) {
        super(context);
    }
}
