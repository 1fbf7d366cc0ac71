/*
 * Exposes one constant string resource ID, which the static initializer sets once. It lives in the
 * layout package.
 */
package app.resources.layout;

public final class StringIds {
    public static final int stringId;

    static {
        stringId = 2131820839;
    }
}
