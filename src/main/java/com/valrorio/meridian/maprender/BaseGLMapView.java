/*
 * Declares what a GL map view must offer. Callers register one GLMapViewListener for callbacks,
 * forward pause and resume, and load a map from an SVG file. They then drive markers, the user's
 * location and heading, zoom animations, a directions path with its current step, and
 * Transactions. The interface holds no state, so defaults for the overloads lie with each
 * implementation.
 */
package com.valrorio.meridian.maprender;

import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.NonNull;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;

import java.io.File;
import java.util.List;

public interface BaseGLMapView {

    void setListener(GLMapViewListener listener);

    void enableDebugMode();
    void disableDebugMode();

    void onPause();
    void onResume();

    void reCenter(boolean animated);

    void setMap(File svgFile);
    void setMapScale(float scale);
    void setMaxScale(double scale);

    void addMarker(@NonNull Marker marker);
    void clearMarkers();
    List<Marker> getMarkers();

    void setLocation(MeridianLocation location);
    void setLocation(MeridianLocation location, float screenx, float screeny);
    void setHeading(float heading, float accuracy);

    void zoomToPoint(PointF target);
    void zoomToPoint(PointF target, int duration);
    void zoomToPoint(PointF target, float mapScale);
    void zoomToPoint(PointF target, float mapScale, int duration);

    /**
     * The two overloads differ in the rectangle's space as their parameters name it: a screen
     * rectangle, or a map rectangle capped by a maximum scale.
     */
    void zoomToRect(RectF screenRect, boolean animate);
    void zoomToRect(RectF mapRect, float maxScale, boolean animate);

    void zoomSegmentToRect(RectF segmentRect, float mapScale, RectF screenRect, boolean animate);

    void setDirectionsPath(float[] mapPoints);

    void setDirectionsStep(int requestId, int index);

    void addTransaction(@NonNull Transaction t);

    void setBackgroundColor(int color);

    void setLocationMarker(TextureProvider locationMarker, TextureProvider accuracyMarker);
}
