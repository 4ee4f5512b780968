/*
 * Turns one booth's stored outline into bitmap coordinates and keeps the resulting shape in
 * adjustedPoints, along with its axis-aligned bounding corners and center. After setBooth,
 * calculatePoints must run first, because calculateNewRectPoints, rotate, getPath and
 * findPointInsidePolPoints all read adjustedPoints, which starts out null. Each method that
 * replaces adjustedPoints recomputes the corners, setting topLeft and bottomRight first because
 * topRight, bottomLeft and center are built from them. rotate and calculateNewRectPoints cast the
 * booth to FloorPlanDataSet.V3Booth, so they work only with those booths.
 */
package com.jalralor.showcase.floorplan;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class PointHelper {

    /**
     * offset is added to each raw point before scaling. On non-v3 maps, baseBitmap divided by
     * scale gives a separate factor for each axis, while v3 maps use the single v3Ratio.
     */
    private final PointF offset;
    private final PointF scale;
    private final PointF baseBitmap;
    private final boolean v3Map;
    private final float v3Ratio;
    private FloorPlanDataSet.Booth booth;
    /**
     * Each transform replaces this list rather than editing it, and the corner fields are
     * recomputed from the new list.
     */
    private List<PointF> adjustedPoints;
    private PointF topLeft;
    private PointF topRight;
    private PointF bottomLeft;
    private PointF bottomRight;
    private PointF center;

    PointHelper(PointF offset, PointF scale, PointF baseBitmap, boolean v3Map, float v3Ratio) {
        this.offset = offset;
        this.scale = scale;
        this.baseBitmap = baseBitmap;
        this.v3Map = v3Map;
        this.v3Ratio = v3Ratio;
    }

    public void setBooth(FloorPlanDataSet.Booth b) {
        booth = b;
    }

    /**
     * Example on a non-v3 map: point (10, 20) with offset (5, 0), baseBitmap (2000, 1000) and
     * scale (1000, 500) gives factors 2 and 2, so the result is (30, 40). On a v3 map with ratio
     * 1.5, the same point becomes (22.5, 30). Requires setBooth to have been called.
     */
    List<PointF> calculatePoints() {
        List<PointF> points = new ArrayList<>();
        for (PointF booth_point : booth.getBoothPoints()) {
            float c_x, c_y;
            if (v3Map) {
                c_x = (booth_point.x + offset.x) * v3Ratio;
                c_y = (booth_point.y + offset.y) * v3Ratio;
            } else {
                c_x = (booth_point.x + offset.x) * (baseBitmap.x / scale.x);
                c_y = (booth_point.y + offset.y) * (baseBitmap.y / scale.y);
            }
            PointF point = new PointF(c_x, c_y);
            points.add(point);

        }
        adjustedPoints = points;
        // topLeft and bottomRight must be set before the other three, which read them.
        setTopLeft();
        setBottomRight();
        setTopRight();
        setBottomLeft();
        setCenter();
        return points;
    }

    /**
     * Treats points 0, 1 and 3 as the top-left, top-right and bottom-left corners of an
     * axis-aligned rectangle. It scales the width and height by the booth's v3 scale and keeps the
     * top-left corner fixed. Example: (10,10), (50,10) and (10,30) with scale (2, 1) give width 40
     * and height 20, so the result is (10,10), (90,10), (90,30), (10,30) and (10,10) again. With
     * fewer than four points, an empty list comes back and adjustedPoints is left as it was.
     */
    List<PointF> calculateNewRectPoints() {
        List<PointF> points = new ArrayList<>();

        if (adjustedPoints.size() < 4)
            return points;

        float top = adjustedPoints.get(0).y;

        PointF oldPoint_one = adjustedPoints.get(0);
        PointF oldPoint_two = adjustedPoints.get(1);
        PointF oldPoint_four = adjustedPoints.get(3);


        float height = oldPoint_four.y - oldPoint_one.y;
        float width = oldPoint_two.x - oldPoint_one.x;

        float sx = ((FloorPlanDataSet.V3Booth) booth).getV3Scale().x;
        float sy = ((FloorPlanDataSet.V3Booth) booth).getV3Scale().y;

        PointF p = new PointF(oldPoint_one.x, top);
        PointF p1 = new PointF(p.x + (width * sx), top);
        PointF p2 = new PointF(p1.x, p1.y + (height * sy));
        PointF p3 = new PointF(p.x, p2.y);

        points.add(p);
        points.add(p1);
        points.add(p2);
        points.add(p3);
        // The first corner is added again so the outline closes, as rotate does.
        points.add(p);

        adjustedPoints = points;

        setTopLeft();
        setBottomRight();
        setTopRight();
        setBottomLeft();
        setCenter();

        return points;
    }

    /**
     * Works on the adjusted points, so results are in bitmap coordinates. Fewer than four points
     * makes the get calls throw, and the method returns with nothing changed.
     */
    void rotate() {

        // The angle is truncated to an int, so 90.7 counts as 90 but 89.9 becomes 89, which
        // matches no case. With w = p1.x - p.x and h = p3.y - p.y, the cases work like this: 90
        // makes p the top-right corner of an h-wide, w-tall box; 180 makes it the bottom-right
        // corner of a w by h box; 270 makes it the bottom-left corner of an h by w box. Example
        // with p = (100,100), w = 40 and h = 20: 90 spans (80,100) to (100,140), 180 spans (60,80)
        // to (100,100), and 270 spans (100,60) to (120,100).
        int angle = (int) ((FloorPlanDataSet.V3Booth) booth).getAngle();
        List<PointF> rotatedPoints = new ArrayList<>();

        PointF p;
        PointF p1;
        PointF p2;
        PointF p3;

        try {
            p = adjustedPoints.get(0);
            p1 = adjustedPoints.get(1);
            p2 = adjustedPoints.get(2);
            p3 = adjustedPoints.get(3);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Rebuilds the rectangle from the first point; other angles leave the points unchanged
        switch (angle) {
            case 90: {

                PointF rect_one = new PointF(p.x - (p3.y - p.y), p.y);
                PointF rect_two = new PointF(p.x, p.y);
                PointF rect_three = new PointF(p.x, p.y + (p1.x - p.x));
                PointF rect_four = new PointF(p.x - (p3.y - p.y), p.y + (p1.x - p.x));


                rotatedPoints.add(rect_one);
                rotatedPoints.add(rect_two);
                rotatedPoints.add(rect_three);
                rotatedPoints.add(rect_four);
                rotatedPoints.add(rect_one);

                adjustedPoints = rotatedPoints;

                setTopLeft();
                setBottomRight();
                setTopRight();
                setBottomLeft();
                setCenter();
                break;
            }
            case 180: {
                PointF rect_one = new PointF(p.x - (p1.x - p.x), p.y - (p3.y - p.y));
                PointF rect_two = new PointF(p.x, p.y - (p3.y - p.y));
                PointF rect_three = new PointF(p.x, p.y);
                PointF rect_four = new PointF(p.x - (p1.x - p.x), p.y);


                rotatedPoints.add(rect_one);
                rotatedPoints.add(rect_two);
                rotatedPoints.add(rect_three);
                rotatedPoints.add(rect_four);
                rotatedPoints.add(rect_one);

                adjustedPoints = rotatedPoints;

                setTopLeft();
                setBottomRight();
                setTopRight();
                setBottomLeft();
                setCenter();

                break;

            }
            case 270: {

                PointF rect_one = new PointF(p.x, p.y - (p1.x - p.x));
                PointF rect_two = new PointF(p.x + (p3.y - p.y), p.y - (p1.x - p.x));
                PointF rect_three = new PointF(p.x + (p3.y - p.y), p.y);
                PointF rect_four = new PointF(p.x, p.y);


                rotatedPoints.add(rect_one);
                rotatedPoints.add(rect_two);
                rotatedPoints.add(rect_three);
                rotatedPoints.add(rect_four);
                rotatedPoints.add(rect_one);

                adjustedPoints = rotatedPoints;

                setTopLeft();
                setBottomRight();
                setTopRight();
                setBottomLeft();
                setCenter();

                break;

            }

        }
    }

    private void setTopLeft() {
        // The search starts from a large sentinel, so an empty point list leaves topLeft at
        // (9999999, 9999999). In the same way, bottomRight ends at (-9999999, -9999999).
        float x = 9999999;
        float y = 9999999;
        for (PointF point : adjustedPoints) {
            if (x > point.x)
                x = point.x;

            if (y > point.y)
                y = point.y;
        }
        topLeft = new PointF(x, y);
    }

    private void setBottomRight() {
        float x = -9999999;
        float y = -9999999;
        for (PointF point : adjustedPoints) {
            if (x < point.x)
                x = point.x;

            if (y < point.y)
                y = point.y;
        }
        bottomRight = new PointF(x, y);
    }

    /**
     * This is the midpoint of the bounding box, not of the shape's area. For an L-shaped outline
     * it can fall outside the shape.
     */
    private void setCenter() {
        float rect_width = bottomRight.x - topLeft.x;
        float rect_height = bottomRight.y - topLeft.y;
        float centerX = (rect_width / 2);
        float centerY = (rect_height / 2);
        center = new PointF(topLeft.x + centerX, topLeft.y + centerY);
    }

    public PointF getTopRight() {
        return topRight;
    }

    private void setTopRight() {
        topRight = new PointF(bottomRight.x, topLeft.y);
    }

    public PointF getBottomLeft() {
        return bottomLeft;
    }

    private void setBottomLeft() {
        bottomLeft = new PointF(topLeft.x, bottomRight.y);
    }

    public PointF getCenter() {
        return center;
    }

    /**
     * Overrides the computed center until the next method that rebuilds the corners replaces it.
     */
    public void setCenter(PointF center) {
        this.center = center;
    }

    public PointF getTopLeft() {
        return topLeft;
    }

    public PointF getBottomRight() {
        return bottomRight;
    }

    public List<PointF> getAdjustedPoints() {
        return adjustedPoints;
    }

    /**
     * Tries the bounding box's bottom-left, bottom-right, top-left and top-right corners, then its
     * center. It returns the first one that lies inside the outline or on one of its edges, or
     * null if none does. For a rectangle, the bottom-left corner is itself a vertex, so it is
     * returned straight away.
     */
    PointF findPointInsidePolPoints() {
        float center_x = 0;
        float center_y = 0;
        boolean showCenterPoint = false;

        PointF tleft = getTopLeft();
        PointF bright = getBottomRight();
        PointF tright = new PointF(bright.x, tleft.y);
        PointF bleft = new PointF(tleft.x, bright.y);

        float pwidth = bright.x - tleft.x;
        float pheight = bright.y - tleft.y;
        pwidth = pwidth / 2;
        pheight = pheight / 2;
        PointF cPoint = new PointF(tleft.x + pwidth, tleft.y + pheight);


        // n leaves out the last point, which the rectangle builders set equal to the first.
        // isInside wraps from vertex n - 1 back to 0, so that closing point is never read.
        int n = adjustedPoints.size() - 1;
        if (isInside(adjustedPoints, n, bleft)) {
            center_x = bleft.x;
            center_y = bleft.y;
            showCenterPoint = true;
        } else if (isInside(adjustedPoints, n, bright)) {
            center_x = bright.x;
            center_y = bright.y;
            showCenterPoint = true;
        } else if (isInside(adjustedPoints, n, tleft)) {
            center_x = tleft.x;
            center_y = tleft.y;
            showCenterPoint = true;
        } else if (isInside(adjustedPoints, n, tright)) {
            center_x = tright.x;
            center_y = tright.y;
            showCenterPoint = true;

        } else if (isInside(adjustedPoints, n, cPoint)) {
            center_x = cPoint.x;
            center_y = cPoint.y;
            showCenterPoint = true;
        }

        if (showCenterPoint)
            return new PointF(center_x, center_y);
        else
            return null;
    }

    /**
     * The first point starts the path and each later point draws a straight line to it. close
     * joins the last point back to the first, and an empty list gives an empty path.
     */
    Path getPath() {
        Path path = new Path();
        path.reset();
        int index = 0;
        for (PointF pointF : adjustedPoints) {
            if (index == 0)
                path.moveTo(pointF.x, pointF.y);
            else
                path.lineTo(pointF.x, pointF.y);

            index++;
        }
        path.close();
        return path;
    }

    /**
     * Even-odd ray test: a horizontal segment from p to x = 10000 crosses the outline an odd
     * number of times when p is inside. A point lying on an edge returns true at once.
     */
    private boolean isInside(List<PointF> polygon, int n, PointF p) {
        // There must be at least 3 vertices in polygon[]
        if (n < 3)
            return false;
        // Create a point for line segment from p to infinite
        PointF extreme = new PointF(10000, p.y);
        // Count intersections of the above line with sides of polygon
        int count = 0, i = 0;
        do {
            // After index n - 1, next wraps to 0, so the last edge joins vertex n - 1 back to
            // vertex 0 and the loop stops once i returns to 0.
            int next = (i + 1) % n;
            // Check if the line segment from 'p' to 'extreme' intersects
            // with the line segment from 'polygon[i]' to 'polygon[next]'
            if (doIntersect(polygon.get(i), polygon.get(next), p, extreme)) {
                // If the point 'p' is colinear with line segment 'i-next',
                // then check if it lies on segment. If it lies, return true,
                // otherwise false
                if (orientation(polygon.get(i), p, polygon.get(next)) == 0)
                    return onSegment(polygon.get(i), p, polygon.get(next));
                count++;
            }
            i = next;
        } while (i != 0);
        // Return true if count is odd, false otherwise
        return (count & 1) == 1;
    }

    /**
     * The general case holds when each segment's endpoints lie on opposite sides of the other
     * segment. The colinear checks catch segments that touch at an endpoint or overlap on one
     * line.
     */
    private boolean doIntersect(PointF p1, PointF q1, PointF p2, PointF q2) {
        // Find the four orientations needed for general and
        // special cases
        int o1 = orientation(p1, q1, p2);
        int o2 = orientation(p1, q1, q2);
        int o3 = orientation(p2, q2, p1);
        int o4 = orientation(p2, q2, q1);
        // General case
        if (o1 != o2 && o3 != o4)
            return true;
        // Special Cases
        // p1, q1 and p2 are colinear and p2 lies on segment p1q1
        if (o1 == 0 && onSegment(p1, p2, q1)) return true;
        // p1, q1 and p2 are colinear and q2 lies on segment p1q1
        if (o2 == 0 && onSegment(p1, q2, q1)) return true;
        // p2, q2 and p1 are colinear and p1 lies on segment p2q2
        if (o3 == 0 && onSegment(p2, p1, q2)) return true;
        // p2, q2 and q1 are colinear and q1 lies on segment p2q2
        if (o4 == 0 && onSegment(p2, q1, q2)) return true;
        return false; // Doesn't fall in any of the above cases
    }

    /**
     * Compares only bounding ranges, so its answer is correct only when q is already known to be
     * colinear with p and r. Every caller checks that orientation is 0 first.
     */
    private boolean onSegment(PointF p, PointF q, PointF r) {
        if (q.x <= Math.max(p.x, r.x) && q.x >= Math.min(p.x, r.x) &&
                q.y <= Math.max(p.y, r.y) && q.y >= Math.min(p.y, r.y))
            return true;
        return false;
    }

    /**
     * Returns the sign of the cross product of pq and qr. Example: p (0,0), q (1,0), r (1,1) gives
     * 0 * 0 - 1 * 1 = -1, so the result is 2; with r (2,0) the value is 0, which means colinear.
     */
    private int orientation(PointF p, PointF q, PointF r) {
        float val = (q.y - p.y) * (r.x - q.x) -
                (q.x - p.x) * (r.y - q.y);
        if (val == 0) return 0;  // colinear
        return (val > 0) ? 1 : 2; // clock or counterclock wise
    }

    public float getV3Ratio() {
        return v3Ratio;
    }
}
