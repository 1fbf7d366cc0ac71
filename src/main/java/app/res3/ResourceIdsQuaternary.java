/*
 * Holds two int ID constants that a static initializer assigns once.
 */
package app.res3;

public final class ResourceIdsQuaternary {
    public static final int thirdId;
    public static final int fourthId;

    static {
        thirdId = 2131689476;
        fourthId = 2131689502;
    }
}
