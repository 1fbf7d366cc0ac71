/*
 * Holds one string resource id as a static constant set in a static initializer.
 */
package app.res;

public final class StringIds {
    public static final int STRING_ID;

    static {
        STRING_ID = 2131820708;
    }
}
