package listener;

import android.graphics.Rect;
import android.view.View;

/**
 * Stand-in for the UI kit's listener told of the blur pattern's padding and of its scroll bar.
 */
public interface PaddingListener {
    void onPaddingChanged(Rect padding);

    void onScrollbarAttached(View scrollbar);
}
