/*
 * Draws a rounded, shadowed frame behind the image, when its drawable is a GradientDrawable,
 * before the normal image drawing. The frame's size follows the image alpha: at full alpha it
 * spans the whole view and at zero it collapses to the centre, so changing the alpha grows or
 * shrinks the frame.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.hihonor.uikit.hnbubble.R;
import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

class FloatImageView extends HwImageView {
    /**
     * The paint and rectangles are allocated once and reused on every draw.
     */
    private Paint paint = new Paint();
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();

    public FloatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable instanceof GradientDrawable) {
            canvas.save();
            paint.setAntiAlias(true);
            paint.setColor(getContext().getColor(R.color.magic_dialog_bg));
            // Soft shadow with a blur radius of 20 pixels, shifted 10 pixels down.
            paint.setShadowLayer(20f, 0f, 10f, getContext().getColor(com.hihonor.android.instantshare.R.color.shadow_color));
            // Alpha 0 to 255 gives a scale of 0 to 1. For example, alpha 128 in a view 200 wide
            // gives about 0.502, so the frame runs from about 49.8 to 150.2 horizontally.
            float offset = getImageAlpha() * 1.0f / 255;
            int centerX = getWidth() >> 1;
            int centerY = getHeight() >> 1;
            outerRect.set(centerX * (1 - offset), centerY * (1 - offset), centerX * (1 + offset), centerY * (1 + offset));
            // A tiny inner rectangle at the centre makes drawDoubleRoundRect fill nearly the whole
            // outer shape rather than a ring.
            innerRect.set(centerX - 0.00001f, centerY - 0.00001f, centerX, centerY);
            float[] radii = ((GradientDrawable) drawable).getCornerRadii();
            // Without per-corner radii no frame is drawn, but the image itself still draws below.
            if (radii != null) {
                canvas.drawDoubleRoundRect(outerRect, radii, innerRect, radii, paint);
            }
            canvas.restore();
        }
        super.onDraw(canvas);
    }
}
