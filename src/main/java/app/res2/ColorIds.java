/*
 * Holds one public integer identifier constant named primaryColor.
 */
package app.res2;

public final class ColorIds {


    public static final int primaryColor = 0x7f04017c;

}
