/*
 * Receives a map view's callbacks: each new view transform as a Matrix, load success or parse
 * failure, map and marker clicks, and multi-finger taps and long presses.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Matrix;

import com.valrorio.meridian.maps.Marker;

public interface GLMapViewListener {

    void onTransformUpdated(Matrix matrix);
    void onMapFinishedLoading();
    void onMapParsingError();
    void onMapClick();
    void onMarkerClick(Marker marker);
    void onDoubleTap(float screenX, float screenY);
    void onTwoFingerTap(float screenX, float screenY);
    void onOneFingerLongPress(float screenX, float screenY);
    void onTwoFingerLongPress();
    void onThreeFingerLongPress();

}
