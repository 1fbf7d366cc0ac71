/*
 * Maps numeric brand codes to brand display names and holds two share-support flags. The static
 * block fixes both flags once, when the class first loads, and both are always true, so their log
 * lines appear only at that moment. BrandType's code ranges overlap, so the result of nameForCode
 * depends on the order of the constants.
 */
package app.brand;

import app.elnedor.utils.ElneDorLog;

public class BrandConstantUtils {

  public static final boolean supportShareWithIOS;
  public static final boolean supportShareWithMTA;

  static {
    supportShareWithIOS = defaultSupportShareWithIOS();
    supportShareWithMTA = defaultSupportShareWithMTA();
  }

  private static boolean defaultSupportShareWithIOS() {
    ElneDorLog.logInfo("BrandConstantUtils", "isSupportShareWithIOS: default true");
    return true;
  }

  private static boolean defaultSupportShareWithMTA() {
    ElneDorLog.logInfo("BrandConstantUtils", "isSupportShareWithMTA: default true");
    return true;
  }

  /**
   * Narrow ranges sit before the wider ones that enclose them: code 11 gives REALME rather than
   * OPPO's 10 to 19, 32 gives BLACK SHARK rather than XIAOMI, and 66 gives NUBIA RED MAGIC rather
   * than NUBIA Z. Reordering the constants changes these results.
   */
  public enum BrandType {
    BRAND_OTHER_WIN(-3, -3, "THIRD WINDOWS"),
    BRAND_APPLE(-2, -2, "APPLE"),
    BRAND_OLD_HONOR(-1, -1, "OLD HONOR"),
    BRAND_REALME(11, 11, "REALME"),
    BRAND_OPPO(10, 19, "OPPO"),
    BRAND_VIVO(20, 29, "VIVO"),
    BRAND_BLACK_SHRAK(32, 32, "BLACK SHARK"),
    BRAND_XIAOMI(30, 39, "XIAOMI"),
    BRAND_ONE_PLUS(41, 45, "ONE PLUS"),
    BRAND_MEIZU(50, 59, "MEIZU"),
    BRAND_NUBIA_RED_MAGIC(66, 66, "NUBIA RED MAGIC"),
    BRAND_NUBIA_Z(60, 69, "NUBIA Z"),
    BRAND_SAMSUNG(70, 75, "SAMSUNG"),
    BRAND_ZTE(80, 89, "ZTE"),
    BRAND_SMARTISAN(90, 95, "SMARTISAN"),
    BRAND_LENOVO(100, 109, "LENOVO"),
    BRAND_MOTOROLA(110, 119, "MOTOROLA"),
    BRAND_NIO(120, 129, "NIO"),
    BRAND_DJI(130, 139, "DJI"),
    BRAND_HONOR(140, 149, "HONOR"),
    BRAND_ROG(160, 160, "ROG"),
    BRAND_ASUS(161, 169, "ASUS"),
    BRAND_HISENSE(170, 179, "HISENSE");

    private final int maxCode;
    private final int minCode;
    private final String displayName;

    /**
     * Takes the minimum first and then the maximum; a single-code brand passes the same number
     * twice.
     */
    BrandType(int minCode, int maxCode, String displayName) {
      this.minCode = minCode;
      this.maxCode = maxCode;
      this.displayName = displayName;
    }

    // The first brand whose code range contains the code wins
    public static String nameForCode(int code) {
      BrandType[] values = values();
      for (BrandType type : values) {
        if (code >= type.minCode && code <= type.maxCode) {
          return type.displayName;
        }
      }
      // A code in no range, such as 0 or 150, gives the empty string, never null.
      return "";
    }
  }
}
