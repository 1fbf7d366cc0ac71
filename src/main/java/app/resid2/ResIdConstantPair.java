/*
 * Holds two fixed integer constants for other code to reference.
 */
package app.resid2;

public final class ResIdConstantPair {
    public static final int firstResId = 2131820845;
    public static final int secondResId = 2131821163;
}
