/*
 * Exposes two resource identifiers. They are set in a static block, so they are read at run time
 * and not inlined into callers.
 */
package res.ids;

public final class ResIdsTertiary {
    public static final int firstResId;
    public static final int secondResId;
    static {
        firstResId = 2131820844;
        secondResId = 2131821156;
    }
}
