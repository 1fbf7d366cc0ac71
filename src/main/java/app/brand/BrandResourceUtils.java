/*
 * Turns a brand code into a logo color resource id and a logo drawable resource id. Both methods
 * first resolve the code to a display name through BrandType.nameForCode and then look that name
 * up. The map keys and switch labels here must therefore match those display names exactly. An
 * unknown code resolves to the empty string and falls to the neutral fallbacks: a magic_color_12
 * color and the ic_phone_icon drawable.
 */
package app.brand;

import android.util.Pair;

import com.hihonor.android.instantshare.R;

import java.util.HashMap;
import java.util.Map;

import app.elnedor.utils.ElneDorLog;

public class BrandResourceUtils {
    // Brand name to logo color resources: first for light mode, second for dark mode
    private static final Map<String, Pair<Integer, Integer>> brandColorPairs = new HashMap<String, Pair<Integer, Integer>>() {
        {
            put("OPPO", new Pair(Integer.valueOf(R.color.brand_color_oppo), Integer.valueOf(R.color.brand_color_oppo_night)));
            put("XIAOMI", new Pair(Integer.valueOf(R.color.brand_color_xiaomi), Integer.valueOf(R.color.brand_color_xiaomi_night)));
            put("VIVO", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500)));
            put("ZTE", new Pair(Integer.valueOf(R.color.brand_color_zte), Integer.valueOf(R.color.brand_color_zte_night)));
            put("ONE PLUS", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_700), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_600_dark)));
            put("NUBIA RED MAGIC", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_700), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_600_dark)));
            put("NUBIA Z", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_700), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_600_dark)));
            put("SAMSUNG", new Pair(Integer.valueOf(R.color.brand_color_samsung), Integer.valueOf(R.color.brand_color_samsung_night)));
            put("LENOVO", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_700), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_600_dark)));
            put("NIO", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_3_500), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_3_500)));
            put("HONOR", new Pair(Integer.valueOf(R.color.brand_color_honor), Integer.valueOf(R.color.brand_color_honor_night)));
            put("APPLE", new Pair(Integer.valueOf(R.color.brand_color_apple), Integer.valueOf(R.color.brand_color_apple_night)));
            put("MEIZU", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500)));
            put("ROG", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_700), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_8_600_dark)));
            put("ASUS", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500)));
            put("MOTOROLA", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_1_500)));
            put("THIRD WINDOWS", new Pair(Integer.valueOf(R.color.brand_color_other_win), Integer.valueOf(R.color.brand_color_other_win_night)));
            put("OLD HONOR", new Pair(Integer.valueOf(R.color.brand_color_old_honor), Integer.valueOf(R.color.brand_color_old_honor_night)));
            put("REALME", new Pair(Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_11_600), Integer.valueOf(com.hihonor.uikit.hnbubble.R.color.magic_color_10_700_dark)));
        }
    };

    /**
     * Example: code 12 resolves to OPPO, so dark mode returns brand_color_oppo_night and light
     * mode returns brand_color_oppo. Code 150 resolves to the empty string, which has no entry, so
     * it returns magic_color_12_dark or magic_color_12.
     */
    public static int getBrandLogoColor(int brandCode, boolean isDarkMode) {
        String nameForCode = BrandConstantUtils.BrandType.nameForCode(brandCode);
        ElneDorLog.detailLog("BrandResourceUtils", "getBrandLogoColor, brand: " + nameForCode + ", isDarkMode:" + isDarkMode);
        Pair<Integer, Integer> pair = brandColorPairs.get(nameForCode);
        if (pair == null) {
            // Reached for any name missing from the map, including brands that do have a BrandType
            // constant.
            return isDarkMode ? com.hihonor.uikit.hnbubble.R.color.magic_color_12_dark : com.hihonor.uikit.hnbubble.R.color.magic_color_12;
        }
        return isDarkMode ? pair.second.intValue() : pair.first.intValue();
    }

    /**
     * Works in two steps: the first switch turns the name into a small index, and the second turns
     * that index into a drawable. The string switch cannot meet null because nameForCode returns
     * either a literal display name or the empty string.
     */
    public static int getBrandLogoDrawable(int brandCode) {
        String nameForCode = BrandConstantUtils.BrandType.nameForCode(brandCode);
        // 65535 is the largest char value and no case uses it, so any name without a label keeps
        // it and ends in the default branch.
        char c = 65535;
        switch (nameForCode) {
            case "APPLE":
                c = 0;
                break;
            case "OPPO":
                c = 1;
                break;
            case "ZTE":
                c = 2;
                break;
            case "REALME":
                c = 3;
                break;
            case "ROG":
                c = 4;
                break;
            case "NUBIA Z":
                c = 5;
                break;
            case "MEIZU":
                c = 6;
                break;
            case "VIVO":
                c = 7;
                break;
            case "SAMSUNG":
                // These escapes are plain numbers: '\b' is 8, '\t' 9, '\n' 10, '\f' 12 and '\r'
                // 13, so the indices run 0 to 20 in case order.
                c = '\b';
                break;
            case "ASUS":
                c = '\t';
                break;
            case "XIAOMI":
                c = '\n';
                break;
            case "NIO":
                c = 11;
                break;
            case "SMARTISAN":
                c = '\f';
                break;
            case "ONE PLUS":
                c = '\r';
                break;
            case "BLACK SHARK":
                c = 14;
                break;
            case "NUBIA RED MAGIC":
                c = 15;
                break;
            case "MOTOROLA":
                c = 16;
                break;
            case "DJI":
                c = 17;
                break;
            case "LENOVO":
                c = 18;
                break;
            case "HONOR":
                c = 19;
                break;
            case "HISENSE":
                c = 20;
                break;
        }
        // Indices 14, 17 and 20 (BLACK SHARK, DJI, HISENSE) have no case here, so those brands get
        // ic_phone_icon like an unknown code. THIRD WINDOWS and OLD HONOR, which have no label in
        // the first switch, get it as well. Example: code 66 gives NUBIA RED MAGIC, index 15,
        // icon_logo_nubia_red_magic, and code 62 gives NUBIA Z, index 5, icon_logo_nubia.
        switch (c) {
            case 0:
                return R.drawable.icon_logo_apple;
            case 1:
                return R.drawable.icon_logo_oppo;
            case 2:
                return R.drawable.icon_logo_zte;
            case 3:
                return R.drawable.icon_logo_realme;
            case 4:
                return R.drawable.icon_logo_rog;
            case 5:
                return R.drawable.icon_logo_nubia;
            case 6:
                return R.drawable.icon_logo_meizu;
            case 7:
                return R.drawable.icon_logo_vivo;
            case '\b':
                return R.drawable.icon_logo_samsung;
            case '\t':
                return R.drawable.icon_logo_asus;
            case '\n':
                return R.drawable.icon_logo_xiaomi;
            case 11:
                return R.drawable.icon_logo_nio;
            case '\f':
                // SMARTISAN is the only brand here whose drawable uses the ic_logo_ prefix instead
                // of icon_logo_.
                return R.drawable.ic_logo_smartisan;
            case '\r':
                return R.drawable.icon_logo_oneplus;
            case 15:
                return R.drawable.icon_logo_nubia_red_magic;
            case 16:
                return R.drawable.icon_logo_moto;
            case 18:
                return R.drawable.icon_logo_lenovo;
            case 19:
                return R.drawable.icon_logo_honor;
            default:
                return R.drawable.ic_phone_icon;
        }
    }
}
