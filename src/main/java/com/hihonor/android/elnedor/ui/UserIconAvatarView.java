/*
 * Shows a device's avatar bitmap clipped to a circle and passes taps on to an IconClickListener as
 * onReset. The click handler is set once in the constructor and reads the listener field when the
 * tap happens. So setClickListener may be called at any time, and a null listener makes taps do
 * nothing.
 */
package com.hihonor.android.elnedor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * A device's own avatar picture, drawn as a circle. Touching it reports onReset to the listener.
 */
public class UserIconAvatarView extends ImageView {
    private IconClickListener clickListener;

    public UserIconAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> {
            if (clickListener != null) {
                clickListener.onReset();
            }
        });
    }

    public void setClickListener(IconClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setCircleImageBitmap(Bitmap bitmap) {
        // A null bitmap clears whatever image was shown before, and no rounded drawable is built.
        if (bitmap == null) {
            setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // setCircular makes the drawable clip the bitmap to a circle.
        drawable.setCircular(true);
        setImageDrawable(drawable);
    }
}
