/*
 * Computes the sizes that one smooth corner is built from: a circular arc of 90·(1 − ratio)
 * degrees centred in its quadrant, plus the lengths of the Bézier steps that lead into it. Callers
 * set the smoothness preset, optionally override it, call computeCorner, then read the public
 * fields it fills.
 */
package app.corner;

import android.util.Log;

public class RoundCornerFormula {

    private final String tag = "FigmaFormula";

    private double degreesToRadians(float degrees)
    {
        return Math.toRadians(degrees);
    }

    /**
     * api版本
     */
    public final int apiVersion = 20250526;

    final float defaultSmoothness = 0.6545454f;

    private float smoothness =  defaultSmoothness;   //不同角弧深（C2）表达方式

    private static boolean formulaLogged = false;

    public RoundCornerFormula(){
        // The static flag is set on first construction, so later instances skip the log line.
        if (!formulaLogged) {
            formulaLogged = true;
            String sentences = "Welcome to use MAGEAlgorithm Rounder Corner Formula \nApi Version:"+apiVersion+"\n";
            Log.i("MAGE", sentences);
        }
    }


    public void setSmoothed(boolean smoothed) {
        if(smoothed){

            smoothness = 0.6545454f;

        }else{
            smoothness =0.5f;
        }
    };

    public void setSmoothness(float smoothness) {
        this.smoothness = smoothness;
    }

    public float ratio = 0.0f;

    /**
     * 最大圆角
     * */
    public float segmentLimit = 0;

    public float startAngle = 0;

    public float sweepAngle = 0;

    public float angleOffset = 0;

    public float radius = 0;

    public float arcSpan = 0;

    public float tangentLength = 0;

    public float cornerProduct = 0;

    public float controlHandle = 0;

    public float handleStep = 0;

    /**
     * Example with r 10, ratio 0.6, 100×100 and smoothness 0.6545454: limit min(65.45, 16) = 16,
     * sweep 36°, offset and startAngle 27°, arcSpan 4.37, tangentLength 2.139, cornerProduct 1.09,
     * handleStep 2.80, controlHandle 5.60. A radius above half the shorter side is first clamped
     * to that half.
     */
    public void computeCorner(float r,float ratio,float width,float height)
    {
        this.ratio = ratio;

        float size = Math.min(width, height);

        float halfSize = size / 2;
        if (r > halfSize){

            r = halfSize;
        }

        radius = r;
        segmentLimit  = Math.min(size * smoothness,(1 + ratio)* radius);

        float sweepAngle = 90 * (1-ratio);

        float sweepAngle2 = (90 - sweepAngle) / 2;

        float startAngle = 45 * ratio;

        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.angleOffset = sweepAngle2;

        float tan = (float) Math.tan(degreesToRadians(startAngle));

        float arcSpan = (float) (Math.sin(degreesToRadians(sweepAngle / 2.0f)) * radius * Math.sqrt(2.0));

        this.arcSpan = arcSpan;

        /**
         * 开始、结束夹角α（圆的切线与斜向切线的夹角）
         */
        float surroundAngle = sweepAngle2; //结束夹角α

        float tangentLength  = (float) ((float) (radius * Math.tan(degreesToRadians(surroundAngle / 2.0f))) * Math.cos(degreesToRadians(startAngle)));

        this.tangentLength = tangentLength;

        // C1: tan(startAngle) times the tangent length
        float cornerProduct = tan * tangentLength;

        this.cornerProduct = cornerProduct;

        // C2: the remaining length split into thirds
        float c2Each = (segmentLimit- arcSpan - tangentLength - cornerProduct) / 3;

        this.handleStep = c2Each;

        this.controlHandle = c2Each * 2;

    }
}
