package colors;

/**
 * Colour helper of the UI kit: replaces a colour's alpha.
 */
public final class ColorAlpha {
    private ColorAlpha() {
    }

    public static int withAlpha(int color, int alpha) {
        return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
    }
}
