/*
 * Holds one public integer identifier constant named margin.
 */
package app.res2;

public final class DimenIds {


    public static final int margin = 0x7f110128;

}
