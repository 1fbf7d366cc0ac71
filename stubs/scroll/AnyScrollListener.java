package scroll;

/**
 * Stand-in for the UI kit's listener of a custom scrollable view; its callers implement no member.
 */
public interface AnyScrollListener {
}
