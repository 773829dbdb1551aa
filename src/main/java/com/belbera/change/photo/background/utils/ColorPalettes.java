package com.belbera.change.photo.background.utils;

import java.util.ArrayList;

/**
 * Header hues and, for each hue, a group of shades from light to dark.
 */
public class ColorPalettes {

    /**
     * One "#RRGGBB" swatch per palette group, in group order.
     */
    public static final String[] COLORS = {
            "#F44336", // red
            "#E91E63", // pink
            "#9C27B0", // purple
            "#3F51B5", // indigo
            "#2196F3", // blue
            "#00BCD4", // cyan
            "#009688", // teal
            "#4CAF50", // green
            "#FFEB3B", // yellow
            "#FF9800", // orange
            "#795548", // brown
            "#9E9E9E"  // grey
    };

    private static final int SHADES = 9;

    /**
     * Returns one group of SHADES "#RRGGBB" strings per COLORS entry, in the same order. Each
     * group runs from the hue mixed 80% toward white, through the hue itself in the middle, to
     * the hue mixed 80% toward black.
     */
    public static ArrayList<String[]> getPaletteGroups() {
        ArrayList<String[]> groups = new ArrayList<>();
        for (String base : COLORS) {
            int rgb = Integer.parseInt(base.substring(1), 16);
            String[] shades = new String[SHADES];
            for (int i = 0; i < SHADES; i++) {
                // -0.8 .. 0.8: negative mixes toward white, positive toward black.
                float t = (i - SHADES / 2) / 5f;
                int target = t < 0 ? 255 : 0;
                float f = Math.abs(t);
                shades[i] = String.format("#%02X%02X%02X",
                        mix((rgb >> 16) & 0xFF, target, f),
                        mix((rgb >> 8) & 0xFF, target, f),
                        mix(rgb & 0xFF, target, f));
            }
            groups.add(shades);
        }
        return groups;
    }

    private static int mix(int channel, int target, float f) {
        return Math.round(channel + (target - channel) * f);
    }
}
