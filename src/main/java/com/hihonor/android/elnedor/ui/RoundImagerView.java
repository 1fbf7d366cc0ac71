/*
 * An image view that draws its drawable as a bitmap scaled to cover the whole view and clipped to
 * a rounded rectangle with a 36-pixel corner radius. onDraw does not call the ImageView drawing,
 * so only this rounded image appears. Drawables that are not bitmaps are drawn into a new bitmap
 * on every draw.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.hihonor.uikit.phone.hwimageview.widget.HwImageView;

public class RoundImagerView extends HwImageView {
    private BitmapShader mShader;

    private Matrix mMat = new Matrix();

    private Paint paint = new Paint();

    public RoundImagerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
    }

    /**
     * Uses a BitmapDrawable's bitmap directly. Other drawables are drawn at their intrinsic size,
     * and the view's width or height is used when that size is zero or negative.
     */
    private Bitmap getDrawableBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w;
        if (drawable.getIntrinsicWidth() <= 0) {
            w = getWidth();
        } else {
            w = drawable.getIntrinsicWidth();
        }
        int h;
        if (drawable.getIntrinsicHeight() <= 0) {
            h = getHeight();
        } else {
            h = drawable.getIntrinsicHeight();
        }
        Bitmap bd = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bd);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bd;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (getDrawable() == null) {
            return;
        }
        Bitmap bitmap = getDrawableBitmap(getDrawable());
        if (bitmap == null) {
            return;
        }
        // A zero-sized bitmap would make the scale ratio divide by zero, so nothing is drawn.
        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return;
        }
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        float scale = 1.0f;
        // Takes the larger of the width and height ratios so the image covers both dimensions. For
        // example, a 100x50 bitmap in a 200x200 view gives 2.0 and 4.0, so 4.0 is used; the
        // 400x200 image is cut off at the right edge because the matrix has no translation. Equal
        // sizes keep a scale of 1.
        if (bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            scale = (((float) getWidth()) * 1.0f) / ((float) bitmap.getWidth());
            float scale2 = (((float) getHeight()) * 1.0f) / ((float) bitmap.getHeight());
            if (scale <= scale2) {
                scale = scale2;
            }
        }
        mMat.setScale(scale, scale);
        mShader.setLocalMatrix(mMat);
        paint.setShader(mShader);

        // The same 36 radius is used on both axes and the rectangle spans the full view bounds.
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()), 36.0f, 36.0f, paint);
    }
}
