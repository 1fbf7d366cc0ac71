/*
 * Builds an Android Path for a rectangle whose corners join a circular arc to the straight edges
 * through cubic Bézier transitions. computeCornerValues runs RoundCornerFormula for a radius and
 * ratio and packs its results into an eight-float array. buildCornerSegments turns that array into
 * absolute points and arc bounds for all four corners of a RectF. The two path methods then walk
 * those corners clockwise, starting on the top edge. The per-corner variant builds a full set for
 * each of four radii and keeps one corner from each.
 */
package app.corner;

import android.graphics.Path;
import android.graphics.RectF;

import java.util.HashMap;

public class CornerPathBuilder {

    private boolean cacheEnabled;

    private boolean smoothed = true;

    private float smoothnessOverride = 0.0f;

    /**
     * The floats are joined as text, so radius 12 and ratio 0.6 give "12.0-0.6". Width, height and
     * the smoothing settings are not part of the key.
     */
    private String cacheKey(float r, float ratio) {
        return r + "-" + ratio;
    }

    private final HashMap<String, float[]> pathCache = new HashMap<>();

    /**
     * Results come back in a fixed order: sweep angle, angle offset, segment limit, control
     * handle, handle step, tangent length, corner product, clamped radius. buildCornerSegments
     * reads them by index, so both sides must change together. A cache hit returns the stored
     * array itself.
     */
    protected float[] computeCornerValues(float cornerRadius, float cornerRatio, float width, float height) {
        String key = cacheKey(cornerRadius, cornerRatio);
        if (cacheEnabled && pathCache.containsKey(key)) {
            return pathCache.get(key);
        }
        RoundCornerFormula formula = new RoundCornerFormula();
        formula.setSmoothed(smoothed);

        // Must come after setSmoothed, which resets the formula's smoothness, so that a positive
        // override wins.
        if (smoothed && smoothnessOverride > 0) {

            formula.setSmoothness(smoothnessOverride);
        }

        formula.computeCorner(cornerRadius, cornerRatio, width, height);
        float[] values = new float[]{formula.sweepAngle, formula.angleOffset, formula.segmentLimit, formula.controlHandle, formula.handleStep, formula.tangentLength, formula.cornerProduct, formula.radius};
        if (cacheEnabled) {
            pathCache.put(key, values);
        }
        return values;
    }

    /**
     * Absolute geometry of one corner: a, c1, c2, b form the cubic on the horizontal side, d, e1,
     * e2, f form the cubic on the vertical side, and the arc fields hold the box, start and sweep
     * for arcTo. For top-right and bottom-left the path enters at a and leaves at f. For
     * bottom-right and top-left it enters at d and leaves at b.
     */
    public static class CornerSegment {

        public float radius;
        public float smoothing;
        public float startAngle;
        public float sweepAngle;
        public float ax;
        public float ay;
        public float cx1;
        public float cy1;
        public float cx2;
        public float cy2;
        public float bx;
        public float by;
        public float dx;
        public float dy;
        public float ex1;
        public float ey1;
        public float ex2;
        public float ey2;
        public float fx;
        public float fy;
        public float arcLeft;
        public float arcTop;
        public float arcRight;
        public float arcBottom;
    }

    /**
     * A ratio of 0.6 gives each corner a 36° arc and leaves 27° of the quadrant on each side for
     * the Bézier transitions.
     */
    public CornerSegment[] buildCorners(RectF bounds, float cornerRadius) {
        return buildCornerSegments(bounds, cornerRadius, 0.6f);
    }

