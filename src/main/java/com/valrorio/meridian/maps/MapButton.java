/*
 * Image button for map controls with an optional icon; selecting it swaps to a highlighted
 * background and tints the icon white, deselecting restores grey.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.valrorio.meridian.R;

public class MapButton extends ImageButton {

    private final int unselectedColor = Color.argb(255, 120, 120, 120);

    public MapButton(Context context, int drawableRes) {
        // Delegates with null attributes, then sets the icon; padding ends at zero on every path.
        this(context, null);
        setIconResource(drawableRes);
        setPadding(0,0,0,0);
    }

    public MapButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Setting a background resource can apply that drawable's own padding, so each background
        // change here is followed by zero padding.
        setBackgroundResource(R.drawable.mr_map_controls_bg_white);
        setPadding(0,0,0,0);
    }

    public void setIconResource(int iconResId) {
        // Non-positive ids clear the icon instead of looking up a resource.
        if (iconResId > 0){
            setImageDrawable(getResources().getDrawable(iconResId));
        } else {
            setImageDrawable(null);
        }
        setPadding(0, 0, 0, 0);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        int colorToSetTo = selected ? Color.WHITE : unselectedColor;
        // An icon, if set, is tinted white when selected, grey otherwise.
        if (getDrawable() != null) {
            // SRC_ATOP paints the colour only over the icon's opaque pixels, keeping its shape.
            getDrawable().setColorFilter(new PorterDuffColorFilter(colorToSetTo, PorterDuff.Mode.SRC_ATOP));
        }
        setBackgroundResource(selected ? R.drawable.mr_map_controls_bg_highlighted : R.drawable.mr_map_controls_bg_white);
        setPadding(0,0,0,0);
    }
}
