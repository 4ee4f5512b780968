/*
 * Checks how PointHelper turns booth points into bitmap coordinates: offset and scaling, V3
 * rectangle sizing, rotation by right angles, finding a label point and building a Path. Every
 * case starts from a V3Booth made by booth and a helper with offset 5,5, scale 1000 by 500 and
 * bitmap 2000 by 1000, so a point p maps to (p + 5) * 2.
 */
package com.jalralor.showcase.floorplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PointHelperTest {

    /**
     * Formats points as x,y pairs joined by single spaces; floats print with a .0, as in
     * "30.0,50.0".
     */
    static String points(List<PointF> points) {
        StringBuilder text = new StringBuilder();
        for (PointF point : points) {
            text.append(text.length() == 0 ? "" : " ").append(point.x).append(',').append(point.y);
        }
        return text.toString();
    }

    /**
     * Adds points to the list getBoothPoints returns, relying on it being the booth's own list;
     * angle is the only CustomText11Object argument the tests vary.
     */
    private static FloorPlanDataSet.Booth booth(float angle, float... xy) {
        FloorPlanDataSet.Booth booth = new FloorPlanDataSet.V3Booth("1", "B1", "1", 70,
                new FloorPlanDataSet.V3Booth.CustomText11Object("", 0, 0, "", angle, 1, new JSONArray(), new PointF(2, 3)));
        for (int i = 0; i < xy.length; i += 2) {
            booth.getBoothPoints().add(new PointF(xy[i], xy[i + 1]));
        }
        return booth;
    }

    /**
     * Calls setBooth, then calculatePoints, before any test reads results; the bitmap width 2000
     * over the scale 1000 and the last argument 2 both give a factor of 2.
     */
    private static PointHelper helper(boolean v3, FloorPlanDataSet.Booth booth) {
        PointHelper helper = new PointHelper(new PointF(5, 5), new PointF(1000, 500), new PointF(2000, 1000), v3, 2);
        helper.setBooth(booth);
        helper.calculatePoints();
        return helper;
    }

    @Test
    public void mapsPointsByBitmapScaleOrV3Ratio() {
        // (10 + 5) * 2 = 30 and (20 + 5) * 2 = 50 in both modes; (15 + 5) * 2 = 40 in the third
        // case.
        assertEquals("30.0,50.0", points(helper(false, booth(0, 10, 20)).getAdjustedPoints()));
        assertEquals("30.0,50.0", points(helper(true, booth(0, 10, 20)).getAdjustedPoints()));
        assertEquals("30.0,40.0", points(helper(true, booth(0, 10, 15)).getAdjustedPoints()));
    }

    @Test
    public void scalesV3RectangleFromFirstPoint() {
        PointHelper helper = helper(true, booth(0, 0, 0, 10, 0, 10, 5, 0, 5));
        // The first point maps to 10,10; the size works out as 10 * 2 * 2 = 40 wide and 5 * 3 * 2
        // = 30 high, matching the factor 2 and the PointF(2, 3) given to the booth.
        assertEquals("10.0,10.0 50.0,10.0 50.0,40.0 10.0,40.0 10.0,10.0", points(helper.calculateNewRectPoints()));
        assertEquals(new PointF(50, 40), helper.getBottomRight());
    }

    @Test
    public void rotatesRectangleAboutFirstPoint() {
        // A 4 by 2 rectangle whose adjusted corners run from 30,30 to 38,34.
        float[] rectangle = { 10, 10, 14, 10, 14, 12, 10, 12 };
        // At 90 degrees the corners turn about 30,30 to span x 26 to 30 and y 30 to 38, listed
        // from the top-left corner and closed; 180 and 270 follow likewise, while 45 leaves the
        // four points unchanged and unclosed.
        String[] rotated = {
                "26.0,30.0 30.0,30.0 30.0,38.0 26.0,38.0 26.0,30.0",
                "22.0,26.0 30.0,26.0 30.0,30.0 22.0,30.0 22.0,26.0",
                "30.0,22.0 34.0,22.0 34.0,30.0 30.0,30.0 30.0,22.0",
                "30.0,30.0 38.0,30.0 38.0,34.0 30.0,34.0" };
        int[] angles = { 90, 180, 270, 45 };
        for (int i = 0; i < angles.length; i++) {
            PointHelper helper = helper(true, booth(angles[i], rectangle));
            helper.rotate();
            assertEquals("angle " + angles[i], rotated[i], points(helper.getAdjustedPoints()));
        }
    }

    @Test
    public void findsLabelPointInsideOutline() {
        // A corner of the box on the outline comes first, then the centre.
        assertEquals(new PointF(30, 60), helper(true, booth(0, 10, 20, 20, 20, 20, 25, 10, 25, 10, 20))
                .findPointInsidePolPoints());
        // The diamond maps to 30,20 40,34 30,40 20,30, whose bounding box runs 20 to 40 each way
        // and has its centre at 30,30; a two-point outline gives null.
        assertEquals(new PointF(30, 30), helper(true, booth(0, 10, 5, 15, 12, 10, 15, 5, 10, 10, 5))
                .findPointInsidePolPoints());
        assertNull(helper(true, booth(0, 10, 5, 15, 10)).findPointInsidePolPoints());
    }

    @Test
    public void pathFollowsAdjustedPoints() {
        RectF bounds = new RectF();
        helper(true, booth(0, 10, 20, 20, 20, 20, 25)).getPath().computeBounds(bounds, true);
        // The adjusted points 30,50 50,50 50,60 bound the path.
        assertEquals(new RectF(30, 50, 50, 60), bounds);
    }
}
