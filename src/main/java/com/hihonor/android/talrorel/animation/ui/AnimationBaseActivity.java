package com.hihonor.android.talrorel.animation.ui;

import android.graphics.Bitmap;
import android.os.Bundle;

import app.card.HostActivity;
import app.res3.DrawableRes;
import app.util2.ThumbUtils;

public class AnimationBaseActivity extends HostActivity {
    // / the trigger type the screen was started with
    protected int triggerType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * 1002 gives command_icon, 1003 and 1004 give command_icon_alt. Any other trigger type, including
     * the initial -1, gives null.
     */
    protected Bitmap getCommandBitmap() {
        Bitmap ret = null;
        switch (triggerType) {
            case 1002:
                ret = ThumbUtils.getBitmapFromDrawable(
                    getDrawable(DrawableRes.command_icon));
                break;
            case 1003:
                        ret = ThumbUtils.getBitmapFromDrawable(
                            getDrawable(DrawableRes.command_icon_alt));
                break;
            case 1004:
                        ret = ThumbUtils.getBitmapFromDrawable(
                            getDrawable(DrawableRes.command_icon_alt));
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * True for exactly the trigger types that getCommandBitmap gives an icon for, so both switches must
     * change together.
     */
    protected boolean isAnimationCommand() {
        boolean ret = false;
        switch (triggerType) {
            case 1002:
                ret = true;
                break;
            case 1003:
                ret = true;
                break;
            case 1004:
                ret = true;
                break;
            default:
                break;
        }
        return ret;
    }
}
