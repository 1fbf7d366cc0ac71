package com.hihonor.android.view;

/** Stand-in for the vendor's static-blur parameters: scale, downscale factor, radius, mask colour and method. */
public class HnStaticBlurParamsEx {
    final float scale;
    final int downscale;
    final int radius;
    final int maskColor;
    final BlurMethod method;

    public HnStaticBlurParamsEx(float scale, int downscale, int radius, int maskColor, BlurMethod method) {
        this.scale = scale;
        this.downscale = downscale;
        this.radius = radius;
        this.maskColor = maskColor;
        this.method = method;
    }

    public enum BlurMethod {
        Gaussian
    }

    public int getRadius() {
        return radius;
    }

    public int getMaskColor() {
        return maskColor;
    }
}
