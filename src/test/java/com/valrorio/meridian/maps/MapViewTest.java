/*
 * Drives a hosted MapFragment end to end. Most tests start from loadedMap, feed touches or clicks
 * into the GL view and its controls, and await the effects through the shared Events recorder or
 * through view state. Loading, callouts, level switching, location delivery and gesture zoom all
 * take that path, while the search picker and the location texture are built directly with no
 * fragment. Delivery is asynchronous, so each check after an action is an await on a condition
 * unless the action completes synchronously.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.TestSupport;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maprender.GLMapView;
import com.valrorio.meridian.maprender.GLMapViewTest;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControlSearch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest extends MapTestSupport {

    @Test
    public void theMapLoadsWithItsPlacemarkMarkers() {
        MapFragment fragment = loadedMap("map-1");
        // containsAll rather than equals, so the order of markers on the GL view does not matter.
        assertTrue(markerNames(fragment).containsAll(List.of("Information Desk", "Corner Cafe", "Restrooms", "Elevator")));
        // The exact order of the four lifecycle callbacks for a successful first load; any extra
        // or reordered event fails the test.
        assertEquals(List.of("loadStart", "loadFinish", "renderFinish", "placemarksFinish"), events.events);
    }

    @Test
    public void tappingAMarkerShowsItsCallout() {
        MapFragment fragment = loadedMap("map-1");
        View callout = fragment.getMapView().findViewById(R.id.mr_callout);
        // Map point (200,150) hits the Corner Cafe marker; its callout then holds the texts Cafe
        // and Corner Cafe.
        tapMapPoint(fragment, 200, 150);
        await(() -> callout.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Cafe", "Corner Cafe"), texts(callout));

        // A tap at map point (500,700), away from the marker, hides the callout again, and the
        // visibility must be GONE rather than INVISIBLE.
        tapMapPoint(fragment, 500, 700);
        await(() -> callout.getVisibility() == View.GONE);
    }

    @Test
    public void aMissingMapReportsTheFailure() {
        reportOpenGles2();
        hostLocationService(true);
        // No loadedMap here, because it would wait for markers that never arrive; the failure
        // comes through onMapLoadFail instead.
        show(new MapFragment.Builder().setMapKey(map("no-such-map")).build());
        await(() -> events.failure != null);
    }

    @Test
    public void pickingTheOtherLevelLoadsThatMap() {
        MapFragment fragment = loadedMap("map-1");
        await(() -> levelPicker(fragment) != null);
        // The picker's first child is a container whose second child is the ListView of levels.
        ListView levels = (ListView) ((ViewGroup) levelPicker(fragment).getChildAt(0)).getChildAt(1);
        // Clicking row 0 picks the other level; the map then loads a second time, hence the wait
        // for a second placemarksFinish.
        levels.performItemClick(null, 0, 0);
        await(() -> events.count("placemarksFinish") == 2 && markerNames(fragment).size() == 4);
        assertTrue(markerNames(fragment).containsAll(List.of("Conference Room", "Gift Shop", "ATM", "Elevator")));

        // A button with no icon can still be selected.
        MapButton blank = new MapButton(fragment.getActivity(), 0);
        blank.setSelected(true);
        assertTrue(blank.isSelected());
    }

    @Test
    public void theSearchPickerScrollsToTheSelectedMapsRowAndFiltersMapsWithNoGroup() throws Exception {
        List<MapInfo> maps = new ArrayList<>();
        // The third map has no group_id; the JSON uses single quotes and bare keys, which
        // org.json's lenient parser accepts.
        for (String json : new String[]{"{id: 'm1', name: 'Ground', group_id: 'main-building', group_name: 'Main Building'}",
                "{id: 'm2', name: 'Annex', group_id: 'annex', group_name: 'Annex'}", "{id: 'm3', name: 'Parking'}"}) {
            maps.add(MapInfo.fromJSON(new JSONObject(json), new EditorKey("app")));
        }
        // Built directly from the three maps, with null as the second argument and no fragment or
        // server involved.
        LevelPickerControlSearch picker = new LevelPickerControlSearch(app, null, maps);
        picker.setSelectedLevel("m1");
        picker.setExpanded(true);
        ListView list = (ListView) picker.findViewById(102);
        // A list 400 by 10 pixels has room for very little, so its first visible position shows
        // whether setSelectedLevel scrolled to m1's row.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 10);
        // Rows: the maps with no group first, then the groups by name: Annex, then Main Building.
        assertEquals(5, list.getFirstVisiblePosition());
        ((EditText) picker.findViewById(101)).setText("annex");
        // After "annex" is typed into the EditText, two adapter rows remain.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void locationUpdatesReachTheListener() {
        reportOpenGles2();
        // This overload passes extra values to the hosted location service; the first location
        // delivered then carries the key of the map shown.
        hostLocationService(true, "AA:BB:CC:DD:EE:01", -60);
        show(new MapFragment.Builder().setMapKey(map("map-1")).build());
        await(() -> !events.locations.isEmpty());
        assertEquals(map("map-1"), events.locations.get(0).getMapKey());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachLocationStateDrawsItsOwnColour() {
        // Native graphics mode makes the drawing real, so getPixel reads actual colours.
        LocationTexture current = new LocationTexture(app, LocationTexture.State.BLUETOOTH);
        // A second texture in another state is built after the first; the assertion checks that
        // the first bitmap still has its own colour.
        new LocationTexture(app, LocationTexture.State.OLD);
        Bitmap dot = current.getBitmap();
        // Samples the centre pixel of the dot against the state's COLOR.
        assertEquals(LocationTexture.State.BLUETOOTH.COLOR, dot.getPixel(dot.getWidth() / 2, dot.getHeight() / 2));
    }

    @Test
    public void withoutOpenGlEs2TheFragmentRemovesItself() {
        // reportOpenGles2 is never called here, so the fragment takes itself out of the manager
        // straight after being added.
        FragmentActivity activity = show(new MapFragment.Builder().setMapKey(map("map-1")).build());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("map"));
    }

    @Test
    public void doubleTapZoomsInAtThePointAndTwoFingerTapZoomsOut() {
        MapFragment fragment = loadedMap("map-1");
        // Frames only as the clock moves, as on a device, so the eased zoom ends within them.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        GLMapView view = glView(fragment);
        // The scale at the fitted zoom: mapRadius(1f) is the on-screen length of one map unit.
        float fit = events.transform.mapRadius(1f);
        float[] point = {200, 150};
        events.transform.mapPoints(point);
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the same screen point make a double tap.
        for (long down : new long[]{t, t + 100}) {
            view.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
            view.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        }
        // Each poll advances 16 ms, one paused frame, until map point (200,150) is within 1 pixel
        // of the view centre, which means the zoom centred on the tapped point has finished.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            float[] centre = {200, 150};
            events.transform.mapPoints(centre);
            return Math.abs(centre[0] - view.getWidth() / 2f) < 1 && Math.abs(centre[1] - view.getHeight() / 2f) < 1;
        });
        // The double tap doubles the scale; for example, a fit of 0.5 pixels per unit must become
        // 1.0.
        assertEquals(2 * fit, events.transform.mapRadius(1f), 0.001f);

        t = SystemClock.uptimeMillis();
        // Encodes pointer index 1 into the action bits, so the POINTER_DOWN and POINTER_UP below
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down at (100,300) and the second joins at (200,300) 10 ms later;
        // both lift by 70 ms, making a short two-finger tap.
        view.onTouchEvent(GLMapViewTest.pointers(t, t, MotionEvent.ACTION_DOWN, 100, 300));
        view.onTouchEvent(GLMapViewTest.pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 100, 300, 200, 300));
        view.onTouchEvent(GLMapViewTest.pointers(t, t + 60, MotionEvent.ACTION_POINTER_UP | second, 100, 300, 200, 300));
        view.onTouchEvent(GLMapViewTest.pointers(t, t + 70, MotionEvent.ACTION_UP, 100, 300));
        // Polls frame by frame until the scale is back at fit, that is, halved from the doubled
        // zoom.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return Math.abs(events.transform.mapRadius(1f) - fit) < 0.001f;
        });
    }
}
