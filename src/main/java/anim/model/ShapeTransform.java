/*
 * Holds the transform properties of an animated shape, such as anchor, position, rotation, scale,
 * skew and several opacity and angle values, each set once by the full constructor and read back
 * through getters. The no-argument constructor passes null for every property, so any caller of a
 * getter must allow for null. createContent hands this whole model to a
 * TransformKeyframeAnimation, so the animation reads the properties through this object and its
 * getters. The fields are final, but the objects they refer to are stored as passed in.
 */
package anim.model;

import android.graphics.PointF;

import com.airbnb.lottie.o_2;

import r0.AnimationComposition;
import t0.Content;
import animation.TransformKeyframeAnimation;
import y0.ContentModel;
import z0.AnimationOwner;

public class ShapeTransform implements ContentModel {
   private final ChannelConfig anchor;
   private final ValueModel<PointF, PointF> position;
   private final DataRequest rotation;
   private final PropertyValue scale;
   private final SkewValue skew;
   private final PropertyValue opacity;
   private final PropertyValue skewAngle;
   private final PropertyValue startOpacity;
   private final PropertyValue endRotation;

   /**
    * Every property is null after this constructor, including anchor and position.
    */
   public ShapeTransform() {
      this(null, null, null, null, null, null, null, null, null);
   }

   /**
    * Each call builds a new animation around this same model instance.
    */
   public TransformKeyframeAnimation createContent() {
      return new TransformKeyframeAnimation(this);
   }

   public ChannelConfig getAnchor() {
      return this.anchor;
   }

   public PropertyValue getSkewAngle() {
      return this.skewAngle;
   }

   public SkewValue getSkew() {
      return this.skew;
   }

   public ValueModel<PointF, PointF> getPosition() {
      return this.position;
   }

   public PropertyValue getScale() {
      return this.scale;
   }

   public DataRequest getRotation() {
      return this.rotation;
   }

   public PropertyValue getStartOpacity() {
      return this.startOpacity;
   }

   public PropertyValue getEndRotation() {
      return this.endRotation;
   }

   public PropertyValue getOpacity() {
      return this.opacity;
   }

   /**
    * Five parameters share the PropertyValue type (scale, opacity, skewAngle, startOpacity,
    * endRotation), so swapping any two of them still compiles; only the argument order keeps them
    * in the right fields.
    */
   public ShapeTransform(ChannelConfig anchor, ValueModel<PointF, PointF> position, DataRequest rotation, PropertyValue scale, SkewValue skew, PropertyValue opacity, PropertyValue skewAngle, PropertyValue startOpacity, PropertyValue endRotation) {
      this.anchor = anchor;
      this.position = position;
      this.rotation = rotation;
      this.scale = scale;
      this.skew = skew;
      this.opacity = opacity;
      this.skewAngle = skewAngle;
      this.startOpacity = startOpacity;
      this.endRotation = endRotation;
   }

   @Override
   public Content toContent(o_2 host, AnimationComposition composition, AnimationOwner owner) {
        return null;
    }
}
