/*
 * Guesses whether a bitmap is bright by comparing the mean luminance of eight border pixels with
 * that of nine pixels around the centre.
 */
package app.util2;

import android.graphics.Bitmap;

public class ImageBrightness {
    public static boolean isBrightImage(Bitmap bmp){
        int weight = bmp.getWidth();
        int height = bmp.getHeight();

        // 获取边界点像素参考值
        double average = 0.0D;
        // Points 1 and 2 lie on the left edge, 3 and 4 on the right edge, 5 and 6 on the top edge
        // and 7 and 8 on the bottom edge, each pair at one third and two thirds along that edge.
        for(int i = 1;i <= 8;i++){
            int x,y;
            if(i <= 2){
                x = 0;
                y = height * i / 3;
            } else if (i <= 4){
                x = weight - 1;
                y = height * (i - 2) / 3;
            } else if (i <= 6){
                x = weight * (i - 4) / 3;
                y = 0;
            } else {
                x = weight * (i - 6) / 3;
                y = height - 1;
            }
            average += pixelLuminance(bmp.getPixel(x,y));
        }

        // 获取中心点像素值
        double center = 0.0D;
        for (int i = -1;i <= 1;i++){
            for (int j = -1;j <= 1;j++){
                // For a 400 by 300 bitmap, x takes 100, 200 and 300 and y takes 75, 150 and 225.
                center += pixelLuminance(bmp.getPixel(weight / 2 + weight / 4 * i,
                        height / 2 + height / 4 * j));
            }
        }

        // 设定阈值,判断亮度
        average = average / 8.0D;
        center = center / 9.0D;
        // When the border and centre means lie within 0.1 of each other, the border mean decides;
        // otherwise the centre mean does, each tested against 128.
        return Math.abs(average - center) < 0.1D ? average > 128.0D : center > 128.0D;
    }

    /**
     * Weights red, green and blue by 0.299, 0.587 and 0.114 and ignores alpha, giving a value from
     * 0 to 255.
     */
    private static double pixelLuminance(int rgb){
        return 0.299D * (double) (rgb >> 16 & 0xFF)
                + 0.587D * (double) (rgb >> 8 & 0xFF)
                + 0.114D * (double) (rgb & 0xFF);
    }
}
