/*
 * An image view that re-applies a single color filter taken from a ColorStateList whenever its
 * drawable state changes, so the tint follows states such as pressed or selected. The list comes
 * either from the AppCompatImageView tint attribute at inflation or from
 * setColorFilter(ColorStateList).
 */
package com.syrodex.sousvide;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TintableImageView extends AppCompatImageView {
    private ColorStateList tint;
    private boolean isSelected;

    /**
     * This constructor skips init, so tint stays null until setColorFilter(ColorStateList) is
     * called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs,0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context,attrs,defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.AppCompatImageView, defStyle, 0);

        // Null when the tint attribute is not set, which turns off the state tracking in
        // drawableStateChanged.
        tint = array.getColorStateList(R.styleable.AppCompatImageView_tint);
        array.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list can resolve to a different color for a new state, so other lists
        // are not re-applied.
        if (tint != null && tint.isStateful())
            updateTintColor();
    }

    public void setColorFilter(ColorStateList tintList) {
        tint = tintList;
        // The 0 fallback, used when no state in the list matches, is a fully transparent color.
        final int color = tint.getColorForState(getDrawableState(), 0);
        super.setColorFilter(color);
    }

    private void updateTintColor() {
        final int color = tint.getColorForState(getDrawableState(), 0);
        // Resolves to the inherited int overload, so the stored list is kept and not replaced.
        setColorFilter(color);
    }
}