    /**
     * Example with a 100×100 rect at the origin, corner 10, ratio 0.6, smoothed: limit 16, handle
     * 5.6, step 2.8, tangent 2.139, product 1.09, r 10. Top-right then starts at (84, 0), puts its
     * controls at x 89.6 and 92.4, and ends at (94.54, 1.09). That end is the point at 297° on the
     * arc circle centred at (90, 10).
     */
    public CornerSegment[] buildCornerSegments(RectF rect, float corner, float ratio) {
        float[] values = computeCornerValues(corner, ratio, rect.width(), rect.height());
        float sweep = values[0];
        float offset = values[1];
        float limit = values[2];
        float h = values[3];
        float sw = values[4];
        float len = values[5];
        float product = values[6];
        float r = values[7];

        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        float width = rect.width();

        CornerSegment tl = new CornerSegment();
        CornerSegment tr = new CornerSegment();
        CornerSegment bl = new CornerSegment();
        CornerSegment br = new CornerSegment();

        tl.radius = corner;
        // smoothing holds the formula's radius, clamped to half the shorter side, while radius
        // keeps the requested value. A corner of 80 on a 100×100 rect stores 80 and 50.
        tl.smoothing = r;

        tr.radius = corner;
        tr.smoothing = r;

        bl.radius = corner;
        bl.smoothing = r;

        br.radius = corner;
        br.smoothing = r;

        // top-right corner
        tr.startAngle = 270 + offset;
        // Android measures angles clockwise from +x, so 270 points up. Adding offset centres the
        // arc in the top-right quadrant, for example 297° to 333°.
        tr.sweepAngle = sweep;
        float rightStartX = right - limit;
        tr.ax = rightStartX;
        tr.ay = top;
        float rightC1X = rightStartX + h;
        tr.cx1 = rightC1X;
        tr.cy1 = top;
        float rightC2X = rightC1X + sw;
        tr.cx2 = rightC2X;
        tr.cy2 = top;
        // Because limit is three handle steps plus arcSpan, tangent and product, b lands at right
        // − arcSpan − product, which is the arc's start point.
        float rightEndX = tr.bx = rightC2X + len;
        float topInnerY = tr.by = top + product;
        float rightInnerX = tr.dx = right - product;
        float topLimitY = top + limit;
        float topC1Y = topLimitY - h;
        float topC2Y = topC1Y - sw;
        float topEndY = tr.dy = topC2Y - len;
        tr.ex1 = right;
        tr.ey1 = topC2Y;
        tr.ex2 = right;
        tr.ey2 = topC1Y;
        tr.fx = right;
        tr.fy = topLimitY;
        float outerRight = left + width;
        float diameter = r * 2;
        float rightArcLeft = tr.arcLeft = outerRight - diameter;
        tr.arcTop = top;
        tr.arcRight = outerRight;
        float topArcBottom = tr.arcBottom = top + diameter;

        // bottom-right corner
        br.startAngle = 90 - offset - sweep;
        // Since offset is half of 90 − sweep, 90 − offset − sweep equals offset. This arc
        // therefore spans offset to offset + sweep, for example 27° to 63°.
        br.sweepAngle = sweep;
        br.dx = right;
        float bottomLimitY = bottom - limit;
        br.dy = bottomLimitY;
        br.ex1 = right;
        float bottomC1Y = bottomLimitY + h;
        br.ey1 = bottomC1Y;
        br.ex2 = right;
        float bottomC2Y = bottomC1Y + sw;
        br.ey2 = bottomC2Y;
        br.fx = rightInnerX;
        float bottomEndY = br.fy = bottomC2Y + len;
        br.ax = rightEndX;
        float bottomInnerY = br.ay = bottom - product;
        br.cx1 = rightC2X;
        br.cy1 = bottom;
        br.cx2 = rightC1X;
        br.cy2 = bottom;
        br.bx = rightStartX;
        br.by = bottom;
        br.arcLeft = rightArcLeft;
        br.arcTop = rect.height() + top - diameter;
        br.arcRight = outerRight;
        br.arcBottom = rect.height() + top;

        // bottom-left corner
        bl.startAngle = offset + 90;
        bl.sweepAngle = sweep;
        float leftStartX = limit + left;
        bl.ax = leftStartX;
        bl.ay = bottom;
        float leftC1X = leftStartX - h;
        bl.cx1 = leftC1X;
        bl.cy1 = bottom;
        float leftC2X = leftC1X - sw;
        bl.cx2 = leftC2X;
        bl.cy2 = bottom;
        float leftEndX = bl.bx = leftC2X - len;
        bl.by = bottomInnerY;
        float leftInnerX = bl.dx = left + product;
        bl.dy = bottomEndY;
        bl.ex1 = left;
        bl.ey1 = bottomC2Y;
        bl.ex2 = left;
        bl.ey2 = bottomC1Y;
        bl.fx = left;
        bl.fy = bottomLimitY;
        bl.arcLeft = left;
        bl.arcTop = rect.height() + top - diameter;
        float leftArcRight = bl.arcRight = diameter + left;
        bl.arcBottom = rect.height() + top;

        // top-left corner
        tl.startAngle = offset + 180;
        tl.sweepAngle = sweep;
        tl.dx = left;
        tl.dy = topLimitY;
        tl.ex1 = left;
        tl.ey1 = topC1Y;
        tl.ex2 = left;
        tl.ey2 = topC2Y;
        tl.fx = leftInnerX;
        tl.fy = topEndY;
        tl.ax = leftEndX;
        tl.ay = topInnerY;
        tl.cx1 = leftC2X;
        tl.cy1 = top;
        tl.cx2 = leftC1X;
        tl.cy2 = top;
        tl.bx = leftStartX;
        tl.by = top;
        tl.arcLeft = left;
        tl.arcTop = top;
        tl.arcRight = leftArcRight;
        tl.arcBottom = topArcBottom;

        // Both path builders index this array in the order top-left, top-right, bottom-right,
        // bottom-left.
        return new CornerSegment[] {tl, tr, br, bl};
    }

