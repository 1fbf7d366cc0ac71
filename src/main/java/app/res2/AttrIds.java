/*
 * Groups attribute identifiers into four arrays, each listed in ascending order, plus one index
 * constant into the third group.
 */
package app.res2;

public final class AttrIds {


    public static final int[] attrGroupA ={
                    0x7f0400f7, 0x7f0400f8, 0x7f0400f9
    };

    public static final int[] attrGroupB ={
                    0x7f04014a, 0x7f040154, 0x7f040155, 0x7f040156,
            0x7f040157, 0x7f040158, 0x7f040159
    };

    public static final int[] attrGroupC ={
                    0x7f040152, 0x7f04016f, 0x7f040170,
            0x7f040171, 0x7f040172, 0x7f04017d
    };

    /**
     * Position 3 in attrGroupC, which holds 0x7f040171.
     */
    public static final int attrGroupC_textSize = 3;

    public static final int[] attrGroupD ={
                    0x7f040173, 0x7f040174, 0x7f0401ba,
            0x7f0401bb
    };

}
