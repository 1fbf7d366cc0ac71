/*
 * Turns a shape transform's animated properties into one Android Matrix and keeps those animations
 * moving together. The constructor builds an animation from each property the transform supplies,
 * and applyValueCallback can later add or re-drive them with callbacks. setProgress, addListener
 * and addAnimationsToLayer fan out over the animation fields. getMatrix and getMatrixForRepeater
 * both reset and return the same matrix instance, so the result of one call is overwritten by the
 * next call to either.
 */
package animation;

import android.graphics.Matrix;
import android.graphics.PointF;

import java.util.Collections;
import java.util.List;

import anim.model.ShapeTransform;
import app.animation.Keyframe;
import app.animation.ScaleXy;
import app.animation.ValueCallback;
import layer.AnimationOwner;
import property.LottieProperty;

public class TransformKeyframeAnimation {
    private BaseKeyframeAnimation<Float, Float> rotation;
    private FloatKeyframeAnimation skew;
    private FloatKeyframeAnimation skewAngle;
    private BaseKeyframeAnimation<Integer, Integer> opacity;
    private BaseKeyframeAnimation<?, Float> startOpacity;
    private BaseKeyframeAnimation<?, Float> endOpacity;
    private BaseKeyframeAnimation<PointF, PointF> anchorPoint;
    private BaseKeyframeAnimation<ScaleXy, ScaleXy> scale;
    private BaseKeyframeAnimation<?, PointF> position;
    /**
     * Reused and returned directly by both matrix builders, so a caller that needs it after
     * another call must copy it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Scratch matrices for the three skew stages, rewritten on every getMatrix call that has a
     * skew animation.
     */
    private final Matrix skewMatrixA;
    private final Matrix skewMatrixB;
    private final Matrix skewMatrixC;
    /**
     * Buffer for Matrix.setValues in Android's row-major order, so index 3 is the Y skew entry and
     * index 8 the perspective scale.
     */
    private final float[] matrixValues;

    /**
     * Each animation field stays null when its source property is absent; getMatrix and
     * setProgress check each field for null before use.
     */
    public TransformKeyframeAnimation(ShapeTransform shapeTransform) {
        this.anchorPoint = shapeTransform.getAnchor() == null ? null : shapeTransform.getAnchor().createAnimation();
        this.position = shapeTransform.getPosition() == null ? null : shapeTransform.getPosition().createAnimation();
        this.scale = shapeTransform.getRotation() == null ? null : shapeTransform.getRotation().createAnimation();
        this.rotation = shapeTransform.getScale() == null ? null : shapeTransform.getScale().createAnimation();
        this.skew = (FloatKeyframeAnimation) (shapeTransform.getStartOpacity() == null ? null : shapeTransform.getStartOpacity().createAnimation());
        // The three scratch matrices and the nine-value array are always allocated, since a skew
        // animation may also be added later by a value callback. getMatrix touches them only
        // inside its skew branch.
        if (this.skew != null) {
            this.skewMatrixA = new Matrix();
            this.skewMatrixB = new Matrix();
            this.skewMatrixC = new Matrix();
            this.matrixValues = new float[9];
        } else {
            this.skewMatrixA = new Matrix();
            this.skewMatrixB = new Matrix();
            this.skewMatrixC = new Matrix();
            this.matrixValues = new float[9];
        }
        this.skewAngle = shapeTransform.getEndRotation() == null ? null : (FloatKeyframeAnimation) shapeTransform.getEndRotation().createAnimation();
        if (shapeTransform.getSkew() != null) {
            this.opacity = shapeTransform.getSkew().createAnimation();
        }
        if (shapeTransform.getOpacity() != null) {
            this.startOpacity = shapeTransform.getOpacity().createAnimation();
        } else {
            this.startOpacity = null;
        }
        if (shapeTransform.getSkewAngle() != null) {
            this.endOpacity = shapeTransform.getSkewAngle().createAnimation();
        } else {
            this.endOpacity = null;
        }
    }

    /**
     * Zeroes the whole buffer before each stage is filled, because each stage writes only some
     * entries; without it the sin value stage A puts at index 1 would stay in the shear matrix B.
     */
    private void resetMatrixValues() {
        for (int i = 0; i < 9; i++) {
            this.matrixValues[i] = 0.0f;
        }
    }

