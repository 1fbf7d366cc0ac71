/*
 * Supplies an animation with no keyframes whose value comes only from its value callback. getValue
 * hands the callback the stored value as both start and end, with getProgress() for all three
 * progress arguments, and getValueInternal defers to getValue.
 */
package animation;

import java.util.Collections;

import app.animation.Keyframe;
import app.animation.ValueCallback;

public class StaticKeyframeAnimation<K, A> extends BaseKeyframeAnimation<K, A> {
    private final A value;

    public StaticKeyframeAnimation(ValueCallback<A> valueCallback) {
        this(valueCallback, null);
    }

    @Override
    public A getValue() {
        return this.valueCallback.getValue(0, 0, this.value, this.value, getProgress(), getProgress(), getProgress());
    }

    @Override
    A getValueInternal(Keyframe<K> keyframe, float keyframeProgress) {
        return getValue();
    }

    @Override
    float getStartProgress() {
        return 1.0f;
    }

    @Override
    public void onValueChanged() {
        if (this.valueCallback != null) {
            super.onValueChanged();
        }
    }

    @Override
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Gives the base an empty keyframe list, so the callback set here is the only value source;
     * through the one-argument constructor the stored value is null.
     */
    public StaticKeyframeAnimation(ValueCallback<A> valueCallback, A value) {
        super(Collections.emptyList());
        setValueCallback(valueCallback);
        this.value = value;
    }
}
