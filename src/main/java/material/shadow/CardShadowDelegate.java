/*
 * Implements ShadowDelegate by keeping the radius, color, max elevation and shadow size in a
 * RoundRectDrawable installed as the card background, while the current elevation is set on the
 * card view. initialize must run first, because the other methods cast the background back to
 * RoundRectDrawable. Shadow changes go through setShadowSize, which updates the drawable and then
 * recomputes the host's shadow padding from it.
 */
package material.shadow;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

class CardShadowDelegate implements ShadowDelegate {
    /**
     * Throws ClassCastException if the background is a different drawable type.
     */
    private RoundRectDrawable getState(CardHost cardHost) {
        return (RoundRectDrawable) cardHost.getCardBackground();
    }

    @Override
    public float getRadius(CardHost cardHost) {
        return getState(cardHost).getRadius();
    }

    @Override
    public void setRadius(CardHost cardHost, float radius) {
        getState(cardHost).setRadius(radius);
    }

    @Override
    public void setBackgroundColor(CardHost cardHost, ColorStateList colorStateList) {
        getState(cardHost).setColor(colorStateList);
    }

    @Override
    public ColorStateList getBackgroundColor(CardHost cardHost) {
        return getState(cardHost).getColor();
    }

    @Override
    public void updatePadding(CardHost cardHost) {
        // Resets the shadow size to the current max elevation, which also recomputes padding;
        // refreshShadow does the same.
        setShadowSize(cardHost, getMaxElevation(cardHost));
    }

    @Override
    public float getElevation(CardHost cardHost) {
        return cardHost.getCardView().getElevation();
    }

    @Override
    public void initialize(CardHost cardHost, Context context, ColorStateList colorStateList, float radius, float elevation, float shadowSize) {
        cardHost.setCardBackground(new RoundRectDrawable(colorStateList, radius));
        View view = cardHost.getCardView();
        // Clips the view's drawing to its outline. Elevation is set on the view itself, not on the
        // drawable.
        view.setClipToOutline(true);
        view.setElevation(elevation);
        setShadowSize(cardHost, shadowSize);
    }

    @Override
    public void reset() {
    }

    public void updatePaddingForCorners(CardHost cardHost) {
        if (!cardHost.usesCompatPadding()) {
            // Without compat padding no space is reserved, so all four paddings are cleared.
            cardHost.setShadowPadding(0, 0, 0, 0);
            return;
        }
        float radius = getRadius(cardHost);
        float maxElevation = getMaxElevation(cardHost);
        // Values are rounded up with Math.ceil, so 6.2 becomes 7. Left and right share the
        // horizontal value, and top and bottom share the vertical one.
        int horizontalPadding = (int) Math.ceil(ShadowCalculator.calculateHorizontalPadding(radius, maxElevation, cardHost.preventsCornerOverlap()));
        int verticalPadding = (int) Math.ceil(ShadowCalculator.calculateVerticalPadding(radius, maxElevation, cardHost.preventsCornerOverlap()));
        cardHost.setShadowPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }

    @Override
    public void setElevation(CardHost cardHost, float elevation) {
        cardHost.getCardView().setElevation(elevation);
    }

    @Override
    public void refreshShadow(CardHost cardHost) {
        setShadowSize(cardHost, getMaxElevation(cardHost));
    }

    @Override
    public float getMaxElevation(CardHost cardHost) {
        return getState(cardHost).getMaxElevation();
    }

    @Override
    public float getMinWidth(CardHost cardHost) {
        // Min width is twice the corner radius; max width is twice the drawable's max elevation,
        // e.g. an elevation of 6 gives 12.
        return getRadius(cardHost) * 2.0f;
    }

    @Override
    public float getMaxWidth(CardHost cardHost) {
        return getMaxElevation(cardHost) * 2.0f;
    }

    @Override
    public void setShadowSize(CardHost cardHost, float size) {
        // The drawable must be updated before the padding, because updatePaddingForCorners reads
        // the radius and max elevation back from it.
        getState(cardHost).setShadowSize(size, cardHost.usesCompatPadding(), cardHost.preventsCornerOverlap());
        updatePaddingForCorners(cardHost);
    }
}