    /**
     * Passes all nine fields with no null check, so absent properties reach the layer as null, in
     * the same order setProgress uses.
     */
    public void addAnimationsToLayer(AnimationOwner layer) {
        layer.addAnimation(this.opacity);
        layer.addAnimation(this.startOpacity);
        layer.addAnimation(this.endOpacity);
        layer.addAnimation(this.anchorPoint);
        layer.addAnimation(this.position);
        layer.addAnimation(this.scale);
        layer.addAnimation(this.rotation);
        layer.addAnimation(this.skew);
        layer.addAnimation(this.skewAngle);
    }

    /**
     * Registers one listener on each non-null animation, so a change in any property notifies it;
     * animations created later by applyValueCallback are not covered by an earlier call.
     */
    public void addListener(BaseKeyframeAnimation.AnimationListener listener) {
        if (this.opacity != null) {
            this.opacity.addUpdateListener(listener);
        }
        if (this.startOpacity != null) {
            this.startOpacity.addUpdateListener(listener);
        }
        if (this.endOpacity != null) {
            this.endOpacity.addUpdateListener(listener);
        }
        if (this.anchorPoint != null) {
            this.anchorPoint.addUpdateListener(listener);
        }
        if (this.position != null) {
            this.position.addUpdateListener(listener);
        }
        if (this.scale != null) {
            this.scale.addUpdateListener(listener);
        }
        if (this.rotation != null) {
            this.rotation.addUpdateListener(listener);
        }
        if (this.skew != null) {
            this.skew.addUpdateListener(listener);
        }
        if (this.skewAngle != null) {
            this.skewAngle.addUpdateListener(listener);
        }
    }

