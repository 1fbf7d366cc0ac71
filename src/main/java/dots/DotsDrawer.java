package dots;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Base container of the UI kit's dot views: a FrameLayout whose children may draw outside it.
 */
public class DotsDrawer extends FrameLayout {
    public DotsDrawer(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
    }
}
