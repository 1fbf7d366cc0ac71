package scroll;

/**
 * Stand-in for the UI kit's custom scrollable view type: its scroll offset, a scroll by content, its listener.
 */
public interface AnyScrollView {
    int getScrollOffset();

    void scrollContentBy(int dx, int dy);

    void setScrollListener(AnyScrollListener listener);
}
