/*
 * Declares the native entry points of the map renderer: surface lifecycle and frame drawing, map
 * file changes, transforms, markers, the location dot and its textures, directions and hit
 * testing. The natives are static and package-private, so only this package calls them.
 */
package com.valrorio.meridian.maprender;

import com.valrorio.meridian.maps.Transaction;

public class MapJNILib {

    static {
        // Runs once, when the class is first initialised; if the library is missing,
        // System.loadLibrary throws UnsatisfiedLinkError.
        System.loadLibrary("meridianmap-shared");
    }

    static native void onSurfaceCreated();

    static native void onSurfaceChanged(int width, int height);

    static native boolean onMapChanged(String newMapFilePath);

    static native void onResume(String mapFilePath);

    static native void onPause();

    static native void setTransform(float[] matValues);

    static native void clearMarkers();

    static native void setMapScale(float ratio);

    static native float[] getMapRect();

    static native void setLocationDot(float x, float y, float r, float g, float b);

    static native void clearLocationDot();

    static native long commitTransaction(Transaction transaction);

    static native boolean onDrawFrame();

    static native void setBackgroundColor(int backgroundColor);

    static native long setLocationTexture(TextureProvider texture);

    static native long setAccuracyTexture(TextureProvider texture);

    static native boolean setDirectionPath(float[] directionPath);

    static native boolean setDirectionStep(int requestId, int index);

    static native void clearDirectionPath();

    static native long hitTest(float x, float y);

    /**
     * The returned provider yields a null bitmap when the path is null or not an existing regular
     * file.
     */
    public static TextureProvider getTextureProviderForFilePath(String filePath) {
        return new TextureProviderFile(filePath);
    }

}
