/*
 * Places one indicator dot as an image inside this drawer view: configureDot builds an ImageView
 * from the given drawable, sizes it from the dot radius or, for resource icons, from a dimension
 * resource height, and offsets it so the dot's circle sits at the given center, mirroring x for
 * right-to-left layouts.
 */
package com.hihonor.uikit.hwdotspageindicator.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import dots.DotsDrawer;
import res.DimenRes;

public class IndicatorDotView extends DotsDrawer {
    ImageView dotImage;

    public IndicatorDotView(Context context) {
        super(context);
    }

    public void configureDot(float centerX, float centerY, float radius, Drawable drawable, boolean hasResourceIcon) {
        dotImage = new ImageView(getContext());
        dotImage.setImageDrawable(drawable);
        dotImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        int dotHeight;
        if (hasResourceIcon) {
            dotHeight = getResources().getDimensionPixelSize(DimenRes.dotIconHeight);
        } else {
            dotHeight = (int) (radius * 2);
        }
        // Width casts radius to int before doubling, while the non-icon height doubles first, so
        // radius 5.6 gives width 10 and height 11.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) radius * 2, dotHeight);
        addView(dotImage, params);

        Configuration configuration = getResources().getConfiguration();
        if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // Mirrored in the ball view this view fills, whose width its layout params fix before
            // layout (getWidth() is still 0 here). For width 100, centerX 20 and radius 5, x becomes 75.
            final float posXInRtl = ((View) getParent()).getLayoutParams().width - (centerX + radius);
            dotImage.setX(posXInRtl);
        } else {
            dotImage.setX(centerX - radius);
        }
        // Vertical placement ignores layout direction and uses the radius even when a resource
        // icon sets a different height.
        dotImage.setY(centerY - radius);
    }
}
