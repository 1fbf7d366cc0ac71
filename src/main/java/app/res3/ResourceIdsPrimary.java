/*
 * Holds four int ID constants, assigned once in a static initializer and read by other code.
 */
package app.res3;

public final class ResourceIdsPrimary {
    public static final int thirdId;
    public static final int fourthId;
    public static final int firstId;
    public static final int secondId;
    
    static {
      // These values are fixed; code that reads them relies on them matching exactly.
      firstId = 2131100389;
      secondId = 2131100397;
      thirdId = 2131100753;
      fourthId = 2131101064;
    }
}
