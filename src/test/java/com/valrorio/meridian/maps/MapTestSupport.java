/*
 * Hosts a MapFragment in a Robolectric FragmentActivity and gives subclasses helpers to reach its
 * GL view, its markers and its level picker, and to tap map points. show wires the shared Events
 * listener into the fragment before adding it, so every callback from the first load onward lands
 * in one recorder that tests poll through await. loadedMap runs the setup a map needs, OpenGL ES 2
 * reported and the location service hosted, before show, then blocks until the first placemark
 * batch is drawn. tapMapPoint relies on the transform Events last received, so it only lands on
 * the intended map point after the map has reported one.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maprender.GLMapView;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a MapFragment in an activity against the stand-ins, doing the host's part.
 */
public abstract class MapTestSupport extends TestSupport {

    /**
     * Records the map's events, as an app's listener would.
     */
    public static class Events implements MapView.MapEventListener {
        /**
         * Event names in arrival order; only the four literal names below are ever added, so tests
         * can compare the whole list or count one name.
         */
        public final List<String> events = new ArrayList<>();
        public final List<MeridianLocation> locations = new ArrayList<>();
        /**
         * Starts as the identity matrix and is replaced by the object each transform change passes
         * in; tapMapPoint and the zoom test use it to turn map coordinates into view pixels.
         */
        public Matrix transform = new Matrix();
        /**
         * Only the latest load failure is kept; it stays null while loading succeeds, and that
         * null is what tests await on.
         */
        public Throwable failure;

        @Override
        public boolean onLocationButtonClick() {
            return false;
        }

        @Override
        public void onLocationUpdated(MeridianLocation location) {
            locations.add(location);
        }

        @Override
        public void onMapLoadFail(Throwable t) {
            failure = t;
        }

        @Override
        public void onMapLoadFinish() {
            events.add("loadFinish");
        }

        @Override
        public void onMapLoadStart() {
            events.add("loadStart");
        }

        @Override
        public void onMapRenderFinish() {
            events.add("renderFinish");
        }

        @Override
        public void onMapTransformChange(Matrix matrix) {
            transform = matrix;
        }

        @Override
        public void onOrientationUpdated(MeridianOrientation orientation) {
        }

        @Override
        public void onPlacemarksLoadFinish() {
            events.add("placemarksFinish");
        }

        /**
         * Linear count of exact matches; for example, after a level switch the list holds two
         * placemarksFinish entries and count("placemarksFinish") returns 2.
         */
        public int count(String event) {
            int n = 0;
            for (String e : events) {
                n += e.equals(event) ? 1 : 0;
            }
            return n;
        }
    }

    protected final Events events = new Events();

    protected ActivityController<FragmentActivity> host;

    protected FragmentActivity show(MapFragment fragment) {
        // setup() drives the activity through create, start and resume, so the fragment attaches
        // to a live activity; the controller stays in host so subclasses can reach it.
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = host.get();
        // Set before the transaction so that loadStart, the first event, is not missed.
        fragment.setMapEventListener(events);
        // commitNow adds the fragment synchronously; tests later use the tag "map" to find the
        // fragment, or to show that it is gone.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "map").commitNow();
        // Runs the work posted to the main looper during attach before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    protected EditorKey map(String id) {
        // Map keys are children of an app key built from server.getAppId(), the same parent the
        // other tests use.
        return EditorKey.forMap(id, new EditorKey(server.getAppId()));
    }

    protected static GLMapView glView(MapFragment fragment) {
        return (GLMapView) fragment.getMapView().findViewById(R.id.mr_glmapview);
    }

    protected static List<String> markerNames(MapFragment fragment) {
        List<String> names = new ArrayList<>();
        for (Marker marker : glView(fragment).getMarkers()) {
            names.add(marker.getName());
        }
        return names;
    }

    protected MapFragment loadedMap(String mapId) {
        // Must precede show: without it the fragment removes itself, as
        // withoutOpenGlEs2TheFragmentRemovesItself checks.
        reportOpenGles2();
        hostLocationService(true);
        MapFragment fragment = new MapFragment.Builder().setMapKey(map(mapId)).build();
        show(fragment);
        // Requires both exactly one placemarksFinish and four markers on the GL view, so callers
        // start from a fully drawn first map; a map with another placemark count would never
        // satisfy it.
        await(() -> events.count("placemarksFinish") == 1 && glView(fragment).getMarkers().size() == 4);
        return fragment;
    }

    /**
     * A finger tap at the screen point of a map point.
     */
    protected void tapMapPoint(MapFragment fragment, float x, float y) {
        float[] point = {x, y};
        // Converts the map point to view pixels with the last reported transform; the identity
        // matrix it starts with would leave (200,150) unchanged.
        events.transform.mapPoints(point);
        long down = SystemClock.uptimeMillis();
        GLMapView view = glView(fragment);
        // A down and an up 50 ms apart at one spot form a tap; both events carry the down time as
        // the gesture start.
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // Advances the main-looper clock 300 ms so that work the view posts with a delay after the
        // up event runs before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    protected static LevelPickerControl levelPicker(MapFragment fragment) {
        MapView view = fragment.getMapView();
        // Only direct children of the MapView are searched; null means the picker has not been
        // added yet, which is why callers await it.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof LevelPickerControl) {
                return (LevelPickerControl) view.getChildAt(i);
            }
        }
        return null;
    }
}