    /**
     * Appends a closed contour to the given path without clearing it, or to a new Path when null.
     */
    public Path buildRoundedRectPath(Path path, RectF rect, float cornerRadius) {
        CornerSegment[] cs = buildCorners(rect, cornerRadius);
        CornerSegment tl = cs[0];
        CornerSegment tr = cs[1];
        CornerSegment br = cs[2];
        CornerSegment bl = cs[3];
        Path p = path;
        if (p == null) {
            p = new Path();
            p.rewind();
        }

        p.moveTo(tr.ax, tr.ay);
        p.cubicTo(tr.cx1, tr.cy1, tr.cx2, tr.cy2, tr.bx, tr.by);
        // Each cubic ends where its arc starts, so with forceMoveTo false arcTo adds no visible
        // joining line.
        p.arcTo(tr.arcLeft, tr.arcTop, tr.arcRight, tr.arcBottom, tr.startAngle, tr.sweepAngle, false);
        p.cubicTo(tr.ex1, tr.ey1, tr.ex2, tr.ey2, tr.fx, tr.fy);
        p.lineTo(br.dx, br.dy);
        p.cubicTo(br.ex1, br.ey1, br.ex2, br.ey2, br.fx, br.fy);
        p.arcTo(br.arcLeft, br.arcTop, br.arcRight, br.arcBottom, br.startAngle, br.sweepAngle, false);
        p.cubicTo(br.cx1, br.cy1, br.cx2, br.cy2, br.bx, br.by);
        p.lineTo(bl.ax, bl.ay);
        p.cubicTo(bl.cx1, bl.cy1, bl.cx2, bl.cy2, bl.bx, bl.by);
        p.arcTo(bl.arcLeft, bl.arcTop, bl.arcRight, bl.arcBottom, bl.startAngle, bl.sweepAngle, false);
        p.cubicTo(bl.ex1, bl.ey1, bl.ex2, bl.ey2, bl.fx, bl.fy);
        p.lineTo(tl.dx, tl.dy);

        p.cubicTo(tl.ex1, tl.ey1, tl.ex2, tl.ey2, tl.fx, tl.fy);
        p.arcTo(tl.arcLeft, tl.arcTop, tl.arcRight, tl.arcBottom, tl.startAngle, tl.sweepAngle, false);
        p.cubicTo(tl.cx1, tl.cy1, tl.cx2, tl.cy2, tl.bx, tl.by);
        p.lineTo(tr.ax, tr.ay);
        p.close();
        return p;
    }

    /**
     * Radii are read as top-left, top-right, bottom-right, bottom-left, and the array needs at
     * least four entries. Each radius gets a full corner set, of which only the matching corner is
     * kept.
     */
    public Path buildRoundedRectPathPerCorner(Path path, RectF rect, float[] cornerRadiusArray) {
        float corner1 = cornerRadiusArray[0];
        float corner2 = cornerRadiusArray[1];
        float corner3 = cornerRadiusArray[2];
        float corner4 = cornerRadiusArray[3];

        CornerSegment[] cs1 = buildCorners(rect, corner1);
        CornerSegment[] cs2 = buildCorners(rect, corner2);
        CornerSegment[] cs3 = buildCorners(rect, corner3);
        CornerSegment[] cs4 = buildCorners(rect, corner4);

        CornerSegment tl = cs1[0];
        CornerSegment tr = cs2[1];
        CornerSegment br = cs3[2];
        CornerSegment bl = cs4[3];

        Path p = path;
        if (p == null) {
            p = new Path();
            p.rewind();
        }

        p.moveTo(tr.ax, tr.ay);
        p.cubicTo(tr.cx1, tr.cy1, tr.cx2, tr.cy2, tr.bx, tr.by);
        p.arcTo(tr.arcLeft, tr.arcTop, tr.arcRight, tr.arcBottom, tr.startAngle, tr.sweepAngle, false);
        p.cubicTo(tr.ex1, tr.ey1, tr.ex2, tr.ey2, tr.fx, tr.fy);
        p.lineTo(br.dx, br.dy);
        p.cubicTo(br.ex1, br.ey1, br.ex2, br.ey2, br.fx, br.fy);
        p.arcTo(br.arcLeft, br.arcTop, br.arcRight, br.arcBottom, br.startAngle, br.sweepAngle, false);
        p.cubicTo(br.cx1, br.cy1, br.cx2, br.cy2, br.bx, br.by);
        p.lineTo(bl.ax, bl.ay);
        p.cubicTo(bl.cx1, bl.cy1, bl.cx2, bl.cy2, bl.bx, bl.by);
        p.arcTo(bl.arcLeft, bl.arcTop, bl.arcRight, bl.arcBottom, bl.startAngle, bl.sweepAngle, false);
        p.cubicTo(bl.ex1, bl.ey1, bl.ex2, bl.ey2, bl.fx, bl.fy);
        p.lineTo(tl.dx, tl.dy);
        p.cubicTo(tl.ex1, tl.ey1, tl.ex2, tl.ey2, tl.fx, tl.fy);
        p.arcTo(tl.arcLeft, tl.arcTop, tl.arcRight, tl.arcBottom, tl.startAngle, tl.sweepAngle, false);
        p.cubicTo(tl.cx1, tl.cy1, tl.cx2, tl.cy2, tl.bx, tl.by);
        p.lineTo(tr.ax, tr.ay);
        p.close();
        return p;
    }
}
