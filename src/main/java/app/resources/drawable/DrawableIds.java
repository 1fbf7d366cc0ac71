/*
 * Exposes one constant drawable resource ID, which the static initializer sets once.
 */
package app.resources.drawable;

public final class DrawableIds {
    public final  static int  drawableId;

    static {
        drawableId = 2131232312;
    }
}
