/*
 * Draws a circular progress arc. setProgress turns a percentage into a sweep angle and
 * invalidates, and onDraw strokes that arc with round caps, starting from the top of the circle
 * and running clockwise. The stroke width comes from a dimension resource at construction and
 * again after each configuration change, unless setStroke overrides it in between. The arc colour
 * comes from a themed colour resource unless setBackColor replaces it.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import app.elnedor.utils.ElneDorLog;

import com.hihonor.android.instantshare.R;

public class CircleProgressView extends View {

    private int backColor;

    private RectF arcRect;

    /**
     * Last percentage given to setProgress, kept only for getProgress; drawing reads sweepAngle
     * instead.
     */
    private float progress;

    private float strokeWidth;

    /**
     * Arc length in degrees, derived in setProgress and read by onDraw.
     */
    private float sweepAngle;

    private Paint paint;

    private Context themeContext;

    public CircleProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        arcRect = new RectF();
        strokeWidth = getResources().getDimension(R.dimen.user_icon_progress);
        paint = new Paint();
        paint.setAntiAlias(true);
        // theme resource id from outside this app's R class
        themeContext = new ContextThemeWrapper(getContext(), 33947656);
        backColor = themeContext.getColor(R.color.attr_color);
        paint.setStyle(Paint.Style.STROKE);
    }

    public float getProgress() {
        return this.progress;
    }

    @Override
    protected void onConfigurationChanged(Configuration paramConfiguration) {
        ElneDorLog.detailLog("CircleProgressView", "onConfigurationChanged");
        // Any width set through setStroke is replaced here by the resource value for the new
        // configuration.
        strokeWidth = getResources().getDimension(R.dimen.user_icon_progress);
    }

    @Override
    protected void onDraw(Canvas paramCanvas) {
        if (paramCanvas == null) {
            ElneDorLog.logError("CircleProgressView", "onDraw, canvas is null");
            return;
        }
        super.onDraw(paramCanvas);
        paint.setColor(backColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);

        int viewWidth = getWidth();
        if (viewWidth > getWidth()) {
            viewWidth = getWidth();
        }
        // Both centre coordinates are half the width, so the arc box is a square sized by the
        // width alone.
        int circleRadius = viewWidth / 2;
        // The radius is inset by one full stroke width: width 100 and stroke 4 give radius 46 and
        // a box from 4 to 96, so the stroke's outer edge sits 2 px inside the view.
        float drawRadius = (viewWidth - strokeWidth * 2) / 2;
        float drawCenterX = (float) circleRadius;
        float drawCenterY = (float) circleRadius;
        // Rotating by -90 moves drawArc's 0° start from three o'clock to twelve o'clock; the
        // rotation after the draw restores the canvas.
        paramCanvas.rotate(-90.0f, drawCenterX, drawCenterY);
        arcRect.left = drawCenterX - drawRadius;
        arcRect.top = arcRect.left;
        arcRect.right = drawCenterX + drawRadius;
        arcRect.bottom = arcRect.right;
        paramCanvas.drawArc(arcRect, 0.0f, sweepAngle, false, paint);
        paramCanvas.rotate(90.0f, drawCenterX, drawCenterY);
    }

    public void setBackColor(int paramInt) {
        backColor = paramInt;
        invalidate();
    }

    public void setProgress(float paramFloat) {
        progress = paramFloat;
        // Percent to degrees, for example 25 gives 90 and 100 gives a full 360 ring; the value is
        // not clamped here.
        sweepAngle = (360.0f * paramFloat / 100.0f);
        invalidate();
    }

    public void setStroke(float paramFloat) {
        strokeWidth = paramFloat;
        invalidate();
    }
}
