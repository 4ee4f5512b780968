/*
 * Holds a floor plan's booth colours as packed ARGB ints, each starting at a fixed opaque default
 * that a setter overwrites.
 */
package com.jalralor.showcase.floorplan;

/**
 * The booth colours of a floor plan's setup; each stays at its default until the setup gives one.
 */
public class Color {
    /**
     * rgb() packs an opaque colour, so this default is 0xFFDC3C3C; the other defaults pack the
     * same way.
     */
    private int soldColor = android.graphics.Color.rgb(220, 60, 60);
    private int holdColor = android.graphics.Color.rgb(240, 170, 40);
    private int availableColor = android.graphics.Color.rgb(90, 190, 90);
    private int reservedColor = android.graphics.Color.rgb(70, 130, 220);
    private int borderColor = android.graphics.Color.BLACK;

    public int getSoldColor() {
        return soldColor;
    }

    public void setSoldColor(int soldColor) {
        this.soldColor = soldColor;
    }

    public void setHoldColor(int holdColor) {
        this.holdColor = holdColor;
    }

    public int getAvailableColor() {
        return availableColor;
    }

    public void setAvailableColor(int availableColor) {
        this.availableColor = availableColor;
    }

    public void setReservedColor(int reservedColor) {
        this.reservedColor = reservedColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
}
