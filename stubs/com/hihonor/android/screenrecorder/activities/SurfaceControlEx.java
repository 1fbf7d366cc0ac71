package com.hihonor.android.screenrecorder.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.hihonor.android.view.HnStaticBlurParamsEx;

import host.Host;

/**
 * Stand-in for the vendor's screen capture: it draws what the host shows (the top activity's window)
 * into a bitmap of the given size, the crop being the whole screen when empty; with blur parameters
 * the capture is box-blurred by their radius and covered with their mask colour. Where nothing of the app is
 * drawn (no activity on top yet) the capture is blank; a size of 0 gives none.
 */
public class SurfaceControlEx {
    public static Bitmap screenshot(Rect crop, int width, int height, int rotation) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Activity top = Host.top();
        if (top == null) {
            return bitmap;
        }
        View screen = top.getWindow().getDecorView();
        Rect source = crop == null || crop.isEmpty() ? new Rect(0, 0, screen.getWidth(), screen.getHeight()) : crop;
        Canvas canvas = new Canvas(bitmap);
        if (source.width() > 0 && source.height() > 0) {
            canvas.scale((float) width / source.width(), (float) height / source.height());
        }
        canvas.translate(-source.left, -source.top);
        screen.draw(canvas);
        return bitmap;
    }

    public static Bitmap screenshot(Rect crop, int width, int height, int rotation, HnStaticBlurParamsEx params) {
        Bitmap bitmap = screenshot(crop, width, height, rotation);
        if (bitmap == null || params == null) {
            return bitmap;
        }
        int r = Math.max(0, params.getRadius());
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        bitmap.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                long a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int j = Math.max(0, y - r); j <= Math.min(height - 1, y + r); j += Math.max(1, r / 4)) {
                    for (int i = Math.max(0, x - r); i <= Math.min(width - 1, x + r); i += Math.max(1, r / 4)) {
                        int c = in[j * width + i];
                        a += c >>> 24;
                        red += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * width + x] = (int) (a / n) << 24 | (int) (red / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
            }
        }
        bitmap.setPixels(out, 0, width, 0, 0, width, height);
        new Canvas(bitmap).drawColor(params.getMaskColor());
        return bitmap;
    }
}
