package com.jalralor.showcase.persistent;

import android.graphics.Color;

/**
 * Colours given as text in the show database.
 */
public class Theme {

    /**
     * "#RRGGBB" or "#AARRGGBB"; black when the text is empty or not a colour.
     */
    public static int convertStringToColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.BLACK;
        }
    }
}
