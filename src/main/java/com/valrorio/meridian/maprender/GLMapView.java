/*
 * A GLSurfaceView that is its own renderer: surface set-up and each frame go straight to
 * MapJNILib, and every other MapJNILib call in this class is wrapped in queueEvent so it runs on
 * the GL thread. Results that the GL thread produces (map load, transaction commit, hit test) come
 * back through mainHandler, so the listener, the marker mirror and mapRect are only touched on the
 * main thread. Touches, zooms and re-centring all go through the TransformGestureDetector, then
 * startMotion. startMotion schedules the animator, which steps the detector once per frame. The
 * detector reports each new matrix to onTransformChange, which stores it for coordinate
 * conversion, queues it to the renderer and forwards a copy to the listener.
 */
package com.valrorio.meridian.maprender;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL map view: the native renderer (MapJNILib) draws on its GL thread, where every call
 * to the renderer is queued; touches go to a TransformGestureDetector, whose matrix goes to the
 * renderer and to the listener. Results come back to the listener on the main thread, without
 * waiting for a drawn frame.
 */
public class GLMapView extends GLSurfaceView implements BaseGLMapView, GLSurfaceView.Renderer,
        TransformGestureDetector.TransformGestureListener {
    private static final MeridianLogger log = MeridianLogger.forTag("GLMapView").andFeature(MeridianLogger.Feature.MAPS);

    /**
     * Passed to the detector as the animation duration by the zoom calls that take none, and by
     * the animated forms of zoomToRect and zoomSegmentToRect.
     */
    private static final int DEFAULT_ZOOM_DURATION = 500;
    /**
     * After a gesture or a zoom, momentum and animations are stepped for at least this long.
     */
    private static final long MOTION_MILLIS = 1000;
    /**
     * At most this many steps follow one gesture or zoom, however the clock runs.
     */
    private static final int MAX_MOTION_FRAMES = 120;

    /**
     * GL-thread callbacks post here, so listener calls and updates to markers and mapRect run on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TransformGestureDetector detector;
    /**
     * Java-side mirror of the markers the renderer holds, keyed by marker id. It is written only
     * when a transaction is confirmed, and read to turn a hit-test id back into a Marker.
     */
    private final ConcurrentHashMap<Long, Marker> markers = new ConcurrentHashMap<>();
    private GLMapViewListener listener;
    /**
     * Kept so that onResume can hand the same file path to the renderer again.
     */
    private File mapFile;
    /**
     * Map bounds in map coordinates as reported by the renderer; empty until a map loads or after
     * a load fails, and reCenter does nothing while it is empty.
     */
    private final RectF mapRect = new RectF();
    /**
     * Last matrix from the detector, used by toScreen to turn gesture points from map coordinates
     * into screen pixels.
     */
    private final Matrix mapToScreen = new Matrix();
    private boolean debug = false;
    /**
     * Uptime deadline set by startMotion; the animator keeps stepping until then even if the
     * detector reports no animation.
     */
    private long motionUntil = 0;
    private int motionFrames = 0;

    /**
     * Each run steps the detector once and reposts for the next animation frame while the detector
     * animates or the deadline is ahead, but the chain never runs more than MAX_MOTION_FRAMES
     * times. For example, at 60 frames a second the one-second deadline passes after about 60
     * runs; an animation that keeps going stops at run 120.
     */
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            detector.dampenAndApplyMotion();
            // The counter is only incremented when the first condition holds, and the
            // pre-increment makes run 120 the last one.
            if ((detector.isAnimating() || SystemClock.uptimeMillis() < motionUntil) && ++motionFrames < MAX_MOTION_FRAMES) {
                postOnAnimation(this);
            }
        }
    };

    public GLMapView(Context context) {
        this(context, null);
    }

    public GLMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires the client version to be set before setRenderer, which starts the
        // GL thread.
        setEGLContextClientVersion(2);
        setRenderer(this);
        detector = new TransformGestureDetector(this);
    }

    /**
     * removeCallbacks comes first so only one animator chain is ever pending; without it, every
     * touch event would add another chain and the detector would be stepped several times per
     * frame.
     */
    private void startMotion() {
        motionUntil = SystemClock.uptimeMillis() + MOTION_MILLIS;
        motionFrames = 0;
        removeCallbacks(animator);
        postOnAnimation(animator);
    }

    //region GLSurfaceView.Renderer, on the GL thread

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // These three callbacks run on the GL thread that setRenderer started; onSurfaceChanged
        // gives the renderer the surface size in pixels.
        MapJNILib.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        MapJNILib.onSurfaceChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        MapJNILib.onDrawFrame();
    }

    //endregion

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The detector works in screen pixels with the origin at the view's top left.
        detector.setScreenRect(new RectF(0, 0, w, h));
        // A map that finished loading before the view had a size was not fitted, because reCenter
        // returns early on zero width or height, so it is fitted here when the first real size
        // arrives.
        if (oldw == 0 && oldh == 0 && !mapRect.isEmpty()) {
            reCenter(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, and motion is restarted so momentum keeps being
        // stepped after the finger lifts; returning true keeps the rest of the gesture coming to
        // this view.
        detector.onTouchEvent(event, true, false);
        startMotion();
        return true;
    }

    //region BaseGLMapView

    @Override
    public void setListener(GLMapViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void enableDebugMode() {
        // Only turns on the heading and transaction log lines.
        debug = true;
    }

    @Override
    public void disableDebugMode() {
        debug = false;
    }

    @Override
    public void onPause() {
        // The native pause is queued before the superclass pauses the GL thread.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapJNILib.onPause();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        // The superclass resumes the GL thread first. The path is read now on the main thread, so
        // a later setMap does not change what this event sends; it is null when no map was set.
        super.onResume();
        final String path = mapFile == null ? null : mapFile.getAbsolutePath();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapJNILib.onResume(path);
            }
        });
    }

    /**
     * Fits the whole map to the view, north up.
     */
    @Override
    public void reCenter(boolean animated) {
        if (mapRect.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The scale fits the whole map into the view. For example, a 1000×500 map in a 1080×1920
        // view gives min(1.08, 3.84) = 1.08, so the width fills the view, and the user may then
        // zoom out to half that, 0.54.
        float scale = Math.min(getWidth() / mapRect.width(), getHeight() / mapRect.height());
        detector.getOptions().setMinScale(scale / 2f);
        detector.adjustRotation(0, animated);
        detector.adjustScale(scale, animated);
        detector.adjustCenter(new PointF(mapRect.centerX(), mapRect.centerY()), animated);
        startMotion();
    }

    @Override
    public void setMap(final File svgFile) {
        // The file and the Java marker mirror change at once; the renderer drops its markers on
        // the GL thread before it loads the new file.
        mapFile = svgFile;
        markers.clear();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapJNILib.clearMarkers();
                // With a null file nothing is loaded and the error path runs. The rect is read
                // either way but used only on success, as left, top, right, bottom.
                final boolean loaded = svgFile != null && MapJNILib.onMapChanged(svgFile.getAbsolutePath());
                final float[] rect = MapJNILib.getMapRect();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!loaded) {
                            mapRect.setEmpty();
                            if (listener != null) {
                                listener.onMapParsingError();
                            }
                            return;
                        }
                        // The detector gets the new bounds before reCenter fits them, and the
                        // listener hears of the load only after the fit.
                        mapRect.set(rect[0], rect[1], rect[2], rect[3]);
                        detector.setViewRect(mapRect);
                        reCenter(false);
                        if (listener != null) {
                            listener.onMapFinishedLoading();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setMapScale(final float scale) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Only the renderer gets this scale; the detector's limits are unchanged.
                MapJNILib.setMapScale(scale);
            }
        });
    }

    @Override
    public void setMaxScale(double scale) {
        // Only limits the detector's zoom; the renderer is not told.
        detector.getOptions().setMaxScale((float) scale);
    }

    @Override
    public void addMarker(@NonNull Marker marker) {
        // Going through a transaction means the marker enters the mirror only after the renderer
        // confirms it.
        addTransaction(new Transaction.Builder().addMarker(marker).build());
    }

    @Override
    public void clearMarkers() {
        markers.clear();
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapJNILib.clearMarkers();
            }
        });
    }

    @Override
    public List<Marker> getMarkers() {
        // A snapshot copy, so callers can keep it while markers change.
        return new ArrayList<>(markers.values());
    }

    @Override
    public void setLocation(final MeridianLocation location) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A null or invalid location removes the dot; otherwise the dot goes at the
                // location's map point, with the fixed values passed through unchanged.
                if (location == null || location.isInvalid()) {
                    MapJNILib.clearLocationDot();
                } else {
                    MapJNILib.setLocationDot(location.getPoint().x, location.getPoint().y, 0.08f, 0.49f, 0.98f);
                }
            }
        });
    }

    @Override
    public void setLocation(MeridianLocation location, float screenx, float screeny) {
        // The screen position is ignored; the dot is placed from the location's map point alone.
        setLocation(location);
    }

    /**
     * The renderer draws no heading; the map stays north up.
     */
    @Override
    public void setHeading(float heading, float accuracy) {
        if (debug) {
            log.d("Heading %f (accuracy %f)", heading, accuracy);
        }
    }

    @Override
    public void zoomToPoint(PointF target) {
        zoomToPoint(target, DEFAULT_ZOOM_DURATION);
    }

    @Override
    public void zoomToPoint(PointF target, int duration) {
        // Only the centre animates; the scale stays as it is.
        detector.adjustCenter(target, duration);
        startMotion();
    }

    @Override
    public void zoomToPoint(PointF target, float mapScale) {
        zoomToPoint(target, mapScale, DEFAULT_ZOOM_DURATION);
    }

    @Override
    public void zoomToPoint(PointF target, float mapScale, int duration) {
        // The centring animation is computed from the scale it starts at, so the scale comes first.
        detector.adjustScale(mapScale, 0);
        detector.adjustCenter(target, duration);
        startMotion();
    }

    /**
     * Brings what the screen rectangle shows to fill the view.
     */
    @Override
    public void zoomToRect(RectF screenRect, boolean animate) {
        // An empty rectangle would divide by zero width or height below.
        if (screenRect.isEmpty()) {
            return;
        }
        Matrix inverse = new Matrix();
        // Inverting the map-to-screen matrix turns the rectangle's screen centre into the map
        // point to centre on.
        detector.getMapToScreenMatrix().invert(inverse);
        float[] center = {screenRect.centerX(), screenRect.centerY()};
        inverse.mapPoints(center);
        // The new scale is the current scale times the factor that makes the rectangle fill the
        // view. For example, at scale 2 in a 1080×1920 view, a 540×480 screen rectangle gives
        // min(2, 4) = 2, so the new scale is 4.
        float scale = detector.getCurrentScale() * Math.min(getWidth() / screenRect.width(), getHeight() / screenRect.height());
        int duration = animate ? DEFAULT_ZOOM_DURATION : 0;
        zoomToPoint(new PointF(center[0], center[1]), scale, duration);
    }

    @Override
    public void zoomToRect(RectF mapRect, float maxScale, boolean animate) {
        if (mapRect.isEmpty()) {
            return;
        }
        // The fit scale is capped at maxScale. For example, a 200×100 map rectangle in a 1080×1920
        // view fits at min(5.4, 19.2) = 5.4, and a maxScale of 2 lowers it to 2.
        float scale = Math.min(maxScale, Math.min(getWidth() / mapRect.width(), getHeight() / mapRect.height()));
        zoomToPoint(new PointF(mapRect.centerX(), mapRect.centerY()), scale, animate ? DEFAULT_ZOOM_DURATION : 0);
    }

    /**
     * Fits the map segment into the given part of the screen, at no more than mapScale.
     */
    @Override
    public void zoomSegmentToRect(RectF segmentRect, float mapScale, RectF screenRect, boolean animate) {
        // An axis with zero extent, such as that of a straight vertical path, is skipped; if both
        // are zero, mapScale is used as is.
        float scale = mapScale;
        if (segmentRect.width() > 0) {
            scale = Math.min(scale, screenRect.width() / segmentRect.width());
        }
        if (segmentRect.height() > 0) {
            scale = Math.min(scale, screenRect.height() / segmentRect.height());
        }
        // The map point for the view's centre puts the segment's centre at the rectangle's.
        PointF center = new PointF(segmentRect.centerX() + (getWidth() / 2f - screenRect.centerX()) / scale,
                segmentRect.centerY() + (getHeight() / 2f - screenRect.centerY()) / scale);
        // For example, in a 1080×1920 view with screenRect centred at (540, 600), scale 2 and a
        // segment centred at (100, 100), the centre is (100, 100 + 360 / 2) = (100, 280). The
        // segment centre then lies 360 pixels above the view's middle, at y 600.
        zoomToPoint(center, scale, animate ? DEFAULT_ZOOM_DURATION : 0);
    }

    @Override
    public void setDirectionsPath(final float[] mapPoints) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A null or empty array removes the path instead of sending an empty one.
                if (mapPoints == null || mapPoints.length == 0) {
                    MapJNILib.clearDirectionPath();
                } else {
                    MapJNILib.setDirectionPath(mapPoints);
                }
            }
        });
    }

    @Override
    public void setDirectionsStep(final int requestId, final int index) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapJNILib.setDirectionStep(requestId, index);
            }
        });
    }

    /**
     * Commits the transaction on the GL thread; the markers and the transaction's listener are
     * updated on the main thread once the renderer has it.
     */
    @Override
    public void addTransaction(@NonNull final Transaction t) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The renderer returns the id it committed, and the transaction counts as
                // committed only if that id equals the transaction's own.
                final long committed = MapJNILib.commitTransaction(t);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTransactionCommitted(t, committed == t.getId());
                    }
                });
            }
        });
    }

    /**
     * A failed transaction leaves the mirror untouched and only reports the failure. A REMOVE
     * drops each listed marker by id, and every other type adds or replaces it. An animated
     * transaction gets its animation-complete call right after onTransactionComplete, with no wait
     * for the animation.
     */
    private void onTransactionCommitted(Transaction t, boolean committed) {
        if (debug) {
            log.d("Transaction %d (%s) committed: %b", t.getId(), t.getType(), committed);
        }
        Transaction.Listener l = t.getListener();
        if (!committed) {
            if (l != null) {
                l.onTransactionFailed();
            }
            return;
        }
        Marker[] changed = t.getMarkers();
        if (changed != null) {
            for (Marker marker : changed) {
                if (t.getType() == Transaction.Type.REMOVE) {
                    markers.remove(marker.getId());
                } else {
                    markers.put(marker.getId(), marker);
                }
            }
        }
        if (l != null) {
            l.onTransactionComplete();
            if (t.isAnimated()) {
                l.onTransactionAnimationComplete();
            }
        }
    }

    @Override
    public void setBackgroundColor(final int color) {
        // The renderer paints the background; a view background would cover the surface.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapJNILib.setBackgroundColor(color);
            }
        });
    }

    @Override
    public void setLocationMarker(final TextureProvider locationMarker, final TextureProvider accuracyMarker) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A null texture leaves the renderer's current one in place.
                if (locationMarker != null) {
                    MapJNILib.setLocationTexture(locationMarker);
                }
                if (accuracyMarker != null) {
                    MapJNILib.setAccuracyTexture(accuracyMarker);
                }
            }
        });
    }

    //endregion

    //region TransformGestureDetector.TransformGestureListener, on the main thread, in map coordinates

    private float[] toScreen(float mapX, float mapY) {
        float[] point = {mapX, mapY};
        mapToScreen.mapPoints(point);
        return point;
    }

    @Override
    public void onTransformChange(Matrix matrix) {
        // The array and the Matrix given to the listener are copies taken now, so later changes to
        // matrix do not reach the queued event or the listener.
        final float[] values = new float[9];
        matrix.getValues(values);
        mapToScreen.set(matrix);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                MapJNILib.setTransform(values);
            }
        });
        if (listener != null) {
            listener.onTransformUpdated(new Matrix(matrix));
        }
    }

    @Override
    public void onDown(float x, float y) {
    }

    /**
     * Hit-tests the renderer: a marker there is clicked, else the map.
     */
    @Override
    public void onTap(float x, float y) {
        // The renderer's hit test takes screen pixels, so the map point of the tap is converted
        // first.
        final float[] screen = toScreen(x, y);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                final long id = MapJNILib.hitTest(screen[0], screen[1]);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An id that matches no confirmed marker, including a tap on empty map,
                        // counts as a map click; a marker whose transaction is still pending is
                        // not found either.
                        Marker marker = markers.get(id);
                        if (listener == null) {
                            return;
                        }
                        if (marker != null) {
                            listener.onMarkerClick(marker);
                        } else {
                            listener.onMapClick();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDoubleTap(float x, float y) {
        if (listener != null) {
            // Listener gesture callbacks take screen pixels, converted from the map coordinates
            // the detector gives.
            float[] screen = toScreen(x, y);
            listener.onDoubleTap(screen[0], screen[1]);
        }
    }

    @Override
    public void onTwoFingerTap(float x, float y) {
        if (listener != null) {
            float[] screen = toScreen(x, y);
            listener.onTwoFingerTap(screen[0], screen[1]);
        }
    }

    @Override
    public void onOneFingerLongPress(float x, float y) {
        if (listener != null) {
            float[] screen = toScreen(x, y);
            listener.onOneFingerLongPress(screen[0], screen[1]);
        }
    }

    @Override
    public void onTwoFingerLongPress(float x, float y) {
        // The two- and three-finger long presses pass no position on.
        if (listener != null) {
            listener.onTwoFingerLongPress();
        }
    }

    @Override
    public void onThreeFingerLongPress(float x, float y) {
        if (listener != null) {
            listener.onThreeFingerLongPress();
        }
    }

    //endregion
}
