package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Stand-in for the UI library's horizontal scroll view (package widget): a plain HorizontalScrollView.
 */
public class BaseHorzScrollView extends HorizontalScrollView {
    public BaseHorzScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseHorzScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
