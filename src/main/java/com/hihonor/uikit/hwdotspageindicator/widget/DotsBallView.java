/*
 * Custom-draws the indicator's plain dots and hosts icon dots as child views. Callers add dots by
 * tag with addDot, then reposition or restyle them by the same tag. Each change invalidates the
 * view, so onDraw repaints every dot in insertion order from its stored centre, radius and paint.
 * Positions are stored in left-to-right coordinates and mirrored across the view width only when
 * drawing or reporting, while RTL is on.
 */
package com.hihonor.uikit.hwdotspageindicator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

import dots.DotsDrawer;

/**
 * Draws the indicator's dots: each dot is kept under a tag ("0".."n-1" for the pages, "current" for the
 * selected one) with its centre, radius and colour, and drawn in the order added. Icon dots are child views.
 */
public class DotsBallView extends DotsDrawer {
    private final Map<String, Dot> dots = new LinkedHashMap<>();
    private int selectedColor;
    private int unselectedColor;
    private boolean shouldRtl;

    public DotsBallView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default; clearing this flag is what makes the dots get
        // painted.
        setWillNotDraw(false);
    }

    public void setSelectedDotStyle(int color, float radius) {
        selectedColor = color;
    }

    public void setUnselectedDotStyle(int color, float radius) {
        unselectedColor = color;
    }

    public void addDot(float x, float y, float radius, float strokeWidth, String tag) {
        Dot dot = new Dot();
        dot.x = x;
        dot.y = y;
        dot.radius = radius;
        // The colour is taken from the current selected or unselected colour when the dot is
        // added, so the style setters must run first; later colour changes reach a dot only
        // through setDotStyle.
        dot.paint.setColor(tag.startsWith(DotsPageIndicator.TAG_CURRENT) ? selectedColor : unselectedColor);
        // A positive stroke width draws a ring instead of a filled disc; zero or less keeps the
        // paint's default fill.
        if (strokeWidth > 0) {
            dot.paint.setStyle(Paint.Style.STROKE);
            dot.paint.setStrokeWidth(strokeWidth);
        }
        // Adding again under an existing tag replaces that dot, and LinkedHashMap keeps the tag's
        // original place in the drawing order.
        dots.put(tag, dot);
        invalidate();
    }

    public void addIconDot(float x, float y, float radius, Drawable drawable, boolean hasResourceIcon) {
        IndicatorDotView iconView = new IndicatorDotView(getContext());
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iconView.configureDot(x, y, radius, drawable, hasResourceIcon);
    }

    public void moveDot(float x, float y, String tag) {
        Dot dot = dots.get(tag);
        // An unknown tag is ignored, with no redraw.
        if (dot != null) {
            dot.x = x;
            dot.y = y;
            invalidate();
        }
    }

    public void setDotStyle(int color, float radius, String tag) {
        Dot dot = dots.get(tag);
        if (dot != null) {
            dot.paint.setColor(color);
            dot.radius = radius;
            invalidate();
        }
    }

    public void removeDots() {
        dots.clear();
        removeAllViews();
        invalidate();
    }

    public void refreshDots() {
        invalidate();
    }

    public void setShouldRTL(boolean shouldRtl) {
        // A redraw is triggered only when the direction really changes.
        if (this.shouldRtl != shouldRtl) {
            this.shouldRtl = shouldRtl;
            invalidate();
        }
    }

    /**
     * Centre x of the dot under tag as drawn (mirrored in RTL), or NaN when there is none.
     */
    public float getDotX(String tag) {
        Dot dot = dots.get(tag);
        return dot == null ? Float.NaN : (shouldRtl ? getWidth() - dot.x : dot.x);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Map.Entry<String, Dot> entry : dots.entrySet()) {
            Dot dot = entry.getValue();
            // For example, with width 100 and RTL on, a dot stored at x=20 is drawn at x=80.
            canvas.drawCircle(shouldRtl ? getWidth() - dot.x : dot.x, dot.y, dot.radius, dot.paint);
        }
    }

    private static final class Dot {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float x;
        float y;
        float radius;
    }
}
