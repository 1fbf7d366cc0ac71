package util.compat;

/**
 * The only method is deprecated and returns true unconditionally.
 */
public class CompatFlags {

    /**
     * Always reports support.
     *
     * @return true
     */
    @Deprecated
    public static boolean isSupported() {
        return true;
    }
}
