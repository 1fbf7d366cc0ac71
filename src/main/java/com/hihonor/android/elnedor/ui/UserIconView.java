/*
 * Draws a filled circle centred in the view with a radius of half its width. The color comes from
 * getResourceColor, which tries an explicit color, then the small-icon flag, then a brand logo
 * color, and the result is cached in resourceColor until setDrawColor resets it. In
 * transparent-background mode a transparent or pressed color is drawn instead and the listeners
 * are skipped. Otherwise both listeners get the resource id on every draw.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.brand.BrandResourceUtils;
import app.elnedor.utils.ElneDorLog;
import app.log.OtShareUtils;
import app.resources2.AttrIds;

import com.hihonor.uikit.hnbubble.R;

public class UserIconView extends View {
    private static final String TAG = UserIconView.class.getSimpleName();

    /**
     * Package-private and never set in this class; it is read only in transparent-background mode
     * to pick the pressed color.
     */
    boolean pressed = false;

    private Paint paint;

    private boolean useTransparentBackground = false;

    private boolean showBrand = false;

    private boolean smallIcon = false;

    private int brandId;

    /**
     * Both -1 and 0 mean no explicit color. Any other value is passed on to
     * getResources().getColor, so it must be a color resource id.
     */
    private int drawColor = -1;

    private IconClickListener clickListener = null;

    private SmallIconColorListener smallIconClickListener = null;

    /**
     * -1 means the resource id has not been resolved yet; onDraw resolves it and caches it.
     */
    private int resourceColor = -1;

    public UserIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.userIconView);
        // Attribute indexes 0, 1 and 2 of AttrIds.userIconView hold transparent background, show
        // brand and small icon; each defaults to false.
        this.useTransparentBackground = typedArray.getBoolean(0, false);
        this.showBrand = typedArray.getBoolean(1, false);
        this.smallIcon = typedArray.getBoolean(2, false);
        ElneDorLog.detailLog(TAG, "mIsSmallIcon: " + this.smallIcon + ", mIsShowBrand: " + this.showBrand);
        typedArray.recycle();
    }

    public void setClickListener(IconClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSmallIconClickListener(SmallIconColorListener smallIconClickListener) {
        this.smallIconClickListener = smallIconClickListener;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public void setDrawColor(int color) {
        ElneDorLog.detailLog(TAG, "setDrawColor", color);
        this.drawColor = color;
        // the cached color is resolved again on the next draw
        this.resourceColor = -1;
        invalidate();
    }

    /**
     * Resolves a color resource id in priority order: explicit drawColor, then the small-icon
     * inverse color, then the brand color for brandId when showBrand is set or brandId is -3, and
     * otherwise the brand color for -1. For example, showBrand false with brandId 5 gives
     * getBrandLogoColor(-1, nightMode).
     */
    private int getResourceColor() {
        if (this.drawColor != 0 && this.drawColor != -1) {
            return this.drawColor;
        }
        if (this.smallIcon) {
            return R.color.magic_color_fg_inverse;
        }
        ElneDorLog.detailLog(TAG, "getResourceColor mIsShowBrand: ",
            this.showBrand + ", mBrandId:" + this.brandId);
        if (this.showBrand) {
            return BrandResourceUtils.getBrandLogoColor(this.brandId, OtShareUtils.isNightMode(getContext()));
        }
        if (this.brandId == -3) {
            return BrandResourceUtils.getBrandLogoColor(this.brandId, OtShareUtils.isNightMode(getContext()));
        }
        return BrandResourceUtils.getBrandLogoColor(-1, OtShareUtils.isNightMode(getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas == null) {
            ElneDorLog.logError(TAG, "onDraw, canvas is null");
            return;
        }
        super.onDraw(canvas);
        if (this.paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
        }
        // Because of the cache, changing brandId or switching night mode after the first draw
        // keeps the old color until setDrawColor clears it.
        if (this.resourceColor == -1) {
            this.resourceColor = getResourceColor();
        }
        int color = getResources().getColor(this.resourceColor, null);
        if (this.useTransparentBackground) {
            // In transparent mode the resolved color is replaced entirely: transparent when not
            // pressed, and the pressed avatar background when pressed.
            color = !this.pressed ? getResources().getColor(android.R.color.transparent, null)
                : getResources().getColor(com.hihonor.android.instantshare.R.color.layout_avatar_background_press, null);
        }
        if (!this.useTransparentBackground) {
            // Listeners receive the resource id, not the resolved color value, on every draw.
            if (this.clickListener != null) {
                this.clickListener.onProgress(this.resourceColor);
            }
            if (this.smallIconClickListener != null) {
                this.smallIconClickListener.onProgress(this.resourceColor);
            }
        }
        if (this.smallIcon) {
            ElneDorLog.detailLog(TAG, "small icon");
            // Because the paint is reused, the fill style and the shadow stay on it for all later
            // draws.
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setShadowLayer(5.0f, 0.0f, 5.0f, Color.parseColor("#26000000"));
        }
        this.paint.setColor(color);
        // Integer division sets the centre and radius; a width of 101 gives a centre x and radius
        // of 50, and the height only decides the centre y.
        canvas.drawCircle((float) (getWidth() / 2), (float) (getHeight() / 2), (float) (getWidth() / 2), this.paint);
    }
}
