/*
 * Holds one public integer identifier constant, mainLayout, with a fixed hexadecimal value.
 */
package app.layoutres;

public final class LayoutIds {


    public static final int mainLayout = 0x7f0c0025;

}
