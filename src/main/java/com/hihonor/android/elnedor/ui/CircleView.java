/*
 * Fills a disc across the width of the view in a themed colour. Each draw rebuilds the paint and
 * reads the colour through the theme wrapper, then draws a circle centred at half the width on
 * both axes.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import app.elnedor.utils.ElneDorLog;

import com.hihonor.android.instantshare.R;

public class CircleView extends View {

    private int color;

    private Paint paint;

    public CircleView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // theme resource id from outside this app's R class
        Context themeContext = new ContextThemeWrapper(getContext(), 33947656);
        color = themeContext.getColor(R.color.attr_color);
    }

    @Override
    protected void onDraw(Canvas paramCanvas) {
        if (paramCanvas == null) {
            ElneDorLog.logError("CircleView", "onDraw, canvas is null");
            return;
        }
        super.onDraw(paramCanvas);
        initPaint();
        paint.setColor(color);
        int viewWidth = getWidth();
        if (viewWidth > getWidth()) {
            viewWidth = getWidth();
        }
        // The centre uses integer division while the radius uses float division, so width 80 gives
        // radius 40 at (40, 40), but width 81 gives radius 40.5 around a centre of (40, 40).
        float circleRadius = (float) (viewWidth / 2);
        float drawRadius = circleRadius;
        // The circle touches the left, right and top edges, so only the view's top square is
        // painted.
        paramCanvas.drawCircle(circleRadius,
            drawRadius,
            (float) viewWidth * 1.0F / 2.0F,
            paint);
    }
}
