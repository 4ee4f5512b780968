package com.jalralor.showcase.floorplan;

import android.graphics.PointF;

/**
 * The values of a floor plan that place a v3 plan's drawing on the canvas.
 */
public interface FloorPlan {
    boolean isV3FloorPlan();

    PointF getInsertPoint();

    Double getUnitRate();

    Double getBackgroundConvertRatio();
}
