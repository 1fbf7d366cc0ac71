/*
 * Holds one fixed integer constant for other code to reference.
 */
package app.resid2;

public final class ResIdConstantB {
    public static final int resId = 2131165630;
}
