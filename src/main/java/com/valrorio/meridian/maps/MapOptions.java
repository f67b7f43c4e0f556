package com.valrorio.meridian.maps;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Display settings of a MapView.
 */
public class MapOptions implements Serializable {
    private static final long serialVersionUID = 0L;

    private static final float DEFAULT_FONT_SIZE = PlacemarkMarker.DEFAULT_TEXT_SIZE;
    private static final int DEFAULT_ACCENT_COLOR = Color.parseColor("#FF157DFB");

    /**
     * Placemark label size in dp.
     */
    public float PLACEMARK_FONT_SIZE = DEFAULT_FONT_SIZE;
    public int ACCENT_COLOR = DEFAULT_ACCENT_COLOR;

    public MapOptions() {
    }

    /**
     * MapView copies options in and out, so a caller's instance never changes the view's settings.
     */
    public MapOptions(MapOptions other) {
        PLACEMARK_FONT_SIZE = other.PLACEMARK_FONT_SIZE;
        ACCENT_COLOR = other.ACCENT_COLOR;
    }

    public static MapOptions getDefaultOptions() {
        return new MapOptions();
    }

    /**
     * Takes the fields that options changes from the defaults; the others keep their current
     * values.
     */
    public void set(MapOptions options) {
        if (options == null) {
            return;
        }
        // A field equal to its default is taken as unset, so set cannot bring a field back to its
        // default.
        if (options.PLACEMARK_FONT_SIZE != DEFAULT_FONT_SIZE) {
            PLACEMARK_FONT_SIZE = options.PLACEMARK_FONT_SIZE;
        }
        if (options.ACCENT_COLOR != DEFAULT_ACCENT_COLOR) {
            ACCENT_COLOR = options.ACCENT_COLOR;
        }
    }
}
