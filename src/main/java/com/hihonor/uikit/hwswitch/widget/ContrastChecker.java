/*
 * Checks whether an ARGB color equals the color a fixed table assigns to an attribute under a
 * given theme. A static map, filled once when the class loads, holds one ThemeColors entry of hex
 * strings per theme ID. matchesTheme first swaps the light theme for the dark one when the device
 * configuration reports night mode. It then looks up that theme's entry, and getColor parses the
 * string for the requested attribute so the two ints can be compared.
 */
package com.hihonor.uikit.hwswitch.widget;

import theme.ThemeIds;
import theme.AttrIds;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;

import java.util.HashMap;

/**
 * Contrast check.
 */
class ContrastChecker {
    /**
     * Shared by every call; lookups only see the three entries the static block below puts in.
     */
    public static HashMap<Integer, ThemeColors> themes = new HashMap<Integer, ThemeColors>();

    static {
        // Strings use the #AARRGGBB or #RRGGBB form that Color.parseColor accepts. For example,
        // "#33256FFF" has alpha 0x33 (51 of 255) over 256FFF, while "#256FFF" is fully opaque.
        themes.put(ThemeIds.THEME_LIGHT,
            new ThemeColors().setPrimaryColor("#33256FFF").setBackgroundColor("#E5E5E5")
                .setAccentColor("#256FFF").setOutlineColor("#E5E5E5")
                .setShadowColor("#0C000000").setPressedColor("#33256FFF")
                .setHoverColor("#7FE5E5E5"));
        themes.put(ThemeIds.THEME_DARK,
            new ThemeColors().setPrimaryColor("#333D7FFF").setBackgroundColor("#26000000")
                .setAccentColor("#3D7FFF").setOutlineColor("#616161")
                .setShadowColor("#26000000").setPressedColor("#4C3D7FFF")
                .setHoverColor("#4C616161"));
        themes.put(ThemeIds.THEME_CONTRAST,
            new ThemeColors().setPrimaryColor("#333D7FFF").setBackgroundColor("#19000000")
                .setAccentColor("#3D7FFF").setOutlineColor("#60FFFFFF")
                .setShadowColor("#0C000000").setPressedColor("#4C3D7FFF")
                .setHoverColor("#33FFFFFF"));
    }

    /**
     * Make sure the color is set to the theme specified by theme ID. Return false if they mismatch.
     *
     * @param color color to check
     * @param attr attribute whose theme color is compared
     * @param theme theme ID; the light theme is treated as dark in night mode
     * @param context context
     * @return true if the color equals the theme's color for the attribute
     */
    public static boolean matchesTheme(int color, int attr, int theme, Context context) {
        if (theme == ThemeIds.THEME_LIGHT) {
            // Masking leaves only the night bits of uiMode, so other mode flags cannot affect the
            // test.
            int nightmode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // Only the light theme is redirected; dark, contrast and unknown IDs are used as
            // given.
            if (nightmode == Configuration.UI_MODE_NIGHT_YES) {
                theme = ThemeIds.THEME_DARK;
            }
        }

        boolean isFound = false;
        // Theme IDs absent from the map skip the comparison and leave isFound false.
        if (themes.containsKey(theme)) {
            ThemeColors themeColors = themes.get(theme);
            // Covers a key that is present but mapped to null.
            if (themeColors == null) {
                return false;
            }
            // The comparison is exact int equality including alpha. For example, "#256FFF" parses
            // to 0xFF256FFF, so a color of 0x00256FFF does not match.
            if (color == themeColors.getColor(attr)) {
                isFound = true;
            }
        }

        return isFound;
    }

    /**
     * Each setter returns this, so the static block can build a whole entry in one chained
     * expression.
     */
    private static class ThemeColors {
        private String pressedColor;

        private String backgroundColor;

        private String accentColor;

        private String primaryColor;

        private String outlineColor;

        private String shadowColor;

        private String hoverColor;

        public ThemeColors setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public ThemeColors setShadowColor(String shadowColor) {
            this.shadowColor = shadowColor;
            return this;
        }

        public ThemeColors setPrimaryColor(String primaryColor) {
            this.primaryColor = primaryColor;
            return this;
        }

        public ThemeColors setAccentColor(String accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public ThemeColors setPressedColor(String pressedColor) {
            this.pressedColor = pressedColor;
            return this;
        }

        public ThemeColors setOutlineColor(String outlineColor) {
            this.outlineColor = outlineColor;
            return this;
        }

        public ThemeColors setHoverColor(String hoverColor) {
            this.hoverColor = hoverColor;
            return this;
        }

        /**
         * Picks the field for attr and parses it. An unlisted attr, or a string that makes
         * parseColor throw IllegalArgumentException, returns 0 (transparent black). In those cases
         * matchesTheme compares the color against 0.
         */
        public int getColor(int attr) {
            try {
                if (attr == AttrIds.PRIMARY) {
                    return Color.parseColor(primaryColor);
                } else if (attr == AttrIds.BACKGROUND) {
                    return Color.parseColor(backgroundColor);
                } else if (attr == AttrIds.ACCENT) {
                    return Color.parseColor(accentColor);
                } else if (attr == AttrIds.OUTLINE) {
                    return Color.parseColor(outlineColor);
                } else if (attr == AttrIds.SHADOW) {
                    return Color.parseColor(shadowColor);
                } else if (attr == AttrIds.PRESSED) {
                    return Color.parseColor(pressedColor);
                } else if (attr == AttrIds.HOVER) {
                    return Color.parseColor(hoverColor);
                } else {
                    return 0;
                }
            } catch (IllegalArgumentException e) {
                // The exception is logged and swallowed, so callers never see the parse failure.
                Log.e("HwContrastUtils", "getAttrColor" + e.getMessage());
                return 0;
            }
        }
    }
}
