/*
 * Holds one layout resource id as a static constant set in a static initializer.
 */
package app.res;

public final class LayoutIds {
    public static final int LAYOUT_ID;

    static {
        LAYOUT_ID = 2130968657;
    }
}
