/*
 * Exposes one constant layout resource ID, which the static initializer sets once.
 */
package app.resources.layout;

public final class LayoutIds {
    public final static  int  layoutId;

    static {
        layoutId = 2130968953;
    }
}
