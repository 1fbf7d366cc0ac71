/*
 * Exposes one resource identifier. It is set in a static block, so it is read at run time and not
 * inlined into callers.
 */
package res.ids;

public final class ResIdsSecondary {
    public static final int resId;
    static {
        resId = 2130968999;
    }
}