        /**
         * Routes a property key, compared by identity, to the matching field. If the field is null
         * it creates a callback-driven animation with a default value, otherwise it swaps in the
         * new callback. Returns true when the key is handled and false for any other key.
         */
        public <T> boolean applyValueCallback(T property, ValueCallback<T> callback) {

            if (property == LottieProperty.TRANSFORM_ANCHOR_POINT) {
                if (this.anchorPoint == null) {
                    this.anchorPoint = new StaticKeyframeAnimation<>((ValueCallback<PointF>) callback, new PointF());
                    return true;
                }
                this.anchorPoint.setValueCallback((ValueCallback<PointF>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_POSITION) {
                if (this.position == null) {
                    this.position = new StaticKeyframeAnimation<>((ValueCallback<PointF>) callback, new PointF());
                    return true;
                }
                this.position.setValueCallback((ValueCallback<PointF>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_POSITION_X && (this.position instanceof PathKeyframeAnimation)) {
                ((PathKeyframeAnimation) this.position).setXValueCallback((ValueCallback<Float>) callback);
                // Reached only when position is a path animation; for any other position type the
                // X and Y keys fall through the later checks and end in false.
                return true;
            } else if (property == LottieProperty.TRANSFORM_POSITION_Y && (this.position instanceof PathKeyframeAnimation)) {
                ((PathKeyframeAnimation) this.position).setYValueCallback((ValueCallback<Float>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_SCALE) {
                if (this.scale == null) {
                    this.scale = new StaticKeyframeAnimation<>((ValueCallback<ScaleXy>) callback, new ScaleXy());
                    return true;
                }
                this.scale.setValueCallback((ValueCallback<ScaleXy>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_ROTATION) {
                if (this.rotation == null) {
                    this.rotation = new StaticKeyframeAnimation<>((ValueCallback<Float>) callback, 0f);
                    return true;
                }
                this.rotation.setValueCallback((ValueCallback<Float>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_OPACITY) {
                if (this.opacity == null) {
                    this.opacity = new StaticKeyframeAnimation<>((ValueCallback<Integer>) callback, 100);
                    return true;
                }
                this.opacity.setValueCallback((ValueCallback<Integer>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_START_OPACITY) {
                if (this.startOpacity == null) {
                    this.startOpacity = new StaticKeyframeAnimation<>((ValueCallback<Float>) callback, 100f);
                    return true;
                }
                this.startOpacity.setValueCallback((ValueCallback<Float>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_END_OPACITY) {
                if (this.endOpacity == null) {
                    this.endOpacity = new StaticKeyframeAnimation<>((ValueCallback<Float>) callback, 100f);
                    return true;
                }
                this.endOpacity.setValueCallback((ValueCallback<Float>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_SKEW) {
                if (this.skew == null) {
                    // Skew gets a keyframe animation with a single 0 keyframe rather than a static
                    // one, because the field is typed FloatKeyframeAnimation and getMatrix reads
                    // it through getFloatValue; the callback is then set whether or not it was
                    // just created.
                    List<Keyframe<Float>> rotationKeyframe = Collections.singletonList(new Keyframe<>(0f));
                    this.skew = new FloatKeyframeAnimation(rotationKeyframe);
                }
                this.skew.setValueCallback((ValueCallback<Float>) callback);
                return true;
            } else if (property == LottieProperty.TRANSFORM_SKEW_ANGLE) {
                if (this.skewAngle == null) {
                    // Same single-keyframe setup as skew, for the same reason.
                    List<Keyframe<Float>> rotationKeyframe = Collections.singletonList(new Keyframe<>(0f));
                    this.skewAngle = new FloatKeyframeAnimation(rotationKeyframe);
                }
                this.skewAngle.setValueCallback((ValueCallback<Float>) callback);
                return true;
            } else {
                return false;
            }
        }

    /**
     * May be null when neither the constructor nor applyValueCallback created this animation;
     * getOpacity and getStartOpacity behave the same.
     */
    public BaseKeyframeAnimation<?, Float> getEndOpacity() {
        return this.endOpacity;
    }

    /**
     * Composes with pre-operations, so points are transformed in the reverse order of the calls:
     * shifted by minus the anchor, scaled, skewed, rotated, then moved to position. For example,
     * with position (10, 0), anchor (5, 0) and nothing else, the anchor point (5, 0) goes to (0,
     * 0) and then to (10, 0).
     */
    public Matrix getMatrix() {
        this.matrix.reset();
        if (this.position != null) {
            PointF position = this.position.getValue();
            // A null or (0, 0) position adds nothing, so the translate is skipped.
            if (!(position == null || (position.x == 0.0f && position.y == 0.0f))) {
                this.matrix.preTranslate(position.x, position.y);
            }
        }
        if (this.rotation != null) {
            float rotation;
            // Rotations created by applyValueCallback are static and read through getValue; any
            // other rotation is read as a FloatKeyframeAnimation.
            if (this.rotation instanceof StaticKeyframeAnimation) {
                rotation = ((Float) this.rotation.getValue()).floatValue();
            } else {
                rotation = ((FloatKeyframeAnimation) this.rotation).getFloatValue();
            }
            if (rotation != 0.0f) {
                this.matrix.preRotate(rotation);
            }
        }
        if (this.skew != null) {
            float cosAngle;
            // Without a skew angle, cos 0 and sin 1 are used, the same as a skew angle of 0, since
            // cos(-0 + 90°) = 0 and sin(-0 + 90°) = 1.
            if (this.skewAngle == null) {
                cosAngle = 0.0f;
            } else {
                cosAngle = (float) Math.cos(Math.toRadians(-this.skewAngle.getFloatValue() + 90.0f));
            }
            float sinAngle;
            if (this.skewAngle == null) {
                sinAngle = 1.0f;
            } else {
                sinAngle = (float) Math.sin(Math.toRadians(-this.skewAngle.getFloatValue() + 90.0f));
            }
            // The skew in degrees becomes a shear factor: a skew of 45 gives tan 45° = 1, so
            // matrix B maps (x, y) to (x, x + y).
            float skewTangent = (((float) Math.tan(Math.toRadians((double) this.skew.getFloatValue()))));
            // rotation onto the skew axis, the skew itself, then the inverse rotation
            resetMatrixValues();
            this.matrixValues[0] = cosAngle;
            this.matrixValues[1] = sinAngle;
            this.matrixValues[3] = -sinAngle;
            this.matrixValues[4] = cosAngle;
            this.matrixValues[8] = 1.0f;
            this.skewMatrixA.setValues(this.matrixValues);
            resetMatrixValues();
            this.matrixValues[0] = 1.0f;
            this.matrixValues[3] = skewTangent;
            this.matrixValues[4] = 1.0f;
            this.matrixValues[8] = 1.0f;
            this.skewMatrixB.setValues(this.matrixValues);
            resetMatrixValues();
            this.matrixValues[0] = cosAngle;
            this.matrixValues[1] = -sinAngle;
            this.matrixValues[3] = sinAngle;
            this.matrixValues[4] = cosAngle;
            this.matrixValues[8] = 1.0f;
            this.skewMatrixC.setValues(this.matrixValues);
            // B.preConcat(A) makes B·A and C.preConcat(B) makes C·B·A, so a point passes through
            // A, then B, then C; pre-concatenating that product onto the matrix makes the skew act
            // before rotation and translation.
            this.skewMatrixB.preConcat(this.skewMatrixA);
            this.skewMatrixC.preConcat(this.skewMatrixB);
            this.matrix.preConcat(this.skewMatrixC);
        }
        // A scale of (1, 1) would change nothing, so it is skipped.
        if (this.scale != null) {
            ScaleXy scale = this.scale.getValue();
            if (!(scale.getScaleX() == 1.0f && scale.getScaleY() == 1.0f)) {
                this.matrix.preScale(scale.getScaleX(), scale.getScaleY());
            }
        }
        // Applied last so it acts first on points, moving the anchor to the origin before scale,
        // skew and rotation.
        if (this.anchorPoint != null) {
            PointF anchor = this.anchorPoint.getValue();
            if (anchor != null && (anchor.x != 0.0f || anchor.y != 0.0f)) {
                this.matrix.preTranslate(-anchor.x, -anchor.y);
            }
        }
        return this.matrix;
    }

    /**
     * Builds a transform scaled by amount: position is multiplied by it, each scale factor is
     * raised to its power, and rotation is multiplied and pivoted on the anchor. For example, with
     * amount 2, position (10, 5), scale 1.5 and rotation 30, the result translates by (20, 10),
     * scales by 2.25 and rotates 60 degrees.
     */
    public Matrix getMatrixForRepeater(float amount) {
        PointF position;
        float floatValue;
        PointF anchorPoint = null;
        if (this.position == null) {
            position = null;
        } else {
            position = (PointF) this.position.getValue();
        }
        ScaleXy scale = this.scale == null ? null : (ScaleXy) this.scale.getValue();
        this.matrix.reset();
        if (position != null) {
            this.matrix.preTranslate(position.x * amount, position.y * amount);
        }
        if (scale != null) {
            this.matrix.preScale((float) Math.pow((double) scale.getScaleX(), (double) amount), (float) Math.pow((double) scale.getScaleY(), (double) amount));
        }
        if (this.rotation != null) {
            floatValue = ((Float) this.rotation.getValue()).floatValue();
            if (this.anchorPoint != null) {
                anchorPoint = this.anchorPoint.getValue();
            }
            // With no anchor animation the pivot is (0, 0), so the rotation turns about the
            // origin.
            this.matrix.preRotate(floatValue * amount, anchorPoint == null ? 0.0f : anchorPoint.x, anchorPoint == null ? 0.0f : anchorPoint.y);
        }
        return this.matrix;
    }

    public BaseKeyframeAnimation<?, Integer> getOpacity() {
        return this.opacity;
    }

    public BaseKeyframeAnimation<?, Float> getStartOpacity() {
        return this.startOpacity;
    }

    /**
     * Pushes one progress value into every non-null animation, so all values getMatrix reads come
     * from the same moment.
     */
    public void setProgress(float progress) {
        if (this.opacity != null) {
            this.opacity.setProgress(progress);
        }
        if (this.startOpacity != null) {
            this.startOpacity.setProgress(progress);
        }
        if (this.endOpacity != null) {
            this.endOpacity.setProgress(progress);
        }
        if (this.anchorPoint != null) {
            this.anchorPoint.setProgress(progress);
        }
        if (this.position != null) {
            this.position.setProgress(progress);
        }
        if (this.scale != null) {
            this.scale.setProgress(progress);
        }
        if (this.rotation != null) {
            this.rotation.setProgress(progress);
        }
        if (this.skew != null) {
            this.skew.setProgress(progress);
        }
        if (this.skewAngle != null) {
            this.skewAngle.setProgress(progress);
        }
    }
}
