/*
 * Chooses black or white as a readable colour on a given background.
 */
package com.wellaren.util;

import android.graphics.Color;

public final class ColorUtils {
    /**
     * White for a dark colour, black for a light one, by the colour's perceived brightness.
     */
    public static int getContrastColor(int color) {
        // Weights are in thousandths and alpha is ignored. #FFEB3B gives (299*255 + 587*235 +
        // 114*59) / 1000 = 220, which is not below 128, so black is chosen.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness < 128 ? Color.WHITE : Color.BLACK;
    }
}
