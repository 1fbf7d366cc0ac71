/*
 * Holds two int ID constants that a static initializer assigns once.
 */
package app.res3;

public final class ResourceIdsSecondary {
   public static final int firstId;
   public static final int secondId;

   static {
      firstId = 2131165298;
      secondId = 2131165723;
   }
}
