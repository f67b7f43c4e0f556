/*
 * Holds one marker's look: icon resource, icon and text colors, text size in dp, icon padding and
 * whether the name shows on the map. fromPlacemark seeds both colors from the placemark and the
 * size from DEFAULT_TEXT_SIZE, and the rest keep their field defaults.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Dev;

import java.io.Serializable;

public class PlacemarkMarkerOptions implements Serializable {
    /**
     * 0 means the marker uses the type's built-in icon; only positive ids are loaded as resources.
     */
    private int icon;
    private int iconColor;
    private int textColor;
    private float textSize;
    /**
     * -1 marks the padding as unset. getIconPadding reports 4 dp for any negative value.
     */
    private int iconPadding = -1;
    private boolean showsTextOnMap = true;

    /**
     * With a null placemark, both colors and the text size stay 0.
     */
    private PlacemarkMarkerOptions(Placemark placemark) {
        if (placemark != null) {
            this.iconColor = placemark.getColor();
            this.textColor = placemark.getColor();
            this.textSize = PlacemarkMarker.DEFAULT_TEXT_SIZE;
        }
    }

    public static PlacemarkMarkerOptions fromPlacemark(Placemark placemark) {
        return new PlacemarkMarkerOptions(placemark);
    }

    public int getIcon() {
        return icon;
    }

    public int getIconColor() {
        return iconColor;
    }

    public int getIconPadding() {
        return iconPadding >= 0 ? iconPadding : 4;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;
    }

    public void setIconPadding(int iconPadding) {
        this.iconPadding = iconPadding;
    }

    public void setShowsTextOnMap(boolean showsTextOnMap) {
        this.showsTextOnMap = showsTextOnMap;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        // The pixel size is truncated to an int before conversion, so 13.7 px converts as 13.
        this.textSize = Dev.get().pixToDp((int) textSize);
    }

    public void setTextSizeInDP(float textSize) {
        this.textSize = textSize;
    }

    public boolean showsTextOnMap() {
        return showsTextOnMap;
    }
}
