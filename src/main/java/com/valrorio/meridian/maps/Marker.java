/*
 * Holds a map item's fixed position, anchor and collision priority, plus settable name-free
 * display values and listeners, while subclasses supply the bitmap. Each instance takes a
 * process-wide unique id from a shared counter as it is constructed. Subclasses call notifyChanged
 * to tell every registered change listener, in registration order; the single click listener is
 * only stored and returned here.
 */
package com.valrorio.meridian.maps;

import android.graphics.Bitmap;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Something drawn on the map at a map point; the renderer knows it by its id.
 */
public abstract class Marker {

    /**
     * Only one is held per marker; setListener replaces any earlier one, and null clears it.
     */
    public interface MarkerListener {
        void onMarkerClick(Marker marker);
    }

    public interface MarkerChangeListener {
        void onMarkerChanged(Marker marker, boolean invalidate);
    }

    /**
     * Shared by all markers of every subclass, so ids never repeat within a process.
     */
    private static final AtomicLong idSequence = new AtomicLong(0);

    /**
     * Field initializers run before the constructor body, and incrementAndGet is atomic, so
     * markers built on different threads still get distinct ids; the first marker gets 1, the
     * third gets 3.
     */
    private final long id = idSequence.incrementAndGet();
    private final float x;
    private final float y;
    private final float anchorX;
    private final float anchorY;
    private final int collisionPriority;
    private float weight = 1.0f;
    private float minZoomLevel;
    private float maxZoomLevel;
    private String name;
    private String calloutTitle;
    private MarkerListener listener;
    /**
     * Copy-on-write lets notifyChanged loop over a snapshot while listeners are added or removed,
     * even from inside a callback, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<MarkerChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    protected Marker(float x, float y) {
        // Both anchor fractions default to 0.5 and the collision priority to 0.
        this(x, y, 0.5f, 0.5f, 0);
    }

    protected Marker(float x, float y, float anchorX, float anchorY, int collisionPriority) {
        this.x = x;
        this.y = y;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.collisionPriority = collisionPriority;
    }

    public abstract Bitmap getBitmap();

    public long getId() {
        return id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public String getName() {
        return name;
    }

    public String getCalloutTitle() {
        return calloutTitle;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setMinZoomLevel(float minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public void setMaxZoomLevel(float maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    public MarkerListener getListener() {
        return listener;
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    public void addMarkerChangeListener(MarkerChangeListener listener) {
        // A listener equal to one already present is not added again, so it is told once per
        // change.
        changeListeners.addIfAbsent(listener);
    }

    public void removeMarkerChangeListener(MarkerChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Tells the change listeners, so the map shows the marker again; invalidate when its picture
     * must be drawn anew.
     */
    protected void notifyChanged(boolean invalidate) {
        // The loop walks the list as it was when the loop started; a listener added meanwhile is
        // first called on the next change.
        for (MarkerChangeListener l : changeListeners) {
            l.onMarkerChanged(this, invalidate);
        }
    }
}
