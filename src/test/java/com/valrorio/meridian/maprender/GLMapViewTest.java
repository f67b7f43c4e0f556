/*
 * Drives GLMapView under Robolectric by loading a small SVG, committing marker transactions and
 * feeding MotionEvents by hand, then checks what reaches its GLMapViewListener. setUp attaches the
 * view to an activity and installs a listener that records callback names in events, the last
 * clicked marker in clicked and the latest matrix in transform; the tests read these after
 * awaiting. Taps are placed by converting map coordinates to screen coordinates on the assumption
 * that loading fits the 1000x800 map centred in the view.
 */
package com.valrorio.meridian.maprender;

import static com.valrorio.meridian.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLMapViewTest {

    /**
     * Gives each test fresh files that are deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GLMapView view;
    private final List<String> events = new ArrayList<>();
    private Marker clicked;
    private Matrix transform;

    /**
     * A marker with no bitmap, enough to be hit by position.
     */
    private static class TestMarker extends Marker {
        TestMarker(float x, float y) {
            super(x, y);
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new GLMapView(activity);
        // Attaching the view and idling the looper give it a size before any map loads; fitScale
        // divides by that width and height.
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        view.setListener(new GLMapViewListener() {
            @Override
            public void onTransformUpdated(Matrix matrix) {
                transform = matrix;
            }

            @Override
            public void onMapFinishedLoading() {
                events.add("loaded");
            }

            @Override
            public void onMapParsingError() {
                events.add("parsingError");
            }

            @Override
            public void onMapClick() {
                events.add("mapClick");
            }

            @Override
            public void onMarkerClick(Marker marker) {
                clicked = marker;
            }

            @Override
            public void onDoubleTap(float screenX, float screenY) {
            }

            @Override
            public void onTwoFingerTap(float screenX, float screenY) {
            }

            @Override
            public void onOneFingerLongPress(float screenX, float screenY) {
                events.add("longPress");
            }

            @Override
            public void onTwoFingerLongPress() {
                events.add("twoFingerLongPress");
            }

            @Override
            public void onThreeFingerLongPress() {
            }
        });
    }

    private File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private void loadMap() throws Exception {
        // An empty SVG 1000 wide and 800 high; the load finishes asynchronously and reports
        // "loaded".
        view.setMap(file("map.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1000\" height=\"800\"></svg>"));
        await(() -> events.contains("loaded"));
    }

    /**
     * The scale at which the 1000x800 map fits the view, as loading leaves it.
     */
    private float fitScale() {
        return Math.min(view.getWidth() / 1000f, view.getHeight() / 800f);
    }

    /**
     * In a 500x800 view, for example, the scale is min(0.5, 1) = 0.5 and the map is 500x400,
     * centred with a y offset of 200, so map point (805,148) lands at (402.5, 274).
     */
    private void tapMapPoint(float mapX, float mapY) {
        float scale = fitScale();
        float x = mapX * scale + (view.getWidth() - 1000 * scale) / 2;
        float y = mapY * scale + (view.getHeight() - 800 * scale) / 2;
        long down = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at one point make a tap; idling 300 ms lets any delayed tap
        // handling run.
        view.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void aMapLoadsAndABadFileReportsTheParsingError() throws Exception {
        loadMap();
        // Loading a second, invalid file after a good one must report the parsing error.
        view.setMap(file("broken.svg", "this is not a map"));
        await(() -> events.contains("parsingError"));
    }

    @Test
    public void committedMarkersAreListedAndHitByTaps() throws Exception {
        loadMap();
        Marker cafe = new TestMarker(200, 150);
        Marker restroom = new TestMarker(800, 150);
        List<String> done = new ArrayList<>();
        view.addTransaction(new Transaction.Builder().addMarker(cafe).addMarker(restroom).setListener(new Transaction.Listener() {
            @Override
            public void onTransactionAnimationComplete() {
            }

            @Override
            public void onTransactionCanceled() {
            }

            @Override
            public void onTransactionComplete() {
                done.add("complete");
            }

            @Override
            public void onTransactionFailed() {
                done.add("failed");
            }
        }).build());
        // The transaction commits asynchronously; its listener must report complete and never
        // failed.
        await(() -> !done.isEmpty());
        assertEquals(List.of("complete"), done);
        assertEquals(2, view.getMarkers().size());

        // A tap 5 units right of and 2 above the restroom at (800,150) hits it rather than the
        // cafe at x=200.
        tapMapPoint(805, 148);
        await(() -> clicked != null);
        assertSame(restroom, clicked);

        // (500,600) is away from both markers, so it counts as a click on the map.
        tapMapPoint(500, 600);
        await(() -> events.contains("mapClick"));

        // A REMOVE transaction naming restroom leaves only the cafe.
        view.addTransaction(new Transaction.Builder().addMarker(restroom).setType(Transaction.Type.REMOVE).build());
        await(() -> view.getMarkers().size() == 1);
    }

    /**
     * Builds an event from x,y pairs, one finger pointer per pair, with pointer i given id i; an
     * odd trailing value is dropped by the integer division. The trailing arguments are meta state
     * 0, button state 0, precision 1 and 1, then device id, edge flags, source and flags all 0.
     */
    public static MotionEvent pointers(long down, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragAndPinchChangeTheTransform() throws Exception {
        loadMap();
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, 300, 300));
        for (int i = 1; i <= 5; i++) {
            // Five moves of 20 px right and 10 px down end at (400,350), a 100 px drag to the
            // right.
            view.onTouchEvent(pointers(t, t + 20 * i, MotionEvent.ACTION_MOVE, 300 + 20 * i, 300 + 10 * i));
        }
        view.onTouchEvent(pointers(t, t + 120, MotionEvent.ACTION_UP, 400, 350));
        assertNotNull(transform);
        float[] values = new float[9];
        transform.getValues(values);
        float fittedX = (view.getWidth() - 1000 * fitScale()) / 2;
        // The x translation must exceed the fitted one by more than 50 px.
        assertTrue("moved right: " + values[Matrix.MTRANS_X], values[Matrix.MTRANS_X] - fittedX > 50);

        transform = null;
        // The second gesture starts a second later, apart from the drag.
        t = SystemClock.uptimeMillis() + 1000;
        view.onTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, 400, 400));
        // POINTER_DOWN with index 1 shifted into the action adds a second finger at (600,400).
        view.onTouchEvent(pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 400, 600, 400));
        for (int i = 1; i <= 5; i++) {
            // The fingers spread from 200 px apart to 400 px apart after five moves, doubling the
            // span, so the scale must pass 1.5 times the fitted scale.
            view.onTouchEvent(pointers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 400 - 20 * i, 400, 600 + 20 * i, 400));
        }
        assertNotNull(transform);
        transform.getValues(values);
        assertTrue("zoomed in: " + values[Matrix.MSCALE_X], values[Matrix.MSCALE_X] > 1.5f * fitScale());
    }

    @Test
    public void aCancelledTouchFiresNoLongPress() {
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, 300, 300));
        view.onTouchEvent(pointers(t, t + 10, MotionEvent.ACTION_CANCEL, 300, 300));
        // Three idle seconds give any pending long press time to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        t = SystemClock.uptimeMillis();
        view.onTouchEvent(pointers(t, t, MotionEvent.ACTION_DOWN, 300, 300));
        view.onTouchEvent(pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 300, 500, 300));
        // A cancel with both fingers down must drop the two-finger long press too.
        view.onTouchEvent(pointers(t, t + 20, MotionEvent.ACTION_CANCEL, 300, 300, 500, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(events.toString(), events.isEmpty());
    }

    @Test
    public void anEasedZoomEndsItsAnimation() throws Exception {
        // The detector is tested on its own, with a 400x400 screen rect and a 1000x800 view rect.
        TransformGestureDetector detector = new TransformGestureDetector(view);
        detector.setScreenRect(new RectF(0, 0, 400, 400));
        detector.setViewRect(new RectF(0, 0, 1000, 800));
        detector.adjustScale(2f, 1);
        Thread.sleep(5);
        // One dampening step a few milliseconds after the eased zoom begins must end the
        // animation.
        detector.dampenAndApplyMotion();
        assertFalse(detector.isAnimating());
    }
}
